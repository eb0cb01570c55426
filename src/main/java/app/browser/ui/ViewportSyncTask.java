package app.browser.ui;

import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import app.soundy.browser.MainActivity;
import app.webview.provider.WebViewFeatureInternal;

import java.util.TimerTask;

/**
 * Timer task running off the UI thread. Every view and flag change is posted with runOnUiThread.
 */
public class ViewportSyncTask extends TimerTask {

  public final MainActivity activity;

  public ViewportSyncTask(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // Start a runnable on the UI thread that keeps
    // the custom view sized to its layout.
    activity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            // Check if there is a custom view
            // and customViewResizeTicks is not negative.
            if (activity.customView != null && activity.customViewResizeTicks >= 0) {
              // customViewResizeTicks counts down. Each tick sizes customView to its container
              // plus customViewResizeTicks px, so from 2 it grows by 2, 1, then 0 px and stops at
              // -1. The params must be FrameLayout.LayoutParams for the cast.
              FrameLayout.LayoutParams params =
                  (FrameLayout.LayoutParams) activity.customView.getLayoutParams();
              params.width = activity.customViewLayout.getWidth() + activity.customViewResizeTicks;
              params.height =
                  activity.customViewLayout.getHeight() + activity.customViewResizeTicks;
              activity.customView.setLayoutParams(params);
              activity.customViewResizeTicks--;
            }
          }
        });
    // mediaState is read here on the timer thread. Only 1 can show the minimize button. Other
    // values hide it and turn forced dark off.
    if (activity.app.mediaState == 1) {
      activity.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              int version = Build.VERSION.SDK_INT;
              if (activity.browserOpened) {
                // Check if we didn't set FORCE_DARK yet and the WebView exists.
                if (!activity.forceDarkOn
                    && version >= Build.VERSION_CODES.Q
                    && activity.browserWebView != null) {
                  // Force-dark websites on if supported.
                  WebViewFeatureInternal[] features = WebViewFeatureInternal.values();
                  // Iterate through the feature constants to find FORCE_DARK.
                  for (int index = 0; ; index++) {
                    // Throws if FORCE_DARK is not among the first 42 entries of values().
                    if (index >= 42) {
                      throw new RuntimeException("Unknown feature FORCE_DARK");
                    }
                    WebViewFeatureInternal feature = features[index];
                    if (feature.publicFeatureValue.equals("FORCE_DARK")) {
                      // Check if the framework supports it on this SDK level.
                      boolean support =
                          ((feature.osVersion == -1 || version < feature.osVersion) ? false : true);
                      if (!support) {
                        // Not supported. Check if the WebView package reports support.
                        support =
                            WebViewFeatureInternal.LazyHolder.WEBVIEW_APK_FEATURES.contains(
                                feature.internalFeatureValue);
                        if (!support) {
                          String buildVariant = Build.TYPE;
                          boolean isDebugBuild =
                              ("eng".equals(buildVariant) || "userdebug".equals(buildVariant));
                          if (isDebugBuild
                              && WebViewFeatureInternal.LazyHolder.WEBVIEW_APK_FEATURES.contains(
                                  feature.internalFeatureValue + ":dev")) {
                            support = true;
                          } else {
                            support = false;
                          }
                        }
                        // forceDarkOn stays false, so the scan repeats on every tick while the
                        // feature is unsupported.
                        if (!support) {
                          // Still seems unsupported. Leave it.
                          break;
                        }
                      }
                      // If we reach this, it looks like it's supported. Let's enable it.
                      activity.forceDarkOn = true;
                      activity
                          .browserWebView
                          .getSettings()
                          .setForceDark(WebSettings.FORCE_DARK_ON);
                      break;
                    }
                  }
                }
                if (activity.minimizeButton.getVisibility() != View.VISIBLE) {
                  activity.minimizeButton.setVisibility(View.VISIBLE);
                }
              } else {
                // With mediaState 1 but the browser closed, forced dark is left unchanged. Only
                // the mediaState branch below turns it off.
                if (activity.minimizeButton.getVisibility() != View.GONE) {
                  activity.minimizeButton.setVisibility(View.GONE);
                }
              }
            }
          });
    } else {
      activity.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              // Try to reset the forced-dark mode
              // of the WebView.
              if (activity.forceDarkOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // forceDarkOn stays true until a WebView exists, so the reset is retried each
                // tick.
                if (activity.browserWebView != null) {
                  activity.forceDarkOn = false;
                  activity
                      .browserWebView
                      .getSettings()
                      .setForceDark(WebSettings.FORCE_DARK_OFF);
                }
              }

              // Hide the minimize button.
              if (activity.minimizeButton.getVisibility() != View.GONE) {
                activity.minimizeButton.setVisibility(View.GONE);
              }
            }
          });
    }
  }
}

package app.browser.ui;

import androidx.appcompat.widget.PopupMenu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import app.soundy.browser.MainActivity;
import app.soundy.browser.R;
import app.soundy.browser.SettingsActivity;

/**
 * Builds the browser overflow menu anew on each tap: Forward (only when possible), Share, Settings
 * and Help.
 */
public class BrowserOverflowMenuClickListener implements View.OnClickListener {

  public final MainActivity activity;

  public BrowserOverflowMenuClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    PopupMenu overflow = new PopupMenu(activity, v, 0, R.attr.actionOverflowMenuStyle, 0);
    // Check if the browser can go forward so we can provide an option for that in the overflow menu.
    if (activity.browserWebView != null && activity.browserWebView.canGoForward()) {
      // The ids 1, 2, 4 and 5 used here are the cases of the switch below.
      overflow.getMenu().add(0, 1, 0, "Forward  \u2192");
    }
    // Add menu items for the share, settings and help entries in the menu.
    overflow.getMenu().add(0, 2, 1, "Share website");
    overflow.getMenu().add(0, 4, 3, "Settings");
    overflow.getMenu().add(0, 5, 4, R.string.action_help);
    // Set a listener for when overflow menu items are selected.
    overflow.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            Intent intent;
            switch (item.getItemId()) {
              // canGoForward is checked again because the history can change while the menu is
              // open.
              case 1:
                // Check if the browser can go forward so we can load the forward page.
                if (activity.browserWebView != null && activity.browserWebView.canGoForward()) {
                  activity.browserWebView.goForward();
                }
                break;
              case 2:
                // Nothing is shared without a WebView. Otherwise its current URL goes out as plain
                // text through a chooser.
                if (activity.browserWebView == null) {
                  break;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, activity.browserWebView.getUrl());
                activity.startActivity(Intent.createChooser(intent, "Share website"));
                break;
              case 4:
                intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
                break;
              case 5:
                String appPackageName = activity.getPackageName();
                // The market: link needs a store app. Without one, ActivityNotFoundException sends
                // the user to the web page instead.
                try {
                  activity.startActivity(
                      new Intent(
                          Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                  activity.startActivity(
                      new Intent(
                          Intent.ACTION_VIEW,
                          Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            }
            return true;
          }
        });
    overflow.show();
  }
}

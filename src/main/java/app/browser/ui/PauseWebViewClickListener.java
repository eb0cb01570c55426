/*
 * Pauses the browser WebView and clears browserOpened when a WebView exists, then hides the
 * browser in every case, so a null WebView still gets hidden.
 */
package app.browser.ui;

import android.view.View;

import app.soundy.browser.MainActivity;

// Pauses the browser WebView and hides the browser.
public class PauseWebViewClickListener implements View.OnClickListener {

  public final MainActivity activity;

  public PauseWebViewClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    if (activity.browserWebView != null) {
      activity.browserWebView.onPause();
      activity.browserOpened = false;
    }
    activity.hideBrowser();
  }
}

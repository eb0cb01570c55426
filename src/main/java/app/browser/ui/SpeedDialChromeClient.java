/*
 * Built with a MainActivity, it behaves exactly like a default WebChromeClient in every callback.
 */
package app.browser.ui;

import android.webkit.WebChromeClient;

import app.soundy.browser.MainActivity;

/**
 * Overrides nothing, and the MainActivity argument is not stored.
 */
public class SpeedDialChromeClient extends WebChromeClient {

  public SpeedDialChromeClient(MainActivity mainActivity) {}
}

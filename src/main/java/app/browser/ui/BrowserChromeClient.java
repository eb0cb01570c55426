package app.browser.ui;

import android.webkit.WebChromeClient;

import app.soundy.browser.MainActivity;

/**
 * Overrides nothing, and the MainActivity argument is not stored.
 */
public class BrowserChromeClient extends WebChromeClient {

  public BrowserChromeClient(MainActivity mainActivity) {}
}

/*
 * Application-wide fields AccessService reads for the WebView, page title, media and activity
 * state.
 */
package app.soundy.browser;

import android.app.Application;

import app.browser.ui.BrowserWebView;

public class GlobalClass extends Application {

    public int activityState = 1;
    public String pageTitle = null;
    public int mediaState = -1;
    public BrowserWebView webView = null;

}

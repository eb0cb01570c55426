/*
 * A WebView subclass with only the context constructor, adding no behaviour of its own to WebView.
 */
package app.browser.ui;

import android.content.Context;
import android.webkit.WebView;

// The browser's WebView; GlobalClass.webView holds it so that AccessService can reach the page.
public class BrowserWebView extends WebView {

  public BrowserWebView(Context context) {
    super(context);
  }
}

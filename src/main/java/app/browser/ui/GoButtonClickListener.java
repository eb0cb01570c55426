package app.browser.ui;

import android.util.Patterns;
import android.view.View;

import app.soundy.browser.MainActivity;

// Browser search bar listener for clicking on the "Go" button.
public class GoButtonClickListener implements View.OnClickListener {

  public final MainActivity activity;

  public GoButtonClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    String str = activity.mainSearchBar.getText().toString();
    // Empty text does nothing, matching UrlTextWatcher, which disables the button when the field
    // is empty.
    if (str.length() > 0) {
      // Regular expression to see if the text is a URL format.
      if (Patterns.WEB_URL.matcher(str).matches()) {
        if (!str.toLowerCase().startsWith("http://") && !str.toLowerCase().startsWith("https://")) {
          str = new StringBuilder("http://").append(str).toString();
        }
      } else {
        // String isn't a URL. Do a web search.
        str = activity.encodeUrl(str);
        str = new StringBuilder("https://www.google.com/search?q=").append(str).toString();
      }
      // Open the WebView with our new URL/search query.
      activity.openBrowser2(str, null);
    }
  }
}

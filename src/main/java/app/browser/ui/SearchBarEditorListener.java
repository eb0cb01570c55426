package app.browser.ui;

import android.content.Context;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.soundy.browser.MainActivity;

// Browser search bar listener for opening the URL/search query.
public class SearchBarEditorListener implements TextView.OnEditorActionListener {

  public final MainActivity activity;

  public SearchBarEditorListener(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Handles only IME_ACTION_GO and returns true for it. Other actions return false, so default
   * editor handling still runs.
   */
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Check that the action is the "Go" type.
    if (actionId == EditorInfo.IME_ACTION_GO) {
      String str = activity.browserSearchBar.getText().toString();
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
      // Hide the keyboard when the "Go" button is clicked.
      InputMethodManager imm =
          (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        // If the manager is null the keyboard stays open, though the URL is already loading.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
      // Return true for everything went well.
      return true;
    }
    // Return false since it wasn't pressed.
    return false;
  }
}

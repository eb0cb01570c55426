package app.browser.ui;

import android.content.Context;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.soundy.browser.MainActivity;

// Browser URL field listener for opening the URL/search query.
public class UrlFieldEditorListener implements TextView.OnEditorActionListener {

  public final MainActivity activity;

  public UrlFieldEditorListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  // Open our entered query or URL in the browser.
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Check that the action is the "Go" type.
    if (actionId == EditorInfo.IME_ACTION_GO) {
      // Reads mainSearchBar rather than v. v only supplies the window token for hiding the
      // keyboard.
      String str = activity.mainSearchBar.getText().toString();
      // Regular expression to see if the text is a URL format.
      if (Patterns.WEB_URL.matcher(str).matches()) {
        if (!str.toLowerCase().startsWith("http://") && !str.toLowerCase().startsWith("https://")) {
          str = new StringBuilder("http://").append(str).toString();
        }
      } else {
        // String isn't a URL. Do a web search.
        str = activity.encodeUrl(str);
        // Any text WEB_URL rejects, such as "two words", is searched instead of opened.
        str = new StringBuilder("https://www.google.com/search?q=").append(str).toString();
      }
      // Open the WebView with our new URL/search query.
      activity.openBrowser2(str, null);
      // Hide the keyboard when the "Go" button is clicked.
      InputMethodManager mgr =
          (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      // If the manager is null, the keyboard stays open after navigation starts.
      if (mgr != null) {
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
      // Return true for everything went well.
      return true;
    }
    // Return false since it wasn't pressed.
    return false;
  }
}

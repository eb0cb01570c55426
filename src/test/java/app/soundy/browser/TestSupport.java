/*
 * Helpers that play the Android host for app tests: they pass time on the main looper, build
 * WebView requests and errors, register outside viewer apps, and read or tap the latest popup
 * menu. The popup helpers share popupList, and clickPopupItem and lastStartedActivity both work
 * from state that Robolectric recorded for the application.
 */
package app.soundy.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** What Android's host would do around the app: pass time, hand in requests, show popups. */
public class TestSupport {

  /**
   * idleFor moves the clock forward by millis and runs every main-looper task due by then, so
   * idle(0) runs only the tasks that are already due.
   */
  public static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A WebView's request for url, from the main frame or a sub-resource. */
  public static WebResourceRequest request(String url, boolean mainFrame) {
    // Every answer except the URL and main-frame flag is fixed: a GET with a user gesture, no
    // redirect and no headers.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * Both the error code and its description are fixed, so every caller gets the same failure.
   */
  public static WebResourceError error() {
    return new WebResourceError() {
      public int getErrorCode() { return -2; }
      public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
  }

  /** Installs an outside app in package pkg that views links of the given scheme. */
  public static void installViewer(String pkg, String scheme) {
    // The viewer activity is named after the package, for example pkg "com.example" gives
    // "com.example.Viewer".
    ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    pm.addActivityIfNotPresent(viewer);
    // Implicit VIEW intents resolve only to activities whose filter has the DEFAULT category, and
    // the scheme alone makes this viewer match any link of that scheme.
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme(scheme);
    pm.addIntentFilterForActivity(viewer, filter);
  }

  private static ListView popupList() {
    // This assumes that the latest popup's content is a ListView, and the cast throws
    // ClassCastException if it is not.
    return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
  }

  /** The titles of the popup menu shown last, top to bottom. */
  public static List<String> popupTitles() {
    ListView list = popupList();
    List<String> titles = new ArrayList<>();
    // The adapter holds the menu items in display order, so index i here is the row position later
    // passed to performItemClick.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
    }
    return titles;
  }

  /** Taps the item of the popup menu shown last that has this title. */
  public static void clickPopupItem(String title) {
    // indexOf gives the first row with that title when titles repeat, and -1 when none matches,
    // which raises an error listing the titles found.
    int position = popupTitles().indexOf(title);
    if (position < 0) {
      throw new AssertionError("no popup item " + title + " in " + popupTitles());
    }
    // The click passes no view and id 0, and idle(0) then runs any work the click posted to the
    // main looper.
    popupList().performItemClick(null, position, 0);
    idle(0);
  }

  /** The activity that the app started last (null if none since the last call). */
  public static Intent lastStartedActivity() {
    Intent last = null;
    Intent next;
    // This drains Robolectric's queue of started activities and keeps the last one, so a second
    // call returns only activities started after the first.
    while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
      last = next;
    }
    return last;
  }
}

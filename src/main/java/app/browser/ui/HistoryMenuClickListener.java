package app.browser.ui;

import androidx.appcompat.widget.PopupMenu;

import android.view.MenuItem;
import android.view.View;
import android.webkit.WebHistoryItem;
import android.widget.Toast;

import app.soundy.browser.MainActivity;
import app.soundy.browser.R;

// Single-tap handling for showing the
// history menu in the MainWebView.
public class HistoryMenuClickListener implements View.OnClickListener {

  public final MainActivity activity;

  public HistoryMenuClickListener(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Lists history entries newest index first, skipping blank titles. Each item's id is its index
   * in backForwardList, which the click handler uses to find the URL.
   */
  @Override
  public void onClick(View v) {
    // Check if the WebView has navigation history. This requires
    // the history list to hold more than one item.
    if (activity.backForwardList.getSize() > 1) {
      // historyPopup holds the popup from the previous tap and is replaced below.
      PopupMenu previousPopup = activity.historyPopup;
      // Try dismissing the popup if it's showing.
      if (previousPopup != null) {
        previousPopup.dismiss();
      }
      // Create a new popup menu.
      activity.historyPopup = new PopupMenu(activity, v, 0, R.attr.popupMenuStyle, 0);
      // Initialize a variable to store the amount of added history options.
      int historyOptionsAddedCount = 0;
      // Iterate backwards through the history of the WebView to
      // get the latest items first.
      for (int i = activity.backForwardList.getSize() - 1; i >= 0; i--) {
        // Fetch the actual item's data.
        WebHistoryItem item = activity.backForwardList.getItemAtIndex(i);
        // Check if the item has a non-blank title.
        if (item.getTitle().trim().length() > 0) {
          // Increase the amount of added history options.
          ++historyOptionsAddedCount;
          // Add a new item for this title with its history index as ID and
          // the count of added items as order, so the newest comes first.
          activity.historyPopup.getMenu().add(0, i, historyOptionsAddedCount, item.getTitle());
          // If we've added more than 30 items, we'll cut off the rest. This is
          // to prevent the menu from getting really large and cutting off the
          // screen top and bottom.
          if (historyOptionsAddedCount > 30) {
            // The count is tested after adding, so the menu holds at most 31 entries.
            break;
          }
        }
      }
      // If any items were added, show the menu. Otherwise show a message and exit.
      if (historyOptionsAddedCount > 0) {
        PopupMenu popupMenu = activity.historyPopup;
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
          @Override
          public void onDismiss(PopupMenu menu) {}
        });
        // Set the listener for the menu items.
        popupMenu.setOnMenuItemClickListener(
            new PopupMenu.OnMenuItemClickListener() {
              // The index is looked up in backForwardList as it stands at click time.
              @Override
              public boolean onMenuItemClick(MenuItem item) {
                // Get the order number of the item, being its ID.
                int clickedItemId = item.getItemId();
                // Load the URL of the history item the user has clicked an option for.
                activity.browserWebView.loadUrl(
                    activity.backForwardList.getItemAtIndex(clickedItemId).getUrl());
                // Indicate that we processed a click for the popup menu.
                return true;
              }
            });
        // Finally show the popping up menu.
        popupMenu.show();
      } else {
        // Hide the menu again.
        activity.historyPopup.dismiss();
        // Cleared so the next tap starts with no previous popup.
        activity.historyPopup = null;
        // Show a message that no history options are available.
        Toast.makeText(activity.getApplicationContext(), "No history", Toast.LENGTH_LONG).show();
      }
    } else {
      // A list of one entry is only the current page, so there is nothing to go to.
      Toast.makeText(activity.getApplicationContext(), "No history", Toast.LENGTH_LONG).show();
    }
  }
}

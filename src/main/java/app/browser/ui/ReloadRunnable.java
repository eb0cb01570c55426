package app.browser.ui;

/**
 * Delayed reload for swipe-to-refresh. It stops the spinner even when no WebView exists.
 */
public class ReloadRunnable implements Runnable {

  public final RefreshListener owner;

  public ReloadRunnable(RefreshListener owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if (owner.activity.browserWebView != null) {
      // Reload the loaded page in the WebView if it exists.
      owner.activity.browserWebView.reload();
    }
    // Stop the refreshing animation.
    owner.activity.browserSwipeRefresh.setRefreshing(false);
  }
}

package app.browser.ui;

import android.os.Handler;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.soundy.browser.MainActivity;

public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

  public final MainActivity activity;

  public RefreshListener(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * new Handler() binds to the calling thread's looper, and ReloadRunnable runs there 500 ms
   * later.
   */
  @Override
  public void onRefresh() {
    // Refresh the page after a delay with our refresh runnable.
    new Handler().postDelayed(new ReloadRunnable(this), 500);
  }
}

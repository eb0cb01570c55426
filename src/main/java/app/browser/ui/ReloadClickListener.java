package app.browser.ui;

import android.os.Handler;
import android.view.View;

import app.soundy.browser.MainActivity;

// A ClickListener to reload the MainWebView.
public class ReloadClickListener implements View.OnClickListener {

  public final MainActivity activity;

  public ReloadClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    if (activity.mainWebView != null) {
      // The state change shows at once. The reload runs 500 ms later on the UI thread, where the
      // Handler was created.
      activity.showSpeedDialState(1);
      // Reload the page with a delay to make
      // the animation above visible.
      new Handler()
          .postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  activity.mainWebView.reload();
                }
              },
              500);
    }
  }
}

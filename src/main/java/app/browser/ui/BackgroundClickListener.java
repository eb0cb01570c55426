package app.browser.ui;

import android.view.View;

import app.soundy.browser.MainActivity;

// Minimizes the app on click, entering PiP where possible.
public class BackgroundClickListener implements View.OnClickListener {

  public final MainActivity activity;

  public BackgroundClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.showMinimizeToast();
    // The toast is shown in both cases. When tryEnterPip returns false, the whole task goes to the
    // background instead.
    if (!activity.tryEnterPip()) {
      // If we can't enter PiP, just move the task to back.
      activity.moveTaskToBack(true);
    }
  }
}

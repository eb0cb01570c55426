package app.browser.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.soundy.browser.MainActivity;

/**
 * Keeps the Go button usable only while the field has text. When the field is empty, the button is
 * unclickable, unfocusable and at half opacity.
 */
public class UrlTextWatcher implements TextWatcher {

  public final MainActivity activity;

  public UrlTextWatcher(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Since the text is not empty, we can enable the
    // GO button since the user can now open the
    // text shown by this field.
    if (s.length() > 0) {
      activity.mainSearchGoButton.setClickable(true);
      activity.mainSearchGoButton.setFocusable(true);
      activity.mainSearchGoButton.setAlpha(1.0f);
    } else {
      // Clearing focusability as well stops keyboard navigation from reaching it.
      activity.mainSearchGoButton.setClickable(false);
      activity.mainSearchGoButton.setFocusable(false);
      activity.mainSearchGoButton.setAlpha(0.5f);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {}
}

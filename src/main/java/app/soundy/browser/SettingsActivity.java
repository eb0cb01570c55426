package app.soundy.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

// A basic Activity class for the settings.
public class SettingsActivity extends AppCompatActivity {

  public CheckBox fullscreenCheckbox;
  public CheckBox colorizedCheckbox;
  public CheckBox pipCheckbox;
  public CheckBox keepAudioCheckbox;
  public CheckBox turboCheckbox;
  public LinearLayout keepAudioContainer;
  /**
   * Each setting is stored as the string "yes" or "no" under its key, and a read treats any value
   * other than "yes" as unchecked.
   */
  public SharedPreferences prefs;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // Setup our toolbar action bar.
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Enable and show the back button.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    // Acquire a reference to the shared preferences.
    prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
    // Look up the checkboxes.
    fullscreenCheckbox = findViewById(R.id.fullscreenLandscapeCheckbox);
    pipCheckbox = findViewById(R.id.pictureInPictureCheckbox);
    colorizedCheckbox = findViewById(R.id.colorizedNotificationCheckbox);
    keepAudioCheckbox = findViewById(R.id.keepAudioFullscreenMinimizedCheckbox);
    turboCheckbox = findViewById(R.id.turboBrowsingCheckbox);
    keepAudioContainer = findViewById(R.id.keepAudioFullscreenMinimizedContainer);
    // Check the prefs from the last time the user made adjustments to the settings.
    String temp = prefs.getString("fullscreenLandscape", "no");
    // The default "no" keeps this unchecked until the user first saves.
    if (temp != null && temp.equals("yes")) {
      fullscreenCheckbox.setChecked(true);
    }
    // If PiP is disabled, we'll show the suboptions for minimized fullscreen video playback.
    pipCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            keepAudioContainer.setVisibility(isChecked ? View.GONE : View.VISIBLE);
          }
        });
    // The listener is attached before this read, so setChecked(true) fires it and hides the
    // keep-audio options. A missing key defaults to "yes".
    temp = prefs.getString("pipEnabled", "yes");
    if (temp != null) {
      if (temp.equals("yes")) {
        pipCheckbox.setChecked(true);
      } else {
        // An unchecked box never changes state here, so the listener does not run and the options
        // have to be shown directly.
        keepAudioContainer.setVisibility(View.VISIBLE);
      }
    }
    // Checkbox for keeping audio when a fullscreen video is minimized.
    temp = prefs.getString("keepAudioFullscreenMinimized", "yes");
    if (temp != null && temp.equals("yes")) {
      keepAudioCheckbox.setChecked(true);
    }
    // Checkbox for notification. Default is no, so check for yes.
    temp = prefs.getString("colorizedNotification", "no");
    if (temp != null && temp.equals("yes")) {
      colorizedCheckbox.setChecked(true);
    }
    // Checkbox for turbo browsing.
    temp = prefs.getString("turboBrowsing", "yes");
    if (temp != null && temp.equals("yes")) {
      turboCheckbox.setChecked(true);
    }
    // Add a listener to the save button.
    Button saveButton = findViewById(R.id.saveSettings);
    saveButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Check which checkboxes are checked and save it to the preferences.
            SharedPreferences.Editor editor = prefs.edit();
            // All five keys are written on every save, so after the first save no read falls back
            // to its default.
            if (fullscreenCheckbox.isChecked()) {
              editor.putString("fullscreenLandscape", "yes");
            } else {
              editor.putString("fullscreenLandscape", "no");
            }
            if (pipCheckbox.isChecked()) {
              editor.putString("pipEnabled", "yes");
            } else {
              editor.putString("pipEnabled", "no");
            }
            if (keepAudioCheckbox.isChecked()) {
              editor.putString("keepAudioFullscreenMinimized", "yes");
            } else {
              editor.putString("keepAudioFullscreenMinimized", "no");
            }
            if (colorizedCheckbox.isChecked()) {
              editor.putString("colorizedNotification", "yes");
            } else {
              editor.putString("colorizedNotification", "no");
            }
            if (turboCheckbox.isChecked()) {
              editor.putString("turboBrowsing", "yes");
            } else {
              editor.putString("turboBrowsing", "no");
            }
            // apply() updates the in-memory values at once and writes the file in the background,
            // so readers of the same preferences already see the change when the broadcast goes
            // out.
            editor.apply();
            // Broadcast a request to update the notification.
            Intent intent = new Intent("ServiceBroadcastFilter");
            // The intent action and the "action" extra must match the strings the receiving side
            // checks.
            intent.putExtra("action", "updateNotification");
            SettingsActivity.this.sendBroadcast(intent);
            // Display a toast that the settings have been applied.
            Toast toast = Toast.makeText(SettingsActivity.this, "Settings saved", Toast.LENGTH_LONG);
            // Raised 50 px above the bottom edge.
            toast.setGravity(Gravity.BOTTOM, 0, 50);
            toast.show();
            // Leave the activity.
            onBackPressed();
          }
        });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // android.R.id.home is the toolbar back arrow enabled above.
      case android.R.id.home:
        // Exit the activity when the back button is clicked.
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}

/*
 * Robolectric tests that open SettingsActivity, check that its five checkboxes start from stored
 * or default preferences, click them, and check what saving writes, broadcasts and shows. The
 * keep-audio option is shown only while picture-in-picture is unchecked, so each test also follows
 * its container's visibility as the pip box is toggled.
 */
package app.soundy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  /**
   * Both tests share this "settings" preferences file with the activity, so values committed here
   * before open() are the ones the screen shows.
   */
  final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);

  /**
   * setup() takes the activity through create, start and resume, so its views are bound and filled
   * before any assertion reads them.
   */
  SettingsActivity open() {
    return Robolectric.buildActivity(SettingsActivity.class).setup().get();
  }

  @Test
  public void showsDefaultsAndSaveStoresAllFiveAndRefreshesNotification() {
    SettingsActivity settings = open();
    assertFalse(settings.fullscreenCheckbox.isChecked());
    assertTrue(settings.pipCheckbox.isChecked());
    assertEquals(View.GONE, settings.keepAudioContainer.getVisibility());
    assertTrue(settings.keepAudioCheckbox.isChecked());
    assertFalse(settings.colorizedCheckbox.isChecked());
    assertTrue(settings.turboCheckbox.isChecked());

    // Unchecking pip makes keep-audio visible, the reverse of the GONE state seen under the
    // default pip on.
    settings.pipCheckbox.performClick();
    assertEquals(View.VISIBLE, settings.keepAudioContainer.getVisibility());
    settings.fullscreenCheckbox.performClick();
    settings.turboCheckbox.performClick();
    // The clicks turned fullscreen from unchecked to checked and pip and turbo from checked to
    // unchecked, while keep-audio and colorized stayed untouched, so the five stored strings below
    // are yes, no, yes, no, no.
    settings.findViewById(R.id.saveSettings).performClick();
    assertEquals("yes", prefs.getString("fullscreenLandscape", null));
    assertEquals("no", prefs.getString("pipEnabled", null));
    assertEquals("yes", prefs.getString("keepAudioFullscreenMinimized", null));
    assertEquals("no", prefs.getString("colorizedNotification", null));
    assertEquals("no", prefs.getString("turboBrowsing", null));
    // Only the latest broadcast is checked, because other broadcasts may have been sent before it.
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    assertEquals("ServiceBroadcastFilter", sent.get(sent.size() - 1).getAction());
    assertEquals("updateNotification", sent.get(sent.size() - 1).getStringExtra("action"));
    assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    assertTrue(settings.isFinishing());
  }

  @Test
  public void savedPipOffShowsKeepAudioOptionAndBackArrowLeaves() {
    // commit() writes synchronously, so the activity sees these values as soon as it is created on
    // the next line.
    prefs.edit().putString("pipEnabled", "no").putString("keepAudioFullscreenMinimized", "no")
        .putString("colorizedNotification", "yes").commit();
    SettingsActivity settings = open();
    assertFalse(settings.pipCheckbox.isChecked());
    assertEquals(View.VISIBLE, settings.keepAudioContainer.getVisibility());
    assertFalse(settings.keepAudioCheckbox.isChecked());
    assertTrue(settings.colorizedCheckbox.isChecked());
    settings.pipCheckbox.performClick();
    assertEquals(View.GONE, settings.keepAudioContainer.getVisibility());
    // clickMenuItem returns true only when the activity handled the home (up arrow) item, and
    // handling it must finish the screen.
    assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
    assertTrue(settings.isFinishing());
  }
}

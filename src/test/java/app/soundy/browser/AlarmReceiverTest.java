/*
 * Checks the notification that AlarmReceiver posts after fetching one item from the notify server.
 * Each test serves an item map and a blank PNG thumbnail, sends the broadcast, and reads
 * notification id 0; values in notify_data control enabling, sound and the last shown id. Requests
 * to the https host updates.example are rewritten onto the local server's base URL, which @Before
 * stores in the STAND_IN_URL system property for every test.
 */
package app.soundy.browser;

import static app.soundy.browser.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The alarm reaches AlarmReceiver, whose NotifyTask asks the app's own notify address;
// the test JVM routes that host to the notify server stand-in on loopback.
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

  /**
   * Key of the system property that holds the current server base URL; any non-null value also
   * marks the stream handler factory as installed.
   */
  static final String STAND_IN_URL = "updates.example.stand-in";

  final Context app = RuntimeEnvironment.getApplication();
  final NotificationManager notifications =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  final SharedPreferences notifyData = app.getSharedPreferences("notify_data", 0);
  NotifyServerStub server;
  byte[] png;

  /** The network's part, as a hosts entry would do; set once for the test JVM. */
  @BeforeClass
  public static void routeNotifyHostToStandIn() {
    // URL.setURLStreamHandlerFactory throws an Error if called twice in one JVM, and system
    // properties outlive each test class, so the property guards the one-time install.
    if (System.getProperty(STAND_IN_URL) != null) {
      return;
    }
    System.setProperty(STAND_IN_URL, "");
    // Returning null for every protocol but https leaves those on the JVM's default handlers.
    URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) throws IOException {
        // Any other https host fails as unresolvable, so no request goes to the real network.
        if (!url.getHost().equals("updates.example")) {
          throw new UnknownHostException(url.getHost());
        }
        return new URL(System.getProperty(STAND_IN_URL) + url.getFile()).openConnection();
      }
    });
  }

  @Before
  public void startServer() throws Exception {
    // A new server per test, its base URL published for the handler above.
    server = new NotifyServerStub(0);
    System.setProperty(STAND_IN_URL, server.baseUrl());
    // NotifyTask's background work runs when the looper delivers the alarm.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // A blank 280x220 RGB image, encoded as PNG, is served as the thumbnail of items that should
    // be shown.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(280, 220, BufferedImage.TYPE_INT_RGB), "png", out);
    png = out.toByteArray();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Text and link are the same for every item; notify_url becomes the tap target of the
   * notification.
   */
  Map<String, String> item(String id, String urgent) {
    Map<String, String> item = new HashMap<>();
    item.put("notify_id", id);
    item.put("notify_text", "A new video for you");
    item.put("notify_url", "https://example.org/watch");
    item.put("notify_urgent", urgent);
    return item;
  }

  /** The alarm that MainActivity schedules: Android broadcasts its intent to AlarmReceiver. */
  Notification alarm() {
    // An explicit broadcast to AlarmReceiver, as the scheduled alarm sends it; id 0 is where the
    // receiver posts, and null means nothing was shown.
    app.sendBroadcast(new Intent(app, AlarmReceiver.class));
    idle(0);
    return shadowOf(notifications).getNotification(0);
  }

  @Test
  public void newItemShowsWithLightLayoutAndOpensItsLink() throws Exception {
    // ANDROID_ID is set so the device_id in the query can be checked.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
    server.setItem(item("7", "no"), png);
    // The hour is read before and after the alarm, so a run crossing the hour passes: read at 9:59
    // and 10:00, the pattern accepts h=9 or h=10; noCache must be digits.
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    Notification shown = alarm();
    assertTrue(server.lastQuery, server.lastQuery.matches("h=(" + hour + "|"
        + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ")&device_id=device42&noCache=\\d+"));
    // Outside night mode the light layout is used, and a non-urgent item goes to CHANNEL_02, which
    // neither vibrates nor plays a sound.
    assertEquals(R.layout.notification_custom, shown.contentView.getLayoutId());
    assertEquals("CHANNEL_02", shown.getChannelId());
    assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    Intent open = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("https://example.org/watch", open.getDataString());
    NotificationChannel channel = notifications.getNotificationChannel("CHANNEL_02");
    assertFalse(channel.shouldVibrate());
    assertNull(channel.getSound());
    // The shown id is remembered in notify_data, and later alarms compare against it.
    assertEquals("7", notifyData.getString("last_notify_id", null));
  }

  @Test
  public void urgentItemAtNightUsesDarkLayoutSoundAndVibration() throws Exception {
    // The +night qualifier switches the configuration to night mode, selecting the dark layout;
    // urgency selects CHANNEL_01 with vibration and the default sound.
    RuntimeEnvironment.setQualifiers("+night");
    server.setItem(item("8", "yes"), png);
    Notification shown = alarm();
    assertEquals(R.layout.notification_custom_dark, shown.contentView.getLayoutId());
    assertEquals("CHANNEL_01", shown.getChannelId());
    NotificationChannel channel = notifications.getNotificationChannel("CHANNEL_01");
    assertTrue(channel.shouldVibrate());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
  }

  @Test
  public void soundOffMakesUrgentItemSilent() throws Exception {
    // notify_sound set to no overrides urgency, so an urgent item still lands on the silent
    // channel.
    notifyData.edit().putString("notify_sound", "no").commit();
    server.setItem(item("9", "yes"), png);
    assertEquals("CHANNEL_02", alarm().getChannelId());
  }

  @Test
  public void skipsWhenDisabledShownAlreadySuppressedWithoutThumbnailOrRefused() throws Exception {
    // Nothing is posted anywhere in this test, so each null check holds whatever came before; the
    // cases are no item, no thumbnail, an item carrying notify_package, an id equal to
    // last_notify_id, and notify_enabled set to no.
    server.setItem(null, null);
    assertNull(alarm());

    server.setItem(item("7", "no"), null);
    assertNull(alarm());

    Map<String, String> forOtherApp = item("7", "no");
    forOtherApp.put("notify_package", app.getPackageName());
    server.setItem(forOtherApp, png);
    assertNull(alarm());
    // A skipped item is not recorded as shown.
    assertNull(notifyData.getString("last_notify_id", null));

    notifyData.edit().putString("last_notify_id", "7").commit();
    server.setItem(item("7", "no"), png);
    assertNull(alarm());

    notifyData.edit().putString("notify_enabled", "no").commit();
    server.setItem(item("10", "no"), png);
    assertNull(alarm());
  }
}

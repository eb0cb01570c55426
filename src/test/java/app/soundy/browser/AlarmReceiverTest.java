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
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Job 17: the receiver's NotifyTask asks the notify server stand-in on loopback.
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

  final Context app = RuntimeEnvironment.getApplication();
  final NotificationManager notifications =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  final SharedPreferences notifyData = app.getSharedPreferences("notify_data", 0);
  NotifyServerStub server;
  byte[] png;

  @Before
  public void startServer() throws Exception {
    server = new NotifyServerStub(0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(280, 220, BufferedImage.TYPE_INT_RGB), "png", out);
    png = out.toByteArray();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  Map<String, String> item(String id, String urgent) {
    Map<String, String> item = new HashMap<>();
    item.put("notify_id", id);
    item.put("notify_text", "A new video for you");
    item.put("notify_url", "https://example.org/watch");
    item.put("notify_urgent", urgent);
    return item;
  }

  /** An alarm: the receiver gets its context, and its NotifyTask asks the server. */
  Notification alarm() throws Exception {
    AlarmReceiver receiver = new AlarmReceiver();
    receiver.context = app;
    AlarmReceiver.NotifyTask task = receiver.new NotifyTask();
    task.execute(server.baseUrl() + "/notify/?h=9&device_id=&noCache=1");
    task.get();
    idle(0);
    return shadowOf(notifications).getNotification(0);
  }

  @Test
  public void newItemShowsWithLightLayoutAndOpensItsLink() throws Exception {
    server.setItem(item("7", "no"), png);
    Notification shown = alarm();
    assertEquals(R.layout.notification_custom, shown.contentView.getLayoutId());
    assertEquals("CHANNEL_02", shown.getChannelId());
    assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    Intent open = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("https://example.org/watch", open.getDataString());
    NotificationChannel channel = notifications.getNotificationChannel("CHANNEL_02");
    assertFalse(channel.shouldVibrate());
    assertNull(channel.getSound());
    assertEquals("7", notifyData.getString("last_notify_id", null));
  }

  @Test
  public void urgentItemAtNightUsesDarkLayoutSoundAndVibration() throws Exception {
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
    notifyData.edit().putString("notify_sound", "no").commit();
    server.setItem(item("9", "yes"), png);
    assertEquals("CHANNEL_02", alarm().getChannelId());
  }

  @Test
  public void skipsWhenDisabledShownAlreadySuppressedWithoutThumbnailOrRefused() throws Exception {
    server.setItem(null, null);
    assertNull(alarm());

    server.setItem(item("7", "no"), null);
    assertNull(alarm());

    Map<String, String> forOtherApp = item("7", "no");
    forOtherApp.put("notify_package", app.getPackageName());
    server.setItem(forOtherApp, png);
    assertNull(alarm());
    assertNull(notifyData.getString("last_notify_id", null));

    notifyData.edit().putString("last_notify_id", "7").commit();
    server.setItem(item("7", "no"), png);
    assertNull(alarm());

    notifyData.edit().putString("notify_enabled", "no").commit();
    server.setItem(item("10", "no"), png);
    assertNull(alarm());
  }
}

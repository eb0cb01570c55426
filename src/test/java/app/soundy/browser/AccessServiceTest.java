/*
 * Exercises AccessService through its notification, its media session and the scripts it sends
 * into the shared browser WebView. Each test starts MainActivity, creates the service from the
 * intent the activity started, opens a page, and cancels both timers so periodic work runs only
 * when a test calls it. Button presses feed a PendingIntent's saved intent straight into
 * onStartCommand, and page answers are injected through the WebView's last JavaScript callback, so
 * every step is synchronous and notification 1000 can be read right after it.
 */
package app.soundy.browser;

import static app.soundy.browser.TestSupport.idle;
import static app.soundy.browser.TestSupport.lastStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.session.PlaybackState;

import app.browser.ui.MediaStatePoller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

// The service as MainActivity starts it, with the browser open.
@RunWith(RobolectricTestRunner.class)
public class AccessServiceTest {

  /**
   * Its webView and mediaState are the state shared between the activity and the service in these
   * tests.
   */
  final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
  final NotificationManager notifications =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  MainActivity activity;
  ServiceController<AccessService> controller;
  AccessService service;

  @Before
  public void startAppAndService() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Cancelling the activity timer keeps its scheduled tasks from running between the test's own
    // steps.
    activity.timer.cancel();
    // getNextStartedService returns the intent MainActivity passed to startService, so the service
    // is built as the activity launched it; create runs onCreate only.
    controller = Robolectric.buildService(AccessService.class, shadowOf(app).getNextStartedService()).create();
    service = controller.get();
    // With the service timer cancelled, the media poller runs only through pageAnswers.
    service.timer.cancel();
    // Opening a page creates the browser WebView that app.webView points to; web() and the chrome
    // client need it.
    activity.openBrowser2("https://example.org/", null);
    idle(0);
  }

  @After
  public void stop() {
    // Destroying the controller runs the service's onDestroy, so each test begins with a newly
    // created service.
    controller.destroy();
  }

  Notification shown() {
    // 1000 is the id the service posts under; the result is null while that notification is
    // cancelled and not reposted.
    return shadowOf(notifications).getNotification(1000);
  }

  ShadowWebView web() {
    return shadowOf(app.webView);
  }

  /** Fires the notification's button, as the system does when it is tapped. */
  void press(android.app.PendingIntent button) {
    // Flags 0 and startId 1 are fixed; the service receives the same intent the notification would
    // send.
    service.onStartCommand(shadowOf(button).getSavedIntent(), 0, 1);
  }

  /** One tick of the service's poller, with the page answering value. */
  void pageAnswers(String value) {
    new MediaStatePoller(service).run();
    idle(0);
    // Answering "1" gives mediaState 1 and STATE_PLAYING, "0" gives STATE_STOPPED, and "null"
    // gives -1 and STATE_NONE, as the test below traces.
    web().getLastEvaluatedJavascriptCallback().onReceiveValue(value);
  }

  @Test
  public void foregroundNotificationWithSessionFollowsPageTitleAndSettings() {
    // The first foreground notification carries the app name and the tap hint, on a channel
    // created without sound.
    Notification first = shadowOf(service).getLastForegroundNotification();
    assertEquals("Audiora Browser", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Tap here to open a browser.", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("channel_1000", first.getChannelId());
    assertNull(notifications.getNotificationChannel("channel_1000").getSound());
    assertFalse(first.extras.getBoolean(Notification.EXTRA_COLORIZED));
    assertTrue(service.mediaSession.isActive());

    // Page titles reach the notification through the browser WebView's chrome client.
    shadowOf(app.webView).getWebChromeClient().onReceivedTitle(app.webView, "Song of the day");
    idle(0);
    assertEquals("Song of the day", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

    // Ticking the colorized box and saving makes the service rebuild the notification colorized
    // with the fixed accent colour.
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    settings.colorizedCheckbox.performClick();
    settings.findViewById(R.id.saveSettings).performClick();
    idle(0);
    assertTrue(shown().extras.getBoolean(Notification.EXTRA_COLORIZED));
    assertEquals(Color.parseColor("#bb0046"), shown().color);
  }

  @Test
  public void tappingNotificationMinimizesVisibleAppOrBringsItBack() {
    // While MainActivity is resumed, a tap starts it with action minimize; NEW_TASK is required
    // because the start comes from a service, not an activity.
    press(shown().contentIntent);
    Intent open = lastStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("minimize", open.getStringExtra("action"));
    assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // After onPause the same tap starts MainActivity with no action, bringing the browser back
    // instead.
    activity.onPause();
    press(shown().contentIntent);
    assertNull(lastStartedActivity().getStringExtra("action"));
  }

  @Test
  public void pageVideoStateDrivesSessionAndNotificationButtonsOncePerChange() {
    // No media state has been reported yet, so the notification has no buttons.
    assertNull(shown().actions);
    pageAnswers("1");
    assertEquals(1, app.mediaState);
    assertEquals(PlaybackState.STATE_PLAYING, service.playbackStateBuilder.build().getState());
    // Playing yields two buttons, the first showing pause; pressing it loads the pause script
    // through loadUrl.
    assertEquals(2, shown().actions.length);
    assertEquals(R.drawable.btn_pause, shown().actions[0].getIcon().getResId());
    press(shown().actions[0].actionIntent);
    assertTrue(web().getLastLoadedUrl().contains("videoTags[i].pause()"));

    // Reporting the same state again after a cancel posts nothing: 1 followed by 1 is no change,
    // so the notification is only rebuilt when mediaState changes.
    notifications.cancel(1000);
    pageAnswers("1");
    assertNull(shown());

    // Stopped swaps the first button to play, which resumes the last played video; the second
    // button steps history forward.
    pageAnswers("0");
    assertEquals(PlaybackState.STATE_STOPPED, service.playbackStateBuilder.build().getState());
    assertEquals(R.drawable.btn_play, shown().actions[0].getIcon().getResId());
    press(shown().actions[0].actionIntent);
    assertTrue(web().getLastLoadedUrl().contains("window.soundy_lastPlayedVideo.play()"));
    press(shown().actions[1].actionIntent);
    assertTrue(web().getLastLoadedUrl().contains("window.history.forward()"));

    // No video on the page removes the buttons, and a playPause intent then changes nothing, so
    // the last loaded URL stays the same.
    pageAnswers("null");
    assertEquals(-1, app.mediaState);
    assertEquals(PlaybackState.STATE_NONE, service.playbackStateBuilder.build().getState());
    assertNull(shown().actions);
    String before = web().getLastLoadedUrl();
    service.onStartCommand(new Intent(app, AccessService.class).setAction("playPause"), 0, 2);
    assertEquals(before, web().getLastLoadedUrl());
  }

  @Test
  public void mediaSessionButtonsRunTheirScriptsInTheBrowser() {
    // Each session callback maps to one page script; onStop reuses the pause script of onPause.
    service.mediaCallback.onPlay();
    assertTrue(web().getLastLoadedUrl().contains("window.soundy_lastPlayedVideo.play()"));
    service.mediaCallback.onPause();
    assertTrue(web().getLastLoadedUrl().contains("videoTags[i].pause()"));
    service.mediaCallback.onSkipToPrevious();
    assertTrue(web().getLastLoadedUrl().contains("window.history.back()"));
    service.mediaCallback.onSkipToNext();
    assertTrue(web().getLastLoadedUrl().contains("window.history.forward()"));
    service.mediaCallback.onStop();
    assertTrue(web().getLastLoadedUrl().contains("videoTags[i].pause()"));
  }
}

/*
 * Starts the app inside Robolectric and prints what the user would see instead of asserting
 * anything. The MainActivity is launched first, then the service intent it queued is used to
 * create AccessService, and the main looper runs pending work before the screen, WebView URLs and
 * notification are read.
 */
package app.soundy.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches MainActivity as Android's launcher would, or with a VIEW
 * intent for -Durl=..., creates the AccessService that it started, and prints what a user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    String url = System.getProperty("url", "");
    Intent launch = url.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // This is the intent MainActivity passed when starting the service, so the service is created
    // just as that start requested.
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    // Only create() runs on the service, and onStartCommand is never called here.
    AccessService service = Robolectric.buildService(AccessService.class, started).create().get();
    // Running the queued main-looper tasks lets any loads and notification work posted during
    // startup finish before the output is printed.
    shadowOf(Looper.getMainLooper()).idle();

    boolean browser = activity.browserLayout.getVisibility() == View.VISIBLE;
    System.out.println("Screen: " + (browser ? "browser" : "main (speed dial)"));
    System.out.println("Main WebView loaded: " + shadowOf(activity.mainWebView).getLastLoadedUrl());
    // The browser WebView is printed only when it exists, since it can be null on this screen.
    if (activity.browserWebView != null) {
      System.out.println("Browser WebView loaded: " + shadowOf(activity.browserWebView).getLastLoadedUrl());
    }
    // Reading the title and text requires that the service has already put itself in the
    // foreground with a notification.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
  }
}

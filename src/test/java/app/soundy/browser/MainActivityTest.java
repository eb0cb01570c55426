/*
 * Drives MainActivity as the system would: it launches from the launcher or from a link, then
 * calls the WebViewClient and WebChromeClient callbacks, menus, search bars and the JavaScript
 * bridge directly, checking views, started intents, dialogs and toasts. Two WebViews take part:
 * mainWebView shows the speed dial, and browserWebView, created when a page is opened, is also
 * kept in GlobalClass.webView. Settings go into the settings preferences before a launch or a
 * resume, when the activity reads them. Delayed effects are checked after idle(400) or idle(500),
 * and the activity timer is cancelled after every test.
 */
package app.soundy.browser;

import static app.soundy.browser.TestSupport.clickPopupItem;
import static app.soundy.browser.TestSupport.error;
import static app.soundy.browser.TestSupport.idle;
import static app.soundy.browser.TestSupport.installViewer;
import static app.soundy.browser.TestSupport.lastStartedActivity;
import static app.soundy.browser.TestSupport.popupTitles;
import static app.soundy.browser.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.browser.ui.BrowserWebView;
import app.browser.ui.ViewportSyncTask;
import app.webview.provider.EmptyFeatureProvider;
import app.webview.provider.WebViewFeatureInternal;
import app.webview.provider.WebViewProviderLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Prefix of the speed-dial address; the activity appends a noCache value, so tests compare with
   * startsWith.
   */
  static final String SPEED_DIAL = "https://speeddial.example/api/web/speeddial/?noCache=";

  final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> controller;
  MainActivity activity;

  /** Starts the app as Android does: from the launcher, or from a link when url is given. */
  void launch(String url) {
    // A launcher intent shows the speed dial; a VIEW intent with a link opens the browser.
    Intent intent = url == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // setup runs create, start and resume, so views and both clients exist when the test
    // continues.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    idle(0);
  }

  @After
  public void stopTimer() {
    // activity is null if launch never ran; cancelling keeps the timer from firing into later
    // tests.
    if (activity != null && activity.timer != null) {
      activity.timer.cancel();
    }
  }

  ShadowWebView browser() {
    return shadowOf(activity.browserWebView);
  }

  /** A page committed in the browser: the WebView loads it and puts it into its history. */
  void visit(String url) {
    // loadUrl alone adds nothing to the shadow history, so the entry is pushed to let back,
    // forward and the history list see it.
    activity.browserWebView.loadUrl(url);
    browser().pushEntryToHistory(url);
  }

  void settings(String key, String value) {
    // commit writes synchronously, so the activity sees the value at its next launch or resume.
    app.getSharedPreferences("settings", 0).edit().putString(key, value).commit();
  }

  /** The page shows video fullscreen; the returned flag turns true once the app hides it. */
  boolean[] showFullscreenVideo(FrameLayout video) {
    boolean[] hidden = {false};
    // The lambda is the CustomViewCallback that the app calls when it dismisses the fullscreen
    // view.
    browser().getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
    return hidden;
  }

  @Test
  public void launchLoadsSpeedDialAndStartsServiceAlarmAndTimer() {
    launch(null);
    assertEquals(View.VISIBLE, activity.mainLayout.getVisibility());
    assertEquals(View.GONE, activity.browserLayout.getVisibility());
    ShadowWebView speedDial = shadowOf(activity.mainWebView);
    assertTrue(speedDial.getLastLoadedUrl().startsWith(SPEED_DIAL));
    assertTrue(speedDial.getJavascriptInterface("android_interface") instanceof MainActivity.WebAppInterface);
    // Launch starts AccessService and schedules an hourly repeating alarm aimed at AlarmReceiver.
    assertEquals(AccessService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
    assertEquals(AlarmReceiver.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertTrue(activity.timer != null);

    // Progress shows while the speed dial loads, and the page layout takes over when it finishes.
    WebViewClient client = speedDial.getWebViewClient();
    client.onPageStarted(activity.mainWebView, SPEED_DIAL, null);
    assertEquals(View.VISIBLE, activity.mainProgressLayout.getVisibility());
    assertEquals(View.GONE, activity.mainWebLayout.getVisibility());
    client.onPageFinished(activity.mainWebView, SPEED_DIAL);
    assertEquals(View.GONE, activity.mainProgressLayout.getVisibility());
    assertEquals(View.VISIBLE, activity.mainWebLayout.getVisibility());
  }

  @Test
  public void speedDialLoadErrorOffersTryAgainAndClose() {
    launch(null);
    WebViewClient client = shadowOf(activity.mainWebView).getWebViewClient();
    client.onPageStarted(activity.mainWebView, SPEED_DIAL, null);
    // A main-frame error between start and finish leads to the error dialog once the page
    // finishes.
    client.onReceivedError(activity.mainWebView, request(SPEED_DIAL, true), error());
    client.onPageFinished(activity.mainWebView, SPEED_DIAL);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("An error occurred", shadowOf(dialog).getTitle().toString());
    // Try again shows progress at once; the reload is only counted after 500 ms of idle time.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    assertEquals(View.VISIBLE, activity.mainProgressLayout.getVisibility());
    idle(500);
    assertEquals(1, shadowOf(activity.mainWebView).getReloadInvocations());

    // On a second failure the negative button finishes the activity.
    client.onReceivedError(activity.mainWebView, request(SPEED_DIAL, true), error());
    client.onPageFinished(activity.mainWebView, SPEED_DIAL);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle(0);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void mainSearchBarOpensUrlOrSearchAndIgnoresEmptyText() {
    launch(null);
    activity.mainSearchBar.setText("example.com");
    assertEquals(1.0f, activity.mainSearchGoButton.getAlpha(), 0f);
    assertTrue(activity.mainSearchGoButton.isClickable());
    activity.mainSearchGoButton.performClick();
    assertEquals(View.VISIBLE, activity.browserLayout.getVisibility());
    assertEquals("http://example.com", browser().getLastLoadedUrl());

    // Text with a space becomes a search, with the space encoded as +.
    activity.mainSearchBar.setText("two words");
    activity.mainSearchBar.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals("https://www.google.com/search?q=two+words", browser().getLastLoadedUrl());

    // Empty text dims the button to 0.5 and makes it unclickable, so the click leaves the last URL
    // unchanged.
    activity.mainSearchBar.setText("");
    assertEquals(0.5f, activity.mainSearchGoButton.getAlpha(), 0f);
    assertFalse(activity.mainSearchGoButton.isClickable());
    activity.mainSearchGoButton.performClick();
    assertEquals("https://www.google.com/search?q=two+words", browser().getLastLoadedUrl());
  }

  @Test
  public void speedDialLinksStayOpenInBrowserOrLeaveByHostAndScheme() {
    launch(null);
    WebViewClient client = shadowOf(activity.mainWebView).getWebViewClient();
    // An https link on the speed-dial host stays in mainWebView, and the browser WebView is not
    // even created.
    assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView, request("https://speeddial.example/more", true)));
    assertEquals("https://speeddial.example/more", shadowOf(activity.mainWebView).getLastLoadedUrl());
    assertNull(activity.browserWebView);

    // The same host over http, or any other host, opens the browser instead.
    client.shouldOverrideUrlLoading(activity.mainWebView, request("http://speeddial.example/plain", true));
    assertEquals("http://speeddial.example/plain", browser().getLastLoadedUrl());
    client.shouldOverrideUrlLoading(activity.mainWebView, request("https://news.example/a", true));
    assertEquals("https://news.example/a", browser().getLastLoadedUrl());

    // Other schemes go to an installed app, here a mail viewer.
    installViewer("org.example.mail", "mailto");
    client.shouldOverrideUrlLoading(activity.mainWebView, request("mailto:me@example.com", true));
    assertEquals("mailto:me@example.com", lastStartedActivity().getDataString());
  }

  @Test
  public void browserOpensLinkFromIntentAndShowsPageTitle() {
    launch("https://example.org/");
    // Opening from a link is delayed; after 400 ms of idle time the browser layout replaces the
    // main one.
    idle(400);
    assertEquals(View.VISIBLE, activity.browserLayout.getVisibility());
    assertEquals(View.GONE, activity.mainLayout.getVisibility());
    BrowserWebView web = activity.browserWebView;
    // The service reaches the page through this same object.
    assertSame(web, app.webView);
    assertEquals("https://example.org/", browser().getLastLoadedUrl());
    WebViewClient client = browser().getWebViewClient();
    client.onPageStarted(web, "https://example.org/", null);
    assertEquals(View.VISIBLE, activity.browserProgressBar.getVisibility());
    client.onPageFinished(web, "https://example.org/");
    assertEquals(View.GONE, activity.browserProgressBar.getVisibility());

    // A title updates the activity title, the search bar URL and app.pageTitle, then broadcasts
    // updateNotificationTitle.
    browser().getWebChromeClient().onReceivedTitle(web, "Example Domain");
    assertEquals("Example Domain", activity.getTitle().toString());
    assertEquals("https://example.org/", activity.browserSearchBar.getText().toString());
    assertEquals("Example Domain", app.pageTitle);
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    assertEquals("updateNotificationTitle", broadcasts.get(broadcasts.size() - 1).getStringExtra("action"));

    // A later link reuses the same WebView instead of creating a new one.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.net/")));
    assertSame(web, activity.browserWebView);
    assertEquals("https://example.net/", browser().getLastLoadedUrl());
  }

  @Test
  public void browserShowsErrorOnlyForMainFrameAndSendsOtherSchemesOut() {
    launch("https://example.org/");
    BrowserWebView web = activity.browserWebView;
    WebViewClient client = browser().getWebViewClient();
    client.onPageStarted(web, "https://example.org/", null);
    // Errors for requests that are not the main frame, such as a script, are ignored: no dialog,
    // and the page stays visible.
    client.onReceivedError(web, request("https://example.org/ad.js", false), error());
    client.onPageFinished(web, "https://example.org/");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(View.VISIBLE, activity.browserWebLayout.getVisibility());

    client.onPageStarted(web, "https://example.org/", null);
    // A main-frame error hides the page and shows the dialog; Try again shows the page again and
    // reloads it after 500 ms.
    client.onReceivedError(web, request("https://example.org/", true), error());
    client.onPageFinished(web, "https://example.org/");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Webpage not available", shadowOf(dialog).getTitle().toString());
    assertEquals(View.GONE, activity.browserWebLayout.getVisibility());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    assertEquals(View.VISIBLE, activity.browserWebLayout.getVisibility());
    idle(500);
    assertEquals(1, browser().getReloadInvocations());

    // A non-web scheme with an installed handler is sent out and consumed; https links stay in the
    // browser.
    installViewer("org.example.store", "market");
    assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=org.example", true)));
    assertEquals("market://details?id=org.example", lastStartedActivity().getDataString());
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/next", true)));
    assertEquals("https://example.org/next", browser().getLastLoadedUrl());
  }

  @Test
  public void browserSearchBarGoOpensUrlOrSearch() {
    launch("https://example.org/");
    activity.browserSearchBar.setText("https://secure.example/x");
    // DONE does nothing and only GO loads; an & in a search is encoded as %26.
    activity.browserSearchBar.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals("https://example.org/", browser().getLastLoadedUrl());
    activity.browserSearchBar.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals("https://secure.example/x", browser().getLastLoadedUrl());
    activity.browserSearchBar.setText("cats & dogs");
    activity.browserSearchBar.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals("https://www.google.com/search?q=cats+%26+dogs", browser().getLastLoadedUrl());
  }

  @Test
  public void backGoesBackInPageThenClosesBrowserThenLeavesAndHomeClosesBrowser() {
    launch("https://example.org/a");
    // launch loads /a, but the shadow history needs the entry pushed explicitly.
    browser().pushEntryToHistory("https://example.org/a");
    visit("https://example.org/b");
    // With history a then b, back calls goBack once and keeps the browser open.
    activity.onBackPressed();
    assertEquals(1, browser().getGoBackInvocations());
    assertEquals(View.VISIBLE, activity.browserLayout.getVisibility());
    // With no back history, back closes the browser after 400 ms, pausing its WebView and clearing
    // browserOpened, while the app stays.
    activity.onBackPressed();
    idle(400);
    assertEquals(View.GONE, activity.browserLayout.getVisibility());
    assertEquals(View.VISIBLE, activity.mainLayout.getVisibility());
    assertTrue(browser().wasOnPauseCalled());
    assertFalse(activity.browserOpened);
    assertFalse(activity.isFinishing());
    // From the speed dial, back finishes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());

    // A new launch replaces the controller; the home button closes the browser the same way back
    // does.
    launch("https://example.org/c");
    activity.browserHomeButton.performClick();
    idle(400);
    assertEquals(View.GONE, activity.browserLayout.getVisibility());
    assertEquals(View.VISIBLE, activity.mainLayout.getVisibility());
    assertFalse(activity.browserOpened);
  }

  @Test
  public void historyPopupListsPastPagesNewestFirstAndLoadsTheOneTapped() {
    launch("https://example.org/0");
    browser().pushEntryToHistory("https://example.org/0");
    WebChromeClient chrome = browser().getWebChromeClient();
    chrome.onReceivedTitle(activity.browserWebView, "Zero");
    // With a single entry, the history button only shows the No history toast.
    activity.browserActionHistory.performClick();
    assertEquals("No history", ShadowToast.getTextOfLatestToast());

    visit("https://example.org/1");
    visit("https://example.org/2");
    // After the title callback the history button is at full alpha; the popup lists URLs newest
    // first, and tapping one loads it.
    chrome.onReceivedTitle(activity.browserWebView, "Two");
    assertEquals(1.0f, activity.browserActionHistory.getAlpha(), 0f);
    activity.browserActionHistory.performClick();
    assertEquals(Arrays.asList("https://example.org/2", "https://example.org/1", "https://example.org/0"), popupTitles());
    clickPopupItem("https://example.org/0");
    assertEquals("https://example.org/0", browser().getLastLoadedUrl());

    // Entries 0 to 39 make 40 in all; the popup keeps 31 of them, starting with the newest, 39.
    for (int i = 3; i < 40; i++) {
      visit("https://example.org/" + i);
    }
    chrome.onReceivedTitle(activity.browserWebView, "Thirty-nine");
    activity.browserActionHistory.performClick();
    assertEquals(31, popupTitles().size());
    assertEquals("https://example.org/39", popupTitles().get(0));
  }

  @Test
  public void browserMenuOffersForwardOnlyWhenPossibleAndSharesSettingsHelp() {
    launch("https://example.org/a");
    browser().pushEntryToHistory("https://example.org/a");
    // With nothing ahead in history, the menu has no Forward item.
    activity.browserActionMenu.performClick();
    assertEquals(Arrays.asList("Share website", "Settings", "Help"), popupTitles());

    visit("https://example.org/b");
    // After goBack, Forward heads the list and calls goForward.
    activity.browserWebView.goBack();
    activity.browserActionMenu.performClick();
    assertEquals("Forward  \u2192", popupTitles().get(0));
    clickPopupItem("Forward  \u2192");
    assertEquals(1, browser().getGoForwardInvocations());

    activity.browserActionMenu.performClick();
    // Share starts a chooser whose inner intent carries the current URL; Help opens the app's
    // store page.
    clickPopupItem("Share website");
    Intent share = lastStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("https://example.org/b", share.getStringExtra(Intent.EXTRA_TEXT));
    activity.browserActionMenu.performClick();
    clickPopupItem("Settings");
    assertEquals(SettingsActivity.class.getName(), lastStartedActivity().getComponent().getClassName());
    activity.browserActionMenu.performClick();
    clickPopupItem("Help");
    assertEquals("market://details?id=app.soundy.browser", lastStartedActivity().getDataString());
  }

  @Test
  public void appMenuOffersHelpSettingsAndShare() {
    launch(null);
    activity.mainActionMenu.performClick();
    // The main menu orders Help, Settings, Share; sharing sends the store link with the app name
    // as subject.
    assertEquals(Arrays.asList("Help", "Settings", "Share"), popupTitles());
    clickPopupItem("Help");
    assertEquals("market://details?id=app.soundy.browser", lastStartedActivity().getDataString());
    activity.mainActionMenu.performClick();
    clickPopupItem("Settings");
    assertEquals(SettingsActivity.class.getName(), lastStartedActivity().getComponent().getClassName());
    activity.mainActionMenu.performClick();
    clickPopupItem("Share");
    Intent share = lastStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("https://play.google.com/store/apps/details?id=app.soundy.browser",
        share.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("Audiora Browser", share.getStringExtra(Intent.EXTRA_SUBJECT));
  }

  @Test
  public void homeButtonReloadsSpeedDial() {
    launch(null);
    // Home shows the progress layout at once, then reloads the speed dial after 500 ms.
    activity.mainHomeButton.performClick();
    assertEquals(View.VISIBLE, activity.mainProgressLayout.getVisibility());
    idle(500);
    assertEquals(1, shadowOf(activity.mainWebView).getReloadInvocations());
  }

  @Test
  public void swipeDownReloadsPageAndStopsSpinner() throws Exception {
    launch("https://example.org/");
    activity.browserSwipeRefresh.setRefreshing(true);
    // Reflection reads the private mListener field so that onRefresh can be fired as a swipe would
    // fire it.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.browserSwipeRefresh)).onRefresh();
    // After 500 ms the page has reloaded once and the spinner has stopped.
    idle(500);
    assertEquals(1, browser().getReloadInvocations());
    assertFalse(activity.browserSwipeRefresh.isRefreshing());
  }

  MainActivity.WebAppInterface bridge() {
    // The bridge object registered on the speed-dial WebView under the name the page calls it by.
    return (MainActivity.WebAppInterface) shadowOf(activity.mainWebView).getJavascriptInterface("android_interface");
  }

  /** A page's call to the bridge, which WebView makes off the main thread. */
  void fromPage(Runnable call) throws Exception {
    Throwable[] thrown = {null};
    Thread thread = new Thread(call);
    // An exception on that thread would only be printed; capturing it and rethrowing it as an
    // AssertionError fails the test.
    thread.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
    thread.start();
    thread.join();
    if (thrown[0] != null) {
      throw new AssertionError(thrown[0]);
    }
    // Work the bridge posted to the main thread runs after the join.
    idle(0);
  }

  @Test
  public void bridgeAnswersThePage() {
    launch(null);
    MainActivity.WebAppInterface bridge = bridge();
    assertEquals(35, bridge.OSVersionCode());
    assertEquals(1, bridge.versionCode());
    assertEquals("1.0", bridge.versionName());
    // The app's own package counts as installed and enabled, an unknown one as neither.
    assertTrue(bridge.isAppInstalled("app.soundy.browser"));
    assertTrue(bridge.isAppEnabled("app.soundy.browser"));
    assertFalse(bridge.isAppInstalled("org.example.none"));
    assertFalse(bridge.isAppEnabled("org.example.none"));
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    assertEquals("a1b2", bridge.getDeviceId());
    // The device name joins manufacturer and model unless the model already starts with the
    // manufacturer: Acme with Phone 7 gives Acme Phone 7, but model Acme Phone 8 stays Acme Phone
    // 8.
    ShadowBuild.setManufacturer("Acme");
    ShadowBuild.setModel("Phone 7");
    assertEquals("Acme Phone 7", bridge.getDeviceName());
    ShadowBuild.setModel("Acme Phone 8");
    assertEquals("Acme Phone 8", bridge.getDeviceName());
    // log writes under the WebAppInterface tag.
    bridge.log("hello");
    assertEquals("hello", ShadowLog.getLogsForTag("WebAppInterface").get(0).msg);
  }

  @Test
  public void bridgeActsForThePage() throws Exception {
    launch(null);
    MainActivity.WebAppInterface bridge = bridge();
    bridge.makeToast("Hi there");
    assertEquals("Hi there", ShadowToast.getTextOfLatestToast());
    bridge.openWeb("https://example.com/page");
    assertEquals("https://example.com/page", lastStartedActivity().getDataString());
    installViewer("org.example.player", "https");
    bridge.launchApp("org.example.player", "https://example.com/v");
    assertEquals("org.example.player", lastStartedActivity().getPackage());
    // syncCookies is only checked to complete without throwing.
    bridge.syncCookies();

    // Called from another thread, as a page would call it; with type web, the button opens the
    // given URL.
    fromPage(() -> bridge.updateDialog("Update", "A new version is out", "Get it", "web", "https://example.com/new"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("https://example.com/new", lastStartedActivity().getDataString());
    // Without a store app the button opens the store's web page.
    shadowOf(app).checkActivities(true);
    // With activity checks on, starting an intent that nothing resolves throws, so the store type
    // falls back to the store's web page; once a market handler exists it uses market:.
    bridge.updateDialog("Update", "A new version is out", "Get it", "playstore", "org.example.app");
    idle(0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("https://play.google.com/store/apps/details?id=org.example.app", lastStartedActivity().getDataString());
    installViewer("org.example.store", "market");
    bridge.updateDialog("Update", "A new version is out", "Get it", "playstore", "org.example.app");
    idle(0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("market://details?id=org.example.app", lastStartedActivity().getDataString());

    // openBrowser with false shows the browser and loads the link; finishApp then ends the
    // activity.
    bridge.openBrowser("https://example.org/", false);
    idle(0);
    assertEquals(View.VISIBLE, activity.browserLayout.getVisibility());
    assertEquals("https://example.org/", browser().getLastLoadedUrl());
    bridge.finishApp();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void addWebsiteSavesValidUrlForThePageAndRefusesInvalidOne() {
    launch(null);
    bridge().addWebsite();
    idle(0);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    EditText input = dialog.findViewById(R.id.addDialogInput);
    // Invalid input only shows a toast: the dialog stays open and nothing is saved.
    input.setText("not a url");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("URL is invalid.", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());
    assertTrue(activity.speedDialPrefs.getAll().isEmpty());

    input.setText("example.com");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertFalse(dialog.isShowing());
    assertEquals(Arrays.asList("http://example.com"), new ArrayList<>(activity.speedDialPrefs.getAll().values()));
    assertEquals("javascript:addWebsite('aHR0cDovL2V4YW1wbGUuY29t')",
        shadowOf(activity.mainWebView).getLastLoadedUrl());
    assertEquals("Successfully added.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withoutWebViewGlueNoWebViewFeaturesAreReported() {
    // Without the WebView glue the loader falls back to EmptyFeatureProvider, so the reported
    // feature set is empty.
    assertTrue(WebViewProviderLoader.provider instanceof EmptyFeatureProvider);
    assertTrue(WebViewFeatureInternal.LazyHolder.WEBVIEW_APK_FEATURES.isEmpty());
  }

  @Test
  public void fullscreenVideoShowsInLandscapeKeepsSizeAndRestores() {
    // The setting is written before launch, since the activity reads it when showing video.
    settings("fullscreenLandscape", "yes");
    launch("https://example.org/");
    // With the timer cancelled, ViewportSyncTask runs only when it is called below.
    activity.timer.cancel();
    FrameLayout video = new FrameLayout(activity);
    boolean[] hidden = showFullscreenVideo(video);
    idle(0);
    // Fullscreen video locks sensor landscape, moves the video view into customViewLayout and
    // hides the action bar.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertSame(activity.customViewLayout, video.getParent());
    assertEquals(View.VISIBLE, activity.customViewLayout.getVisibility());
    assertEquals(View.GONE, activity.browserActionBar.getVisibility());

    // With 2 ticks left, one sync sets the video width to the layout width plus 2 and counts down
    // to 1.
    activity.customViewResizeTicks = 2;
    new ViewportSyncTask(activity).run();
    idle(0);
    assertEquals(activity.customViewLayout.getWidth() + 2, video.getLayoutParams().width);
    assertEquals(1, activity.customViewResizeTicks);

    // Hiding calls the page's callback, detaches the video, restores the bars and orientation, and
    // sets the minimize button's bottom margin to 72 dp in pixels.
    browser().getWebChromeClient().onHideCustomView();
    assertTrue(hidden[0]);
    assertNull(video.getParent());
    assertEquals(View.GONE, activity.customViewLayout.getVisibility());
    assertEquals(View.VISIBLE, activity.browserActionBar.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    RelativeLayout.LayoutParams fab = (RelativeLayout.LayoutParams) activity.minimizeButton.getLayoutParams();
    assertEquals((int) (72 * activity.getResources().getDisplayMetrics().density), fab.bottomMargin);

    // Showing another view while one is shown hides the earlier one through its callback and
    // leaves customView null.
    boolean[] second = showFullscreenVideo(new FrameLayout(activity));
    showFullscreenVideo(new FrameLayout(activity));
    assertTrue(second[0]);
    assertNull(activity.customView);
  }

  @Test
  public void minimizeMovesAppBackOrEntersPipAndDestroyFinishes() {
    launch("https://example.org/");
    // Minimize shows a hint toast and moves the task back.
    activity.minimizeButton.performClick();
    assertEquals("Use notification to access browser", ShadowToast.getTextOfLatestToast());
    assertTrue(shadowOf(activity).isTaskMovedToBack());

    // With fullscreen video, the minimize action enters picture-in-picture; destroy finishes the
    // activity.
    showFullscreenVideo(new FrameLayout(activity));
    controller.newIntent(new Intent().putExtra("action", "minimize"));
    assertTrue(activity.isInPictureInPictureMode());
    controller.newIntent(new Intent().putExtra("action", "destroy"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void homeKeyShowsMinimizeToastOnce() {
    launch(null);
    // Only the reason homekey counts; recentapps shows nothing.
    Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
    app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
    idle(0);
    assertEquals(0, shadowOf(app).getShownToasts().size());
    app.sendBroadcast(home);
    idle(0);
    assertEquals("Use notification to access browser", ShadowToast.getTextOfLatestToast());
    // A second home press adds no toast, so the hint appears once.
    app.sendBroadcast(home);
    idle(0);
    assertEquals(1, shadowOf(app).getShownToasts().size());
  }

  @Test
  public void pipRulesFollowSettingsAndLeavingTheApp() {
    launch("https://example.org/");
    // Without fullscreen video there is no picture-in-picture.
    assertFalse(activity.tryEnterPip());
    boolean[] hidden = showFullscreenVideo(new FrameLayout(activity));
    // Leaving with fullscreen video enters picture-in-picture and keeps the video.
    controller.userLeaving();
    assertTrue(activity.isInPictureInPictureMode());
    assertFalse(hidden[0]);

    // With pipEnabled set to no, tryEnterPip fails; keepAudioFullscreenMinimized decides whether
    // the video view is also hidden.
    settings("pipEnabled", "no");
    settings("keepAudioFullscreenMinimized", "no");
    assertFalse(activity.tryEnterPip());
    assertFalse(hidden[0]);
    settings("keepAudioFullscreenMinimized", "yes");
    assertFalse(activity.tryEnterPip());
    assertTrue(hidden[0]);
  }

  @Test
  public void bixbyIntentMinimizesOnlyWhileVisibleAndLinksStillOpen() {
    launch(null);
    // While stopped, bixby_key neither moves the task back nor stops the link from loading; once
    // resumed, it moves the task back.
    controller.pause().stop();
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")).putExtra("bixby_key", 1));
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    assertEquals("https://example.org/b", browser().getLastLoadedUrl());
    controller.restart().resume();
    controller.newIntent(new Intent().putExtra("bixby_key", 1));
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void turboBrowsingSetsCacheModeOnResume() {
    launch("https://example.org/");
    // Turbo browsing is on by default, and the cache mode follows the setting again at the next
    // resume.
    assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.browserWebView.getSettings().getCacheMode());
    settings("turboBrowsing", "no");
    controller.pause().resume();
    assertEquals(WebSettings.LOAD_DEFAULT, activity.browserWebView.getSettings().getCacheMode());
  }

  @Test
  public void playingVideoInOpenBrowserShowsMinimizeButtonAndForcesDark() {
    launch("https://example.org/");
    // ViewportSyncTask is run by hand after cancelling the timer, and reads app.mediaState each
    // time.
    activity.timer.cancel();
    idle(0);
    // Media playing in the open browser shows the minimize button and turns force dark on; -1
    // hides the button and turns force dark off.
    app.mediaState = 1;
    new ViewportSyncTask(activity).run();
    idle(0);
    assertEquals(View.VISIBLE, activity.minimizeButton.getVisibility());
    assertEquals(WebSettings.FORCE_DARK_ON, activity.browserWebView.getSettings().getForceDark());

    app.mediaState = -1;
    new ViewportSyncTask(activity).run();
    idle(0);
    assertEquals(View.GONE, activity.minimizeButton.getVisibility());
    assertEquals(WebSettings.FORCE_DARK_OFF, activity.browserWebView.getSettings().getForceDark());

    // Once the browser is closed, playing media no longer shows the button.
    activity.browserHomeButton.performClick();
    app.mediaState = 1;
    new ViewportSyncTask(activity).run();
    idle(0);
    assertEquals(View.GONE, activity.minimizeButton.getVisibility());
  }

  @Test
  public void openBrowserIsRestoredAfterRestart() {
    launch(null);
    bridge().openBrowser("https://example.org/a", false);
    idle(0);
    browser().pushEntryToHistory("https://example.org/a");
    visit("https://example.org/b");
    // recreate builds a new instance, so activity is fetched again; the open browser and its last
    // URL, b, are restored.
    controller.recreate();
    activity = controller.get();
    assertEquals(View.VISIBLE, activity.browserLayout.getVisibility());
    assertTrue(activity.browserOpened);
    assertEquals("https://example.org/b", activity.browserWebView.getUrl());
  }
}

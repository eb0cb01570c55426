/*
 * Runs a launcher screen and an in-app browser inside one activity, each shown in its own WebView.
 * The speed-dial page loads into mainWebView with a JavaScript bridge, and its links are routed
 * either back into that view, into the browser WebView, or out to other apps. The browser WebView
 * is built once by openBrowser2, then paused and resumed as the two layouts slide over each other.
 * The web clients set the shared load-ok flags before each page finishes, and onPageFinished reads
 * them to choose the progress, error or content view. Full-screen video sets fullscreenVideo and
 * customView, which tryEnterPip reads to enter picture-in-picture when the user leaves or a
 * minimize intent arrives.
 */
package app.soundy.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.browser.ui.AddWebsiteDialogListener;
import app.browser.ui.AppOverflowMenuClickListener;
import app.browser.ui.BackgroundClickListener;
import app.browser.ui.BrowserOverflowMenuClickListener;
import app.browser.ui.BrowserWebView;
import app.browser.ui.GoButtonClickListener;
import app.browser.ui.HideOnAnimationEnd;
import app.browser.ui.HistoryMenuClickListener;
import app.browser.ui.PauseWebViewClickListener;
import app.browser.ui.ReloadClickListener;
import app.browser.ui.RefreshListener;
import app.browser.ui.SearchBarEditorListener;
import app.browser.ui.SpeedDialChromeClient;
import app.browser.ui.UrlFieldEditorListener;
import app.browser.ui.UrlTextWatcher;
import app.browser.ui.ViewportSyncTask;
import app.pip.PipState;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;

public class MainActivity extends AppCompatActivity {

    public GlobalClass app;
    public RelativeLayout mainLayout, mainWebLayout, mainProgressLayout;
    public RelativeLayout browserLayout, browserWebLayout, browserLoadingLayout;
    public FrameLayout customViewLayout;
    public LinearLayout browserActionBar;
    public SwipeRefreshLayout browserSwipeRefresh;
    public EditText mainSearchBar, browserSearchBar;
    public ImageView mainActionMenu, mainHomeButton, mainSearchGoButton;
    public ImageView browserActionMenu, browserHomeButton, browserActionHistory;
    public WebView mainWebView;
    public BrowserWebView browserWebView;
    public WebBackForwardList backForwardList;
    public ProgressBar browserProgressBar;
    public FloatingActionButton minimizeButton;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public SharedPreferences speedDialPrefs, settingsPrefs;
    public HomeKeyReceiver homeKeyReceiver;
    public PopupMenu historyPopup;

    /**
     * True only between onShowCustomView accepting a FrameLayout and onHideCustomView; tryEnterPip
     * does nothing unless this is set.
     */
    public boolean fullscreenVideo = false;
    /**
     * Mirrors the system mode through onPictureInPictureModeChanged; while true, onNewIntent skips
     * its extras scan and onHideCustomView sends the task to the back.
     */
    public boolean inPictureInPicture = false;
    /**
     * Created once in onCreate behind a null check and cancelled and nulled in onDestroy, so one
     * activity instance runs at most one sync timer.
     */
    public Timer timer = null;
    /**
     * 1 from onResume until onStop, 0 otherwise; onNewIntent only attempts picture-in-picture from
     * its extras scan when this is 1.
     */
    public int activityVisible = 0;
    /**
     * This class only ever resets this to 5: on configuration changes, picture-in-picture changes
     * and when the full-screen view is hidden.
     */
    public int customViewResizeTicks = 5;
    /**
     * Set true in onPageStarted and false by a main-frame load error, then read in onPageFinished
     * to pick state 3 (loaded) or 2 (error dialog).
     */
    public boolean speedDialLoadOk = true;
    public boolean browserLoadOk = true;
    /**
     * True once openBrowser2 has run and false after back closes the browser; onSaveInstanceState
     * only saves browser history while it is true.
     */
    public boolean browserOpened = false;
    public boolean forceDarkOn = false;

    /**
     * Base address of the speed-dial page; onCreate appends the current time so each launch asks
     * for a different URL, and routeSpeedDialNavigation compares scheme and host against it.
     */
    private static final String SPEED_DIAL_URL = "https://speeddial.example/api/web/speeddial/?noCache=";

    /**
     * Bridge exposed to the speed-dial page as android_interface; WebView calls these methods on a
     * background thread, so every method that touches views or dialogs posts its work to the main
     * looper first.
     */
    public class WebAppInterface {
        public Context context;
        public WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public int OSVersionCode() {
            // Lets the page branch on the device's API level, for example 26 on Android 8.0.
            return Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public void finishApp() {
            finish();
        }

        @JavascriptInterface
        public void openBrowser(final String url, boolean fullScreen) {
            // openBrowser2 animates and creates views, so it must run on the main thread rather
            // than on the bridge thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    openBrowser2(url, null);
                }
            });
        }

        @JavascriptInterface
        public void addWebsite() {
            // Shows a non-cancelable prompt for a site to add to the speed dial.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @SuppressLint("InflateParams")
                @Override
                public void run() {
                    final View promptsView = View.inflate(MainActivity.this, R.layout.add_dialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setView(promptsView);
                    final EditText nameEditText = promptsView.findViewById(R.id.addDialogInput);
                    // Both buttons get null listeners here; AddWebsiteDialogListener receives the
                    // dialog and the input field and wires the buttons when the dialog is shown,
                    // which is the first moment they exist.
                    AlertDialog dialog = builder
                            .setCancelable(false)
                            .setPositiveButton("Add", null)
                            .setNegativeButton("Cancel", null)
                            .create();
                    dialog.setOnShowListener(new AddWebsiteDialogListener(MainActivity.this, dialog, nameEditText));
                    dialog.show();
                    // Focus is requested after show so the input field inside the displayed dialog
                    // takes it.
                    nameEditText.requestFocus();
                }
            });
        }

        @JavascriptInterface
        public void updateDialog(final String title, final String message, final String buttonText, final String type, final String url) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    AlertDialog dialog = builder
                            .setCancelable(false)
                            .setPositiveButton(buttonText, null)
                            .create();
                    // The button's click handler is replaced once the dialog is shown, so a click
                    // runs StoreClickListener instead of the default dismiss and the dialog stays
                    // on screen.
                    dialog.setOnShowListener(new UpdateDialogListener(WebAppInterface.this, dialog, type, url));
                    dialog.show();
                }
            });
        }

        /**
         * Carries the dialog, type and url from updateDialog to the button handler attached after
         * the dialog appears.
         */
        public class UpdateDialogListener implements DialogInterface.OnShowListener {

            public final WebAppInterface webAppInterface;
            public final AlertDialog dialog;
            public final String type;
            public final String url;

            public UpdateDialogListener(WebAppInterface appInterface, AlertDialog alertDialog, String appType, String appUrl) {
                webAppInterface = appInterface;
                dialog = alertDialog;
                type = appType;
                url = appUrl;
            }

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button after the dialog has been shown, which is why
                // this wiring lives in onShow.
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new UpdateDialogListener.StoreClickListener(UpdateDialogListener.this));
            }

            public class StoreClickListener implements View.OnClickListener {

                public final UpdateDialogListener listener;

                public StoreClickListener(UpdateDialogListener dialogListener) {
                    listener = dialogListener;
                }

                @Override
                public void onClick(View view) {
                    // For type "playstore", url is used as a package id: the market scheme is
                    // tried first, and if no app can handle it the exception leads to the store's
                    // web page, opened only when something resolves it.
                    if (listener.type.equals("playstore")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + listener.url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(new StringBuilder("https://play.google.com/store/apps/details?id=").append(listener.url)
                                    .toString()));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    } else {
                        // Any other type treats url as a full address and hands it to
                        // openExternalUrl, which does nothing if no app can open it.
                        openExternalUrl(listener.url);
                    }
                }
            }
        }

        @JavascriptInterface
        public String getDeviceId() {
            String android_id = "";
            try {
                android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return android_id;
        }

        @JavascriptInterface
        public String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        }

        @JavascriptInterface
        public void log(String text) {
            Log.d("WebAppInterface", text);
        }

        @JavascriptInterface
        public boolean isAppEnabled(String packageString) {
            boolean isEnabled = false;
            try {
                isEnabled = context.getPackageManager().getApplicationInfo(packageString, 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return isEnabled;
        }

        @JavascriptInterface
        public boolean isAppInstalled(String packageString) {
            boolean isInstalled = false;
            try {
                context.getPackageManager().getApplicationInfo(packageString, 0);
                isInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return isInstalled;
        }

        @JavascriptInterface
        public void launchApp(String packageString, String sendData) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sendData));
            intent.setPackage(packageString);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void makeToast(String text) {
            Toast myToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
            myToast.show();
        }

        @JavascriptInterface
        public void openWeb(String url) {
            openExternalUrl(url);
        }

        @JavascriptInterface
        public void syncCookies() {
            flushCookies();
        }

        @JavascriptInterface
        public int versionCode() {
            int v;
            try {
                v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                v = 1;
                e.printStackTrace();
            }
            return v;
        }

        @JavascriptInterface
        public String versionName() {
            String v;
            try {
                v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                v = "1.0";
                e.printStackTrace();
            }
            return v;
        }
    }

    /**
     * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS and unregistered in onDestroy; only
     * broadcasts whose reason extra is "homekey" lead to the one-time minimize toast, which is
     * posted to the main looper.
     */
    public class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    try {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showMinimizeToast();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts on the browser only while its layout is visible; otherwise the default
        // behaviour runs and the activity finishes.
        if (browserLayout.getVisibility() == View.VISIBLE) {
            // go back in the browser history, or close the browser when there is none
            if (browserWebView != null) {
                if (browserWebView.canGoBack()) {
                    browserWebView.goBack();
                    return;
                }
                // The WebView is paused rather than destroyed so openBrowser2 can reuse it and
                // call onResume; if it is null the layout is still hidden.
                browserWebView.onPause();
                browserOpened = false;
            }
            hideBrowser();
            return;
        }
        super.onBackPressed();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The API level is read once and reused for the service, alarm and battery checks below.
        final int osv = Build.VERSION.SDK_INT;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The application object must be a GlobalClass or this cast throws; its webView, pageTitle
        // and activityState fields are how this activity shares state with other components.
        app = (GlobalClass)getApplicationContext();
        new MutableContextWrapper(MainActivity.this);

        // settings holds the user switches read in this class: fullscreenLandscape, turboBrowsing,
        // pipEnabled, keepAudioFullscreenMinimized and appMinimized.
        speedDialPrefs = getSharedPreferences("speeddial", Context.MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        homeKeyReceiver = new HomeKeyReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        registerReceiver(homeKeyReceiver, filter);

        minimizeButton = findViewById(R.id.fab_minimize);

        /*
         * Main Layout
         */
        mainLayout = findViewById(R.id.mainLayout);
        mainWebLayout = findViewById(R.id.mainLayoutWeb);

        mainHomeButton = findViewById(R.id.mainLayoutHome);
        mainSearchBar = findViewById(R.id.mainLayoutSearchBar);
        mainSearchGoButton = findViewById(R.id.mainLayoutSearchBarGo);
        mainActionMenu = findViewById(R.id.mainLayoutActionMenu);
        mainWebView = findViewById(R.id.mainLayoutWebview);
        mainProgressLayout = findViewById(R.id.mainLayoutProgress);

        /*
         * Browser Layout
         */
        browserLayout = findViewById(R.id.browserLayout);
        browserWebLayout = findViewById(R.id.browserLayoutWeb);
        browserActionBar = findViewById(R.id.browserLayoutCustomActionBar);
        browserSwipeRefresh = findViewById(R.id.browserLayoutSwipeRefresh);
        browserProgressBar = findViewById(R.id.browserLayoutWebProgress);

        browserHomeButton = findViewById(R.id.browserLayoutHome);
        browserSearchBar = findViewById(R.id.browserLayoutSearchBar);
        browserActionMenu = findViewById(R.id.browserLayoutActionMenu);
        browserActionHistory = findViewById(R.id.browserLayoutActionHistory);
        browserLoadingLayout = findViewById(R.id.browserLayoutWebLoading);

        customViewLayout = findViewById(R.id.browserCustomViewLayout);

        /*
         * Set handlers
         */
        minimizeButton.setOnClickListener(new BackgroundClickListener(this));
        browserHomeButton.setOnClickListener(new PauseWebViewClickListener(this));
        browserSwipeRefresh.setOnRefreshListener(new RefreshListener(this));
        browserSearchBar.setOnEditorActionListener(new SearchBarEditorListener(this));
        browserActionHistory.setOnClickListener(new HistoryMenuClickListener(this));
        browserActionMenu.setOnClickListener(new BrowserOverflowMenuClickListener(this));
        mainHomeButton.setOnClickListener(new ReloadClickListener(this));
        mainActionMenu.setOnClickListener(new AppOverflowMenuClickListener(this));
        mainSearchBar.setOnEditorActionListener(new UrlFieldEditorListener(this));
        mainSearchBar.addTextChangedListener(new UrlTextWatcher(this));
        mainSearchGoButton.setOnClickListener(new GoButtonClickListener(this));
        // The go button starts out neither clickable nor focusable.
        mainSearchGoButton.setClickable(false);
        mainSearchGoButton.setFocusable(false);

        /*
         * Set up WebView
         */
        mainWebView = findViewById(R.id.mainLayoutWebview);
        // Third-party cookies must be allowed per WebView; the browser WebView gets the same call
        // when it is created.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
        mainWebView.setBackgroundColor(Color.TRANSPARENT);
        mainWebView.setHorizontalScrollBarEnabled(false);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Any page loaded into mainWebView can call the bridge; SpeedDialWebViewClient keeps only
        // links with the speed-dial scheme and host inside this view.
        mainWebView.addJavascriptInterface(new WebAppInterface(MainActivity.this), "android_interface");
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setLoadWithOverviewMode(true);
        mainWebView.getSettings().setUseWideViewPort(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mainWebView.getSettings().setAppCacheEnabled(true);
        // Cached copies are used even when stale, and network is used only when nothing is cached.
        mainWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mainWebView.getSettings().setDatabaseEnabled(true);
        mainWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mainWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mainWebView.setWebViewClient(new SpeedDialWebViewClient());
        mainWebView.setWebChromeClient(new SpeedDialChromeClient(this));
        // With a current time of 123456 ms the request becomes SPEED_DIAL_URL followed by 123456,
        // so every launch misses any cached copy of the previous request.
        mainWebView.loadUrl(new StringBuilder(SPEED_DIAL_URL)
                .append(String.valueOf(System.currentTimeMillis())).toString());

        Intent serviceIntent = new Intent(this, AccessService.class);
        // From API 26 a background start must use startForegroundService, and the service then has
        // to call startForeground itself shortly afterwards; onDestroy stops it again.
        if (osv >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        if (timer == null) {
            timer = new Timer();
            // Runs ViewportSyncTask immediately and then every 1000 ms on the Timer's own
            // background thread, not on the main thread.
            timer.scheduleAtFixedRate(new ViewportSyncTask(this), 0, 1000);
        }

        final Intent intent = getIntent();
        String intentData = intent.getDataString();
        // A launch intent carrying an http or https address opens straight into the in-app browser
        // instead of stopping at the speed dial.
        if (intentData != null && (intentData.startsWith("http://") || intentData.startsWith("https://"))) {
            this.openBrowser2(intentData, null);
        }

        try {
            Intent alarmReceiverIntent = new Intent(MainActivity.this, AlarmReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
            // onCreate, and setting an alarm for an equal PendingIntent replaces the earlier one,
            // so alarms do not pile up.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) MainActivity.this.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Inexact and waking: the first broadcast comes about fifteen minutes of elapsed
                // realtime from now, then roughly hourly, with the system free to batch them.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_HOUR, pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (osv >= Build.VERSION_CODES.M) {
            // ask for an exemption from battery optimizations while power saving is on
            boolean isIgnoring;
            if (osv >= Build.VERSION_CODES.M) {
                try {
                    String packageName = getPackageName();
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // True when there is no PowerManager, power saving is off, or the app is
                    // already exempt, so the prompt appears only while power saving is on and the
                    // app is not exempt.
                    isIgnoring = powerManager == null || !powerManager.isPowerSaveMode() || powerManager.isIgnoringBatteryOptimizations(packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the check throws, the app is treated as exempt and no settings screen is
                    // opened.
                    isIgnoring = true;
                }
            } else {
                isIgnoring = true;
            }
            if (!isIgnoring) {
                Intent optimisationIntent = new Intent();
                optimisationIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                optimisationIntent.setData(Uri.parse(new StringBuilder("package:").append(getPackageName()).toString()));
                startActivityForResult(optimisationIntent, 10101);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            boolean handled = false;
            if (!inPictureInPicture) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        // Only the first extra key with this prefix counts; when the activity is
                        // visible it tries picture-in-picture and, if that fails, sends the task
                        // back and skips the rest of the intent.
                        if (key.startsWith("bixby")) {
                            if (activityVisible == 1) {
                                boolean success = tryEnterPip();
                                if (!success) {
                                    moveTaskToBack(true);
                                    return;
                                }
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

            String cmd = intent.getStringExtra("action");
            if (cmd != null) {
                // "minimize" tries picture-in-picture and falls back to moving the task back;
                // either way the intent counts as handled, so its data is not opened.
                if (cmd.equals("minimize")) {
                    boolean success = tryEnterPip();
                    if (!success) {
                        moveTaskToBack(true);
                    }
                    handled = true;
                }
                // "destroy" finishes the activity, and onDestroy then releases the timer,
                // receiver, WebViews and service.
                if (cmd.equals("destroy")) {
                    finish();
                    handled = true;
                }
            }

            if (!handled) {
                // Data is ignored once a command has handled the intent, so a minimize intent
                // never also opens a page.
                String intentData = intent.getDataString();

                if (intentData != null && (intentData.startsWith("http://") || intentData.startsWith("https://"))) {
                    this.openBrowser2(intentData, null);
                }
            }
        }
    }

    /**
     * showBrowserState
     *
     * Shows the progress bar, an error dialog or the loaded page
     */
    public void showBrowserState(int state) {
        // State 1 shows the page area with the progress bar over it; values other than 1, 2 and 3
        // change nothing.
        if (state == 1) {
            browserWebLayout.setVisibility(View.VISIBLE);
            browserProgressBar.setVisibility(View.VISIBLE);
        }

        // State 2 hides the page and asks the user; Close finishes the whole activity, not just
        // the browser.
        if (state == 2) {
            browserWebLayout.setVisibility(View.GONE);
            browserProgressBar.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Webpage not available");
            builder.setMessage("Check your internet connection and try again.");
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Retry first returns to the loading state and reloads 500 ms later on the
                    // main thread, since dialog clicks run there.
                    showBrowserState(1);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            browserWebView.reload();
                        }
                    }, 500);
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // State 3 drops the progress bar and leaves the page visible.
        if (state == 3) {
            browserProgressBar.setVisibility(View.GONE);
            browserWebLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tracks browser loads through browserLoadOk in a fixed order: onPageStarted sets it true,
     * error callbacks may clear it, and onPageFinished reads it to pick state 3 or 2.
     */
    public class BrowserWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            flushCookies();
            showBrowserState((browserLoadOk) ? 3 : 2);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
            browserLoadOk = true;
            showBrowserState(1);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The legacy callback reports only main-page failures, so any call here marks the load
            // as failed.
            browserLoadOk = false;
        }

        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failed subresources such as images or scripts do not turn the page into the error
            // dialog; only a main-frame error does.
            if (request.isForMainFrame()) {
                browserLoadOk = false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();

            /*
             * Check special URLs
             */
            boolean foundSpecialUrl = false;
            String scheme = uri.getScheme();

            // A URI without a scheme is not treated as special and goes down the web path.
            if (scheme != null && (!scheme.equals("http") && !scheme.equals("https"))) {
                foundSpecialUrl = true;
            }

            if (foundSpecialUrl) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            } else {
                view.loadUrl(url);
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            /*
             * Check special URLs
             */
            Uri uri = Uri.parse(url);
            String parsedUrl = uri.toString();
            boolean foundSpecialUrl = false;
            String scheme = uri.getScheme();

            if (scheme != null && (!scheme.equals("http") && !scheme.equals("https"))) {
                foundSpecialUrl = true;
            }

            if (foundSpecialUrl) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            } else {
                view.loadUrl(parsedUrl);
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * Mirrors the browser client's load-flag handling for the speed dial, but every navigation is
     * consumed and passed to routeSpeedDialNavigation, so the WebView never follows a link on its
     * own.
     */
    public class SpeedDialWebViewClient extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            flushCookies();
            showSpeedDialState((speedDialLoadOk) ? 3 : 2);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
            speedDialLoadOk = true;
            showSpeedDialState(1);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            speedDialLoadOk = false;
        }

        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                speedDialLoadOk = false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();
            routeSpeedDialNavigation(view, uri, url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            url = uri.toString();
            routeSpeedDialNavigation(view, uri, url);
            return true;
        }

    }

    /**
     * Links with the same scheme and host as SPEED_DIAL_URL, compared without case, load in the
     * speed-dial view; other http or https links open in the in-app browser; any other scheme, or
     * no scheme, goes to openExternalUrl.
     */
    private void routeSpeedDialNavigation(WebView view, Uri uri, String url) {
        Uri base = Uri.parse(SPEED_DIAL_URL);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // A null host, as in a mailto link, never counts as the speed-dial host, and the constant
        // always parses to a scheme and host, so the base side is never null.
        if (base.getScheme().equalsIgnoreCase(scheme) && host != null && base.getHost().equalsIgnoreCase(host)) {
            view.loadUrl(url);
        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            openBrowser2(url, null);
        } else {
            openExternalUrl(url);
        }
    }

    /**
     * showSpeedDialState
     *
     * Shows the progress layout, an error dialog or the loaded page
     */
    public void showSpeedDialState(int state) {
        // State 1 hides the speed-dial page and shows the progress layout.
        if (state == 1) {
            mainWebLayout.setVisibility(View.GONE);
            mainProgressLayout.setVisibility(View.VISIBLE);
        }

        // The error branch only hides the progress layout, so the page area stays hidden from
        // state 1 until a retry ends in state 3.
        if (state == 2) {
            mainProgressLayout.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("An error occurred");
            builder.setMessage("Check your internet connection and try again.");
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Retry returns to the loading state first, then reloads mainWebView after 500
                    // ms.
                    showSpeedDialState(1);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mainWebView.reload();
                        }
                    }, 500);

                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        if (state == 3) {
            mainProgressLayout.setVisibility(View.GONE);
            mainWebLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves HTML5 full-screen video into customViewLayout and restores the normal browser when it
     * ends; customView and customViewCallback are shared with tryEnterPip.
     */
    public class BrowserChromeClient extends WebChromeClient {

        /**
         * Captured when the client is constructed and refreshed on every accepted full-screen
         * request, so leaving full screen restores the orientation in force before it.
         */
        public int savedOrientation = getRequestedOrientation();

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // a custom view is already shown: hide it and ignore the new one
            if (customView != null) {
                onHideCustomView();
                return;
            }

            // Only FrameLayout views are shown; other view types are ignored and leave the layout
            // unchanged.
            if (view instanceof FrameLayout) {
                fullscreenVideo = true;
                savedOrientation = getRequestedOrientation();
                String fullscreenSetting = settingsPrefs.getString("fullscreenLandscape",  "no");
                // Forced landscape only when the setting is exactly "yes"; its default "no" keeps
                // the current orientation.
                if (fullscreenSetting != null && fullscreenSetting.equals("yes")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                // Full-screen also keeps the screen on; both flags are cleared together in
                // onHideCustomView.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                browserActionBar.setVisibility(View.GONE);
                customViewLayout.setVisibility(View.VISIBLE);
                customView = view;
                customViewCallback = callback;

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.alignWithParent = true;
                customViewLayout.addView(customView, params);

                // While video is full screen the minimize button becomes a faint black button at
                // the top, and onHideCustomView puts it back at the bottom with full opacity.
                minimizeButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#000000")));
                minimizeButton.setAlpha(0.2f);
                RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) minimizeButton.getLayoutParams();
                fabParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                fabParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                fabParams.setMargins(0, 0, 0, 0);
                minimizeButton.setLayoutParams(fabParams);
            }
        }

        @Override
        public void onHideCustomView() {
            // Without a shown view there is nothing to undo, so extra hide calls have no effect.
            if (customView == null) {
                return;
            }

            fullscreenVideo = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            browserActionBar.setVisibility(View.VISIBLE);
            customViewLayout.removeView(customView);
            customViewLayout.setVisibility(View.GONE);
            customView = null;
            customViewResizeTicks = 5;
            // The callback tells WebView the full-screen view is gone; it is called before the
            // field is cleared so the next show starts from null.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            setRequestedOrientation(savedOrientation);
            browserWebView.clearFocus();

            minimizeButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            minimizeButton.setAlpha(1.0f);
            RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) minimizeButton.getLayoutParams();
            fabParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The 72 dp bottom margin is converted to pixels: at a density of 2.0 this is 144 px.
            fabParams.setMargins(0, 0, 0, (int) (72 * getResources().getDisplayMetrics().density));
            minimizeButton.setLayoutParams(fabParams);

            // If the video closes while in picture-in-picture, the task goes to the back instead
            // of showing the browser in the small window.
            if (inPictureInPicture) {
                moveTaskToBack(true);
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A 1x1 bitmap whose single pixel is 0, fully transparent in ARGB_8888, replaces
            // WebView's default video poster.
            return Bitmap.createBitmap(new int[]{0}, 1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100 and is pushed to the bar unchanged.
            browserProgressBar.setProgress(progress);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // Empty titles are skipped; a real title also refreshes the history button, the
            // activity title, the shared page title, the service notification through a broadcast,
            // and the address shown in the search bar.
            if (!TextUtils.isEmpty(title)) {
                backForwardList = browserWebView.copyBackForwardList();
                int listSize = backForwardList.getSize();
                // The history button gets full opacity only when there is more than one entry to
                // go back through.
                if (listSize > 1) {
                    browserActionHistory.setAlpha(1.0f);
                }
                MainActivity.this.setTitle(title);
                app.pageTitle = title;
                Intent broadcastIntent = new Intent("ServiceBroadcastFilter");
                broadcastIntent.putExtra("action", "updateNotificationTitle");
                sendBroadcast(broadcastIntent);
                browserSearchBar.setText(browserWebView.getUrl());
            }
        }
    }

    /**
     * Slides the main layout down and the browser in from above, then creates the browser WebView
     * once or reuses it; with a non-null bundle the saved history is restored and url is ignored,
     * which is why onRestoreInstanceState passes null.
     */
    public void openBrowser2(String url, Bundle savedInstanceState) {
        browserLoadingLayout.setVisibility(View.VISIBLE);
        mainLayout.animate().translationY(mainLayout.getHeight()).alpha(0.0f).setDuration(300).setListener(new HideOnAnimationEnd(this));
        browserLayout.setAlpha(0.0f);
        browserLayout.setVisibility(View.VISIBLE);
        // Before the first layout pass the height is 0, so a call from onCreate only fades the
        // browser in without moving it.
        browserLayout.setY(-browserLayout.getHeight());
        browserLayout.animate().translationY(0).alpha(1).setDuration(300).setListener(null);

        if (browserWebView == null) {
            browserWebView = new BrowserWebView(MainActivity.this);
            // The shared application object gets the same WebView, so other components act on this
            // instance.
            app.webView = browserWebView;
            CookieManager.getInstance().setAcceptThirdPartyCookies(browserWebView, true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            browserWebView.setLayoutParams(params);
            browserWebView.getSettings().setJavaScriptEnabled(true);
            browserWebView.getSettings().setSupportZoom(true);
            browserWebView.getSettings().setBuiltInZoomControls(true);
            browserWebView.getSettings().setDisplayZoomControls(false);
            browserWebView.getSettings().setLoadWithOverviewMode(true);
            browserWebView.getSettings().setUseWideViewPort(true);
            browserWebView.getSettings().setDomStorageEnabled(true);
            browserWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            browserWebView.getSettings().setAppCacheEnabled(true);
            // applyCacheMode returns early while browserWebView is null, so it can only run after
            // the field has been assigned above.
            applyCacheMode();
            browserWebView.getSettings().setLoadsImagesAutomatically(true);
            browserWebView.getSettings().setDatabaseEnabled(true);
            browserWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            browserWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            browserWebView.setWebViewClient(new BrowserWebViewClient());
            browserWebView.setWebChromeClient(new BrowserChromeClient());
            if (savedInstanceState != null) {
                browserWebView.restoreState(savedInstanceState);
            } else {
                // load url passed to this function
                browserWebView.loadUrl(url);
            }
            // The WebView goes into the swipe-refresh layout so a pull gesture reaches
            // RefreshListener.
            browserSwipeRefresh.addView(browserWebView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            browserWebView.getViewTreeObserver().addOnScrollChangedListener(
                    new ViewTreeObserver.OnScrollChangedListener() {
                        public void onScrollChanged() {
                        }
                    });
        } else {
            // scroll the WebView to the top
            browserWebView.scrollTo(0, 0);
            // load url passed to this function
            browserWebView.loadUrl(url);
            // Pairs with the onPause in onBackPressed, resuming a WebView that was paused when the
            // browser was last closed.
            browserWebView.onResume();
        }
        browserOpened = true;
        // The loading overlay is removed after a fixed 500 ms whatever the page load is doing;
        // progress after that comes from the progress bar.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                browserLoadingLayout.setVisibility(View.GONE);
            }
        }, 500);
    }


    /**
     * Form-encodes the text as UTF-8, so "a b&c" becomes "a+b%26c"; the catch leaves the empty
     * string only if the charset were unsupported.
     */
    public String encodeUrl(String url) {
        String encodedUrl = "";
        try {
            encodedUrl = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedUrl;
    }

    /**
     * turboBrowsing defaults to "yes", meaning cache before network; any other value gives normal
     * cache rules, and onResume calls this so a changed setting applies on return.
     */
    public void applyCacheMode() {
        if (browserWebView != null) {
            String browserCache = settingsPrefs.getString("turboBrowsing", "yes");
            if (browserCache != null) {
                if (browserCache.equals("yes")) {
                    browserWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                } else {
                    browserWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }
            }
        }
    }

    // hide keyboard
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch-down hides the soft keyboard from the focused view, and the event is still
        // dispatched normally so the touch reaches its target.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resets the tick counter on every configuration change, such as rotation.
        customViewResizeTicks = 5;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    public void onDestroy() {
        // Releases everything onCreate and openBrowser2 set up; the WebViews cannot be used after
        // destroy.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }

        if (mainWebView != null) {
            mainWebView.destroy();
        }

        if (browserWebView != null) {
            browserWebView.destroy();
        }

        Intent serviceIntent = new Intent(this, AccessService.class);
        stopService(serviceIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView history is written into the same bundle beside a "1" or "0" marker, and
        // onRestoreInstanceState reads the marker to decide whether to rebuild the browser from
        // it.
        if (browserWebView != null && browserOpened) {
            outState.putString("browserWasOpened", "1");
            // Save the state of the WebView
            browserWebView.saveState(outState);
        } else {
            outState.putString("browserWasOpened", "0");
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reopen the browser if it was open when the state was saved.
        String browserWasOpened = savedInstanceState.getString("browserWasOpened");
        if (browserWasOpened != null) {
            // Passing a null url with the bundle makes openBrowser2 restore the saved history
            // instead of loading a page.
            if (browserWasOpened.equals("1")) {
                this.openBrowser2(null, savedInstanceState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here on onNewIntent treats the activity as not visible for its extras scan.
        activityVisible = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a turboBrowsing change made while the activity was in the background.
        applyCacheMode();
        activityVisible = 1;
        app.activityState = 1;
        new MutableContextWrapper(MainActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the activity inactive in the shared application object, persists cookies, and
        // tells the service through a broadcast that the context changed.
        app.activityState = 0;
        flushCookies();
        Intent broadcastIntent = new Intent("ServiceBroadcastFilter");
        broadcastIntent.putExtra("action", "updateContext");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves, for example with the home key; the result is ignored, so
        // without picture-in-picture the activity just goes to the background.
        tryEnterPip();
    }

    /**
     * Returns true only on API 24 or later while video is full screen and pipEnabled is "yes", its
     * default; every other path returns false so callers can send the task back instead.
     */
    public boolean tryEnterPip() {
        final int osv = Build.VERSION.SDK_INT;

        if (osv >= Build.VERSION_CODES.N && fullscreenVideo) {
            String pipSetting = settingsPrefs.getString("pipEnabled",  "yes");
            if (pipSetting != null) {
                if (pipSetting.equals("yes")) {
                    // pip enabled
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PictureInPictureParams params = new PictureInPictureParams.Builder().build();
                        enterPictureInPictureMode(params);
                    } else {
                        enterPictureInPictureMode();
                    }
                    return true;
                } else {
                    // pip disabled
                    if (customViewCallback != null) {
                        String keepAudioSetting = settingsPrefs.getString("keepAudioFullscreenMinimized",  "yes");
                        if (keepAudioSetting != null) {
                            if (keepAudioSetting.equals("yes")) {
                                customViewCallback.onCustomViewHidden();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // Resets the tick counter and records the mode, which onNewIntent and onHideCustomView
        // check.
        PipState.update(isInPictureInPictureMode);
        customViewResizeTicks = 5;
        inPictureInPicture = isInPictureInPictureMode;
    }

    public void showMinimizeToast() {
        // The toast appears only while appMinimized is unset; writing "yes" afterwards means it
        // shows once per install, 50 px from the top.
        String minimized = settingsPrefs.getString("appMinimized",  null);
        if (minimized == null) {
            Toast toast = Toast.makeText(this, "Use notification to access browser", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 50);
            toast.show();
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("appMinimized","yes");
            editor.apply();
        }
    }

    public void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Opens the address only when some activity resolves it, so an address no app can handle
        // is silently dropped.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void hideBrowser() {
        // Reverses openBrowser2: the browser slides up and fades, and it becomes GONE only when
        // the animation ends so it stays visible while moving.
        browserLayout.animate().translationY(-browserLayout.getHeight()).alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                browserLayout.setVisibility(View.GONE);
            }
        });

        mainLayout.setAlpha(0.0f);
        mainLayout.setVisibility(View.VISIBLE);
        mainLayout.setY(mainLayout.getHeight());
        mainLayout.animate().translationY(0).alpha(1).setDuration(300).setListener(null);
    }

    public void flushCookies() {
        // Both WebViews share the CookieManager singleton, so one flush writes the cookies of both
        // to storage.
        if (mainWebView != null || browserWebView != null) {
            CookieManager.getInstance().flush();
        }
    }
}

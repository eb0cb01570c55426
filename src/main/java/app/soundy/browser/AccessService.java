/*
 * Keeps a foreground service with an ongoing notification for the browser and relays media
 * controls into the shared WebView by injecting JavaScript. onCreate gets the GlobalClass
 * application object, builds a MediaSession whose callbacks end in webView.loadUrl calls, posts
 * the notification through refreshNotification, schedules MediaStatePoller on a one-second Timer
 * and registers commandReceiver. Notification taps and action buttons come back to onStartCommand
 * as intents with an action string. "ServiceBroadcastFilter" broadcasts ask the service to redraw
 * the notification or take a new title. State is shared through the GlobalClass fields webView,
 * mediaState, activityState and pageTitle.
 */
package app.soundy.browser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.browser.ui.MediaStatePoller;

import java.util.Timer;

public class AccessService extends Service {

    /**
     * Used both as the notification id for startForeground and notify and as the channel id
     * suffix, so 1000 gives the channel "channel_1000". A notification id of 0 is not accepted by
     * startForeground, so this must stay non-zero.
     */
    public int channelId = 1000;
    /**
     * Replaced by the page title when an updateNotificationTitle broadcast arrives, and then shown
     * by the next refresh.
     */
    public String title = "Audiora Browser";
    public String text = "Tap here to open a browser.";
    public GlobalClass globalData;
    public Context context;
    /**
     * prepareNotification fills only one of these two builders: this one on API 26 and up,
     * compatBuilder on older releases.
     */
    public Notification.Builder notificationBuilder;
    public NotificationCompat.Builder compatBuilder;
    public NotificationManager notificationManager;
    /**
     * When true, prepareNotification adds play/pause and next actions with a MediaStyle that is
     * tied to mediaSession.
     */
    public Boolean mediaControlsEnabled = false;
    public SharedPreferences preferences;
    /**
     * Set after the first startForeground call, so later refreshes replace the notification with
     * notify instead of starting the foreground again.
     */
    public boolean foregroundStarted = false;

    public MediaSession.Callback mediaCallback;
    /**
     * Null until onCreate schedules the poller; onDestroy cancels it and sets it back to null.
     */
    public Timer timer = null;
    public MediaSession mediaSession;
    public PlaybackState.Builder playbackStateBuilder;

    /**
     * Rebuilds the builder for the running API level from the current title, text, preferences and
     * mediaState; the caller must then build and post it, as refreshNotification does. It needs
     * context and preferences from onCreate, and mediaSession too when media controls are enabled.
     */
    public void prepareNotification() {

        Intent intent = new Intent(context, AccessService.class);
        intent.setAction("minimizeMaximize");
        // A tap sends action minimizeMaximize to onStartCommand. PendingIntents here differ by
        // action, so every action can reuse request code 0 without replacing the others.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel must already exist; refreshNotification creates it before the first
            // startForeground.
            notificationBuilder = new Notification.Builder(this, "channel_" + channelId)
                    .setSmallIcon(R.drawable.empty_white)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            // On this path the colour is applied only when the stored value is exactly "yes"; an
            // unset value reads as "no".
            String colorizedNotification = preferences.getString("colorizedNotification", "no");
            if (colorizedNotification != null && colorizedNotification.equals("yes")) {
                notificationBuilder.setColorized(true).setColor(Color.parseColor("#bb0046"));
            }

            if (mediaControlsEnabled) {

                int iconResource;
                // mediaState 1 is treated as playing, so the button shows pause. Any other value,
                // including the initial -1, shows play.
                if (globalData.mediaState == 1) {
                    iconResource = R.drawable.btn_pause;
                } else {
                    iconResource = R.drawable.btn_play;
                }

                Intent playPauseIntent = new Intent(context, AccessService.class);
                playPauseIntent.setAction("playPause");
                PendingIntent playPausePendingIntent = PendingIntent.getService(context, 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Action playPauseAction = new Notification.Action.Builder(Icon.createWithResource(context, iconResource), "Play / Pause", playPausePendingIntent).build();

                Intent playNextIntent = new Intent(context, AccessService.class);
                playNextIntent.setAction("playNext");
                PendingIntent playNextPendingIntent = PendingIntent.getService(context, 0, playNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Action playNextAction = new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.btn_play_next), "Play Next", playNextPendingIntent).build();

                // Both actions appear in the compact view, at indices 0 and 1 in the order passed
                // to setActions below. The session token links the notification to mediaSession.
                notificationBuilder.setStyle(new Notification.MediaStyle()
                        .setShowActionsInCompactView(0,1)
                        .setMediaSession(mediaSession.getSessionToken())
                );

                notificationBuilder.setActions(playPauseAction,playNextAction);

            }

        } else {
            // Texts longer than 5120 characters are cut for the compat builder
            CharSequence contentTitle = null;
            // For example, a 6000-character title becomes its first 5120 characters, and a null
            // title stays null.
            if (title != null) {
                contentTitle = title.length() > 5120 ? title.subSequence(0, 5120) : title;
            }

            CharSequence contentText = null;
            if (text != null) {
                contentText = text.length() > 5120 ? text.subSequence(0, 5120) : text;
            }

            // A null channel id is accepted on this path because notification channels only exist
            // from API 26.
            compatBuilder = new NotificationCompat.Builder(this, (String) null);
            compatBuilder.setSmallIcon(R.drawable.empty_white);
            compatBuilder.setContentTitle(contentTitle);
            compatBuilder.setContentText(contentText);
            compatBuilder.setContentIntent(pendingIntent);
            compatBuilder.setOngoing(true);

            // On this path an unset value reads as "yes", so older devices get the colour unless
            // the user stored another value.
            String colorizedNotification = preferences.getString("colorizedNotification", "yes");
            if (colorizedNotification != null && colorizedNotification.equals("yes")) {
                compatBuilder.setColorized(true);
                compatBuilder.setColor(Color.parseColor("#bb0046"));
            }

        }

    }

    /**
     * Loops over the page's video elements and asks them to pause. Script errors are swallowed by
     * the try/catch, and nothing happens while GlobalClass holds no WebView.
     */
    public void pauseVideo() {

        if (globalData.webView != null) {
            globalData.webView.loadUrl("javascript:" +
                    "(function() {" +
                    "try {" +
                    "var videoTags = document.getElementsByTagName('video');" +
                    "for (var i = 0; i < videoTags.length; i++) {" +
                        "if (!videoTags[i].isPaused) {" +
                            "videoTags[i].pause();" +
                        "}" +
                    "}" +
                    "} catch (e) {}" +
                    "})();");
        }

    }

    /**
     * Builds and posts the notification. The first call promotes the service with startForeground,
     * and later calls replace the notification through notify under the same id. On API 26 and up,
     * a channel with no sound, vibration or badge is created first if it is missing.
     */
    public void refreshNotification() {

        Intent intent = new Intent(context, AccessService.class);
        intent.setAction("minimizeMaximize");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (!foregroundStarted) {

                // The channel must exist before startForeground posts to it, so it is created only
                // when absent.
                if (notificationManager.getNotificationChannel("channel_" + channelId) == null) {

                    NotificationChannel channel = new NotificationChannel("channel_" + channelId, "Audiora", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setSound(null, null);
                    channel.enableVibration(false);
                    channel.setShowBadge(false);
                    notificationManager.createNotificationChannel(channel);

                }

                prepareNotification();
                startForeground(channelId, notificationBuilder.build());
                foregroundStarted = true;

            } else {

                prepareNotification();
                notificationManager.notify(channelId, notificationBuilder.build());

            }
        } else {

            if (!foregroundStarted) {
                prepareNotification();
                startForeground(channelId, compatBuilder.build());
                foregroundStarted = true;
            } else {
                prepareNotification();
                notificationManager.notify(channelId, compatBuilder.build());
            }

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound, so there is no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is the application context, so starting an activity from it later needs
        // FLAG_ACTIVITY_NEW_TASK.
        context = this.getApplicationContext();
        // This cast throws ClassCastException unless the application object is a GlobalClass.
        globalData = (GlobalClass) getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // System media controls arrive here. Pause and stop both call pauseVideo. Play, next and
        // previous inject scripts that use window.soundy_lastPlayedVideo, a page variable this
        // class reads but never sets.
        mediaCallback = new MediaSession.Callback() {
            @Override
            public void onPause() {
                pauseVideo();
            }
            @Override
            public void onPlay() {
                // Resumes the last recorded video only when no video on the page is already
                // playing, so a page that is playing is left alone.
                if (globalData.webView != null) {
                    globalData.webView.loadUrl("javascript:" +
                            "(function() {" +
                                "try {" +
                                    "var videoTags = document.getElementsByTagName('video');" +
                                    "var videoPlaying = false;" +
                                    "for (var i = 0; i < videoTags.length; i++) {" +
                                        "if (!videoTags[i].paused) {" +
                                            "videoPlaying = true;" +
                                        "}" +
                                    "}" +
                                    "if (!videoPlaying) {" +
                                        "if(typeof window.soundy_lastPlayedVideo != 'undefined') {" +
                                            "window.soundy_lastPlayedVideo.play();" +
                                        "}" +
                                    "}" +
                                "} catch (e) {}" +
                            "})();"
                    );
                }
            }
            @Override
            public void onStop() {
                pauseVideo();
            }
            @Override
            public void onSkipToNext() {
                // When the last video has a numeric duration, seeks it to its end. Otherwise it
                // navigates history forward, for example when no video is recorded or the duration
                // is still NaN before metadata loads.
                if (globalData.webView != null) {
                    globalData.webView.loadUrl("javascript:" +
                            "(function() {" +
                            "try {" +
                            "var soundy_video_exists = false;" +
                            "if (typeof window.soundy_lastPlayedVideo != 'undefined') {" +
                            "if (typeof window.soundy_lastPlayedVideo.duration != 'undefined' && !isNaN(window.soundy_lastPlayedVideo.duration)) {" +
                            "soundy_video_exists = true;" +
                            "window.soundy_lastPlayedVideo.currentTime = window.soundy_lastPlayedVideo.duration;" +
                            "}" +
                            "}" +
                            "if(!soundy_video_exists) {" +
                            "window.history.forward();" +
                            "}" +
                            "} catch (e) {}" +
                            "})();"
                    );
                }
            }
            @Override
            public void onSkipToPrevious() {
                if (globalData.webView != null) {
                    // Past 10 seconds, for example at 42 s, it rewinds to 0; at 10 s or less it
                    // goes back in history. Nothing happens if no video is recorded or its
                    // currentTime is NaN.
                    globalData.webView.loadUrl("javascript:" +
                            "(function() {" +
                            "try {" +
                            "if (typeof window.soundy_lastPlayedVideo != 'undefined') {" +
                            "if (typeof window.soundy_lastPlayedVideo.currentTime != 'undefined' && !isNaN(window.soundy_lastPlayedVideo.currentTime)) {" +
                            "if(window.soundy_lastPlayedVideo.currentTime > 10) {" +
                            "window.soundy_lastPlayedVideo.currentTime = 0;" +
                            "} else {" +
                            "window.history.back();" +
                            "}" +
                            "}" +
                            "}" +
                            "} catch (e) {}" +
                            "})();"
                    );
                }
            }
        };

        // Advertises the transport actions that mediaCallback handles. STATE_NONE at position 0
        // and speed 0 is only the starting state.
        playbackStateBuilder = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackState.STATE_NONE, 0, 0);

        // The session is built before refreshNotification, because prepareNotification reads its
        // token when media controls are enabled.
        mediaSession = new MediaSession(context, "Media Session");
        mediaSession.setCallback(mediaCallback);
        mediaSession.setPlaybackState(playbackStateBuilder.build());

        // Metadata is set only when a page title is already known; otherwise the session has no
        // title until an updateNotificationTitle broadcast.
        if (globalData.pageTitle != null) {

            mediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, globalData.pageTitle)
                    .build());

        }

        // The session must be active for media button events to reach mediaCallback.
        mediaSession.setActive(true);

        refreshNotification();

        // The null guard keeps a single timer. MediaStatePoller runs with this service at once and
        // then every 1000 ms.
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new MediaStatePoller(this), 0, 1000L);
        }

        IntentFilter intentFilter = new IntentFilter("ServiceBroadcastFilter");
        // The filter matches only broadcasts with action ServiceBroadcastFilter; onDestroy
        // unregisters this receiver.
        registerReceiver(commandReceiver, intentFilter);

    }

    @Override
    public int onStartCommand(Intent intentIn, int flags, int startId) {

        if (intentIn != null && intentIn.getAction() != null) {
            switch (intentIn.getAction()) {

                case "minimizeMaximize":
                    Intent intent;
                    // When activityState is 1, MainActivity gets an action=minimize extra; any
                    // other value just brings it to the front.
                    if (globalData.activityState == 1) {
                        intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("action", "minimize");
                    } else {
                        intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                    break;

                case "playPause":
                    if (globalData.webView != null) {
                        // mediaState 0 plays the last video if nothing else is playing, and 1
                        // pauses. Any other value, such as the initial -1, ignores the tap.
                        if (globalData.mediaState == 0) {

                            globalData.webView.loadUrl("javascript:" +
                                "(function() {" +
                                    "try {" +
                                        "var videoTags = document.getElementsByTagName('video');" +
                                        "var videoPlaying = false;" +
                                        "for (var i = 0; i < videoTags.length; i++) {" +
                                            "if (!videoTags[i].paused) {" +
                                                "videoPlaying = true;" +
                                            "}" +
                                        "}" +
                                        "if (!videoPlaying) {" +
                                            "if(typeof window.soundy_lastPlayedVideo != 'undefined') {" +
                                                "window.soundy_lastPlayedVideo.play();" +
                                            "}" +
                                        "}" +
                                    "} catch (e) {}" +
                                "})();"
                            );

                        } else if (globalData.mediaState == 1) {
                            pauseVideo();
                        }
                    }
                    break;

                case "playNext":
                    if (globalData.webView != null) {
                        // Uses the same skip logic as onSkipToNext: seek the last video to its
                        // end, or go forward in history when there is none.
                        globalData.webView.loadUrl("javascript:" +
                            "(function() {" +
                                "try {" +
                                    "var soundy_video_exists = false;" +
                                    "if (typeof window.soundy_lastPlayedVideo != 'undefined') {" +
                                        "if (typeof window.soundy_lastPlayedVideo.duration != 'undefined' && !isNaN(window.soundy_lastPlayedVideo.duration)) {" +
                                            "soundy_video_exists = true;" +
                                            "window.soundy_lastPlayedVideo.currentTime = window.soundy_lastPlayedVideo.duration;" +
                                        "}" +
                                    "}" +
                                    "if(!soundy_video_exists) {" +
                                        "window.history.forward();" +
                                    "}" +
                                "} catch (e) {}" +
                            "})();"
                        );
                    }
                    break;

            }
        }

        return Service.START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Releasing the session stops media button events from reaching mediaCallback once the
        // service is gone.
        if (mediaSession != null) {
            mediaSession.release();
        }

        if (timer != null) {
            timer.cancel();
            // Reset so that the null check in onCreate again means that no timer is running.
            timer = null;
        }

        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
        }

    }

    /**
     * The command comes from the "action" extra, because the intent action is always
     * ServiceBroadcastFilter given the registered filter. Intents without extras or without that
     * key are ignored.
     */
    public BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    String action = bundle.getString("action");
                    if (action != null) {

                        switch (action) {

                            case "updateContext":
                                if (globalData.activityState == 0) {
                                    new MutableContextWrapper(AccessService.this.context);
                                }
                                break;

                            case "updateNotification":
                                refreshNotification();
                                break;

                            case "updateNotificationTitle":
                                // The title is read from GlobalClass, not from the broadcast, so
                                // the sender must set pageTitle first. A null title leaves both
                                // the notification and the session metadata unchanged.
                                String newTitle = globalData.pageTitle;
                                if (newTitle != null) {
                                    // Set before refreshNotification because prepareNotification
                                    // reads this field.
                                    title = newTitle;
                                    refreshNotification();
                                    if (mediaSession != null) {
                                        mediaSession.setMetadata(new MediaMetadata.Builder()
                                                .putString(MediaMetadata.METADATA_KEY_TITLE, newTitle)
                                                .build());
                                    }
                                }
                                break;

                        }

                    }
                }

            }

        }

    };

}

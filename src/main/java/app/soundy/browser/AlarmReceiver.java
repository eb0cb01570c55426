/*
 * Handles an alarm broadcast by asking a remote endpoint for one notification and showing it with
 * a thumbnail and a link if it passes local checks. onReceive calls goAsync and starts NotifyTask
 * with a URL carrying the hour, the device's ANDROID_ID and a timestamp. doInBackground fetches
 * and filters the JSON reply, downloads the thumbnail and returns a NotificationData or null.
 * onPostExecute posts the notification on the main thread and then finishes the pending result.
 * The last shown notify_id is kept in the "notify_data" preferences so the same entry is not shown
 * twice.
 */
package app.soundy.browser;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Kept in a field so that NotifyTask, an inner class, can still reach it after onReceive
     * returns.
     */
    public Context context;
    /**
     * Obtained from goAsync and finished at the end of onPostExecute; until then the broadcast
     * stays open.
     */
    public PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        // Keeps the broadcast, and with it the alarm's wake lock, open until NotifyTask has ended.
        pendingResult = goAsync();

        Calendar calendar = Calendar.getInstance();

        // Stays empty if reading ANDROID_ID throws, and the request is still sent.
        String deviceId = "";
        try {
            deviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}

        NotifyTask notifyTask = new NotifyTask();
        // h is the hour of day from 0 to 23, for example 14 at 2:30 pm. noCache is the current
        // epoch milliseconds, so each request URL differs.
        notifyTask.execute("https://updates.example/notify/?h=" + calendar.get(Calendar.HOUR_OF_DAY) + "&device_id=" + deviceId + "&noCache=" + calendar.getTimeInMillis());

    }

    /**
     * urgent holds "no" or the server's notify_urgent string; only "yes" selects the loud channel.
     */
    public static class NotificationData {
        public String title;
        public String url;
        public String urgent;
        public Bitmap thumbnail;
    }

    public class NotifyTask extends AsyncTask<String, Integer, NotificationData> {

        @Override
        public NotificationData doInBackground(String... url) {

            NotificationData notificationData = null;

            try {

            SharedPreferences sharedPreferences = AlarmReceiver.this.context.getSharedPreferences("notify_data", Context.MODE_PRIVATE);

            // Notifications are on unless the user stored a value other than "yes".
            String notify_enabled = sharedPreferences.getString("notify_enabled", "yes");
            if (notify_enabled == null || !notify_enabled.equals("yes")) {
                return null;
            }

            String response = fetchUrl(url[0]);
            if (response == null || TextUtils.isEmpty(response)) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(response);
            if (!jsonObject.getString("res").equals("yes")) {
                return null;
            }

            JSONObject notifyObject = jsonObject.getJSONObject("notify");

            // The default is "0", so on a fresh install a server notify_id of "0" is still treated
            // as already shown.
            String last_notify_id = sharedPreferences.getString("last_notify_id", "0");
            String notify_id = notifyObject.getString("notify_id");

            if (notify_id.equals(last_notify_id)) {
                return null;
            }

            boolean notify_allow = true;

            // Suppresses the notification when the package named in notify_package is installed.
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // leaves the flag false.
            if (notifyObject.has("notify_package")) {
                boolean notify_package_installed = false;
                String notify_package = notifyObject.getString("notify_package");
                try {
                    PackageManager packageManager = AlarmReceiver.this.context.getPackageManager();
                    packageManager.getApplicationInfo(notify_package, 0);
                    notify_package_installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (notify_package_installed) {
                    notify_allow = false;
                }
            }

            if (!notify_allow) {
                return null;
            }

            String notify_thumb = notifyObject.getString("notify_thumb");

            if (TextUtils.isEmpty(notify_thumb)) {
                return null;
            }

            Bitmap myBitmap = null;
            HttpURLConnection connection = null;
            try {
                URL url_notify_thumb = new URL(notify_thumb);
                connection = (HttpURLConnection) url_notify_thumb.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // The decoded image is scaled and cropped to 140 by 110 pixels; if no bitmap comes
                // out, nothing is shown.
                myBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeStream(input), 140, 110);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // The id is stored only after a thumbnail exists, so a failed image download is
            // retried on the next alarm. It is stored before the text checks, so an entry with
            // empty text or url is not retried.
            if (myBitmap != null) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("last_notify_id", notify_id);
                editor.apply();

                String notify_text = notifyObject.getString("notify_text");
                String notify_url = notifyObject.getString("notify_url");
                String notify_sound = sharedPreferences.getString("notify_sound", "yes");

                // When the user has turned sound off, urgent is forced to "no" without reading
                // notify_urgent.
                String notify_urgent = "no";
                if (notify_sound != null && notify_sound.equals("yes")) {
                    notify_urgent = notifyObject.getString("notify_urgent");
                }

                if (!TextUtils.isEmpty(notify_text) && !TextUtils.isEmpty(notify_url)) {

                    notificationData = new NotificationData();
                    notificationData.title = notify_text;
                    notificationData.url = notify_url;
                    notificationData.urgent = notify_urgent;
                    notificationData.thumbnail = myBitmap;

                }

            }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return notificationData;

        }

        @Override
        public void onPostExecute(NotificationData notificationData) {

            if (notificationData != null) {

                NotificationManager notificationManager = (NotificationManager) AlarmReceiver.this.context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Urgent entries use CHANNEL_01 with vibration and the default sound, and the rest
                // use CHANNEL_02 without sound. Both are created at high importance on every run,
                // and creating a channel that already exists does not fail.
                String channelId = "CHANNEL_02";
                if (notificationData.urgent.equals("yes")) {
                    channelId = "CHANNEL_01";
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel channel = new NotificationChannel(channelId, "Audiora", NotificationManager.IMPORTANCE_HIGH);
                    if (notificationData.urgent.equals("yes")) {
                        channel.enableVibration(true);
                    } else {
                        channel.enableVibration(false);
                        channel.setSound(null, null);
                    }

                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }

                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AlarmReceiver.this.context, channelId);

                Intent notification_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationData.url));
                // Tapping opens the URL in whatever app handles ACTION_VIEW for it.
                PendingIntent notification_pendingIntent = PendingIntent.getActivity(AlarmReceiver.this.context, 0, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                int notification_custom_layout = R.layout.notification_custom;
                try {
                    // The dark layout is chosen only when the system night mode is on; any failure
                    // keeps the light one.
                    int currentNightMode = AlarmReceiver.this.context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                        notification_custom_layout = R.layout.notification_custom_dark;
                    }
                } catch (Exception ignored) {}

                RemoteViews custom_notification_remote_views = new RemoteViews(AlarmReceiver.this.context.getPackageName(), notification_custom_layout);
                custom_notification_remote_views.setBitmap(R.id.image, "setImageBitmap",  notificationData.thumbnail);
                custom_notification_remote_views.setTextViewText(R.id.text, notificationData.title);

                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                NotificationCompat.Style notificationStyle = new NotificationCompat.DecoratedCustomViewStyle();
                notificationBuilder.setStyle(notificationStyle);
                notificationBuilder.setContent(custom_notification_remote_views);
                notificationBuilder.setCustomContentView(custom_notification_remote_views);
                notificationBuilder.setContentIntent(notification_pendingIntent);

                if (notificationData.urgent.equals("yes")) {

                    Uri alarmSound = Settings.System.DEFAULT_NOTIFICATION_URI;
                    notificationBuilder.setSound(alarmSound);
                    // The pattern waits 0 ms, vibrates 250, pauses 250 and vibrates 250. This
                    // sound and vibration apply below API 26; from API 26 the channel's settings
                    // apply.
                    notificationBuilder.setVibrate(new long[] { 0, 250, 250, 250 });

                } else {
                    notificationBuilder.setSound(null);
                }

                if (notificationManager != null) {
                    // With a fixed id of 0, each new notification replaces the one posted before
                    // it.
                    notificationManager.notify(0, notificationBuilder.build());
                }

            }

            pendingResult.finish();

        }

        /**
         * Returns the body with every line ending in "\n". It returns null for any status other
         * than 200 or 201, for example a 404, and on any exception; doInBackground then shows
         * nothing.
         */
        public final String fetchUrl(String url) {

            String response = null;
            HttpURLConnection connection = null;

            try {

                URL requestUrl = new URL(url);
                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(10000);
                // Waits at most 10 seconds to connect and 20 seconds for each read.
                connection.setReadTimeout(20000);
                connection.connect();

                int httpRes = connection.getResponseCode();
                if (httpRes == HttpURLConnection.HTTP_OK || httpRes == HttpURLConnection.HTTP_CREATED) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    reader.close();
                    response = sb.toString();

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return response;

        }

    }

}

package app.browser.ui;

import android.media.session.PlaybackState;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.soundy.browser.AccessService;
import app.soundy.browser.GlobalClass;

import java.util.TimerTask;

/**
 * Timer task that posts to the WebView's thread and asks the page for its video state (1 playing,
 * 0 paused, -1 none or failure). It updates the media session and notification only when that
 * state changes.
 */
public class MediaStatePoller extends TimerTask {

  public final AccessService service;

  public MediaStatePoller(AccessService service) {
    this.service = service;
  }

  @Override
  public void run() {
    WebView webView = service.globalData.webView;
    // This read only picks the view to post to. The runnable reads the field again because it may
    // be cleared before the post runs.
    if (webView != null) {
      webView.post(
          new Runnable() {
            @Override
            public void run() {
              final WebView webView = service.globalData.webView;
              // The script returns -1 unless some video has currentTime above 0, so an unstarted
              // video counts as none. With several playing, soundy_lastPlayedVideo ends on the
              // last one in document order.
              if (webView != null) {
                // This script detects if there is a playing video in the currently
                // open page and returns a value indicating the video's existence and state.
                webView.evaluateJavascript(
                    "(function() {"
                        + "var videoTags = document.getElementsByTagName('video');"
                        + "var videoPlaying = 0;"
                        + "var videoExists = false;"
                        + "for (var i = 0; i < videoTags.length; i++) {"
                        + "if (!videoTags[i].paused) {"
                        + "window.soundy_lastPlayedVideo = videoTags[i];"
                        + "videoPlaying = 1;"
                        + "}"
                        + "if (videoTags[i].currentTime > 0) {"
                        + "videoExists = true;"
                        + "}"
                        + "}"
                        + // no video exists
                        "if(!videoExists) {"
                        + "return -1;"
                        + "}"
                        + // 1 if a video is playing, 0 if it is paused
                        "return videoPlaying;"
                        + "})();",
                    new ValueCallback<String>() {
                      @Override
                      public void onReceiveValue(String value) {
                        // Store the response from the WebView's run script
                        // in "value" because the script's return type is a
                        // String. The value for the response is either 1, 0,
                        // -1 or null (which indicates failure).
                        int newVideoState;
                        boolean isNumeric = false;
                        // The result arrives as JSON text, so an undefined result is the string
                        // "null". Null, "null", empty and non-integer text all become -1.
                        if (value != null && !value.equals("null") && !TextUtils.isEmpty(value)) {
                          try {
                            // Try to parse the string for an integer.
                            Integer.parseInt(value);
                            // If we're still alive here, an integer was found.
                            isNumeric = true;
                          } catch (NumberFormatException e) {
                            // Failure. We did not find an integer.
                            isNumeric = false;
                          }
                        }
                        if (isNumeric) {
                          // Any other integer is stored in mediaState but matches none of the
                          // branches below.
                          newVideoState = Integer.parseInt(value);
                        } else {
                          // The script wasn't executed successfully. Set our new video state
                          // to -1 to indicate our failure.
                          newVideoState = -1;
                        }
                        // If we reach this, then we've determined whether there
                        // is a playing video in the currently open page.
                        GlobalClass gd = service.globalData;
                        // mediaState is replaced before the checks, so it is recorded even when an
                        // early return skips the update.
                        int prevVideoState = gd.mediaState;
                        gd.mediaState = newVideoState;
                        // If the old state is equal to the new state, then we'll skip the
                        // action below because of it existing already.
                        if (newVideoState == 1) {
                          // A repeated state returns here, so the session and notification change
                          // once per transition, not once per tick.
                          if (prevVideoState == 1) {
                            return;
                          }
                          // If there is a playing video, then we'll set the playback to playing.
                          if (service.mediaSession != null) {
                            // Set the playback state on our PlaybackState builder. We set it
                            // to playing here because we know that a video is playing.
                            service.playbackStateBuilder.setState(
                                PlaybackState.STATE_PLAYING, 0, 0f);
                            // Update the mediaSession's playback state with the new state.
                            service.mediaSession.setPlaybackState(
                                service.playbackStateBuilder.build());
                          }
                          // Set even when mediaSession is null.
                          service.mediaControlsEnabled = true;
                          // Since the video state was changed, we'll refresh our notification
                          // to show changes related to the video state.
                          service.refreshNotification();
                        } else if (newVideoState == 0) {
                          if (prevVideoState == 0) {
                            return;
                          }
                          // If there is a paused video, then we'll set the playback to stopped.
                          if (service.mediaSession != null) {
                            service.playbackStateBuilder.setState(
                                PlaybackState.STATE_STOPPED, 0, 0f);
                            service.mediaSession.setPlaybackState(
                                service.playbackStateBuilder.build());
                          }
                          service.mediaControlsEnabled = true;
                          service.refreshNotification();
                        } else if (newVideoState == -1) {
                          if (prevVideoState == -1) {
                            return;
                          }
                          // If there is no video detected, then we'll disable the media controls.
                          if (service.mediaSession != null) {
                            service.playbackStateBuilder.setState(PlaybackState.STATE_NONE, 0, 0f);
                            service.mediaSession.setPlaybackState(
                                service.playbackStateBuilder.build());
                          }
                          service.mediaControlsEnabled = false;
                          service.refreshNotification();
                        }
                      }
                    });
              }
            }
          });
    }
  }
}

/*
 * Checks the URL typed into an add-website dialog; a valid one is saved to the activity's
 * speed-dial preferences and handed to the page in the main WebView. An invalid one shakes the
 * field and keeps the dialog open. The click listeners are set in onShow because an AlertDialog's
 * buttons exist only once it is shown. Replacing a button's listener also stops the automatic
 * dismiss, so each path calls dismiss itself where needed.
 */
package app.browser.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.Toast;

import app.soundy.browser.MainActivity;

import java.nio.charset.StandardCharsets;

public class AddWebsiteDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText urlField;

    public AddWebsiteDialogListener(MainActivity mainActivity, AlertDialog alertDialog, EditText editText) {
        activity = mainActivity;
        dialog = alertDialog;
        this.urlField = editText;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast;
                String addedUrl = urlField.getText().toString();

                if (Patterns.WEB_URL.matcher(addedUrl).matches()) {
                    if (!addedUrl.toLowerCase().startsWith("http://") && !addedUrl.toLowerCase().startsWith("https://")) {
                        addedUrl = "http://" + addedUrl;
                    }

                    // Without a WebView nothing is saved, and the dialog stays open with an error
                    // toast.
                    if (activity.mainWebView != null) {
                        SharedPreferences.Editor editor = activity.speedDialPrefs.edit();
                        // The key is the current time in milliseconds, so each add normally gets a
                        // new entry; two adds in the same millisecond share a key and the later
                        // one replaces the earlier.
                        editor.putString(String.valueOf(System.currentTimeMillis()), addedUrl);
                        // apply writes to disk in the background, so the dialog closes without
                        // waiting for the write.
                        editor.apply();

                        dialog.dismiss();

                        toast = Toast.makeText(activity, "Successfully added.",
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                        toast.show();

                        // Base64 keeps quotes or backslashes in the URL from ending the JavaScript
                        // string literal; NO_WRAP keeps line breaks out of it.
                        activity.mainWebView.loadUrl("javascript:addWebsite('"
                                + Base64.encodeToString(addedUrl.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                                + "')");
                    } else {
                        toast = Toast.makeText(activity, "An error occurred.",
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                        toast.show();
                    }
                } else {
                    // Shake the input field to signal an invalid URL
                    Animation animation = new TranslateAnimation(0, 10, 0, 0);
                    animation.setDuration(500);
                    // Seven sine cycles over 500 ms move the field back and forth between -10 and
                    // +10 pixels.
                    animation.setInterpolator(new CycleInterpolator(7));
                    urlField.startAnimation(animation);

                    toast = Toast.makeText(activity, "URL is invalid.",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                    toast.show();
                }
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default dismiss-on-click was replaced, so Cancel must dismiss explicitly.
                dialog.dismiss();
            }
        });
    }
}

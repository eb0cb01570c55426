package app.browser.ui;

import androidx.appcompat.widget.PopupMenu;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import app.soundy.browser.MainActivity;
import app.soundy.browser.R;
import app.soundy.browser.SettingsActivity;

/**
 * Shows the app menu inflated from R.menu.menu_main. The switch cases must match item ids in that
 * resource, and other ids do nothing.
 */
public class AppOverflowMenuClickListener implements View.OnClickListener {

  public final MainActivity activity;

  public AppOverflowMenuClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    PopupMenu menu = new PopupMenu(activity, v, 0, R.attr.actionOverflowMenuStyle, 0);
    // Inflate the correct menu.
    menu.getMenuInflater().inflate(R.menu.menu_main, menu.getMenu());
    // Add a listener for menu items.
    menu.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            Intent intent;
            switch (item.getItemId()) {
              // Help item clicked.
              case R.id.action_help:
                // Store the package name of the app in a variable.
                final String appPackageName = activity.getPackageName();
                // Without an app that handles market: links, startActivity throws
                // ActivityNotFoundException, which is caught below.
                try {
                  // Try to open the Play Store link in the Play Store app.
                  activity.startActivity(
                      new Intent(
                          Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                  // Else simply open the link in the default web browser.
                  activity.startActivity(
                      new Intent(
                          Intent.ACTION_VIEW,
                          Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
              // Settings item clicked.
              case R.id.action_settings:
                // Open the settings activity.
                intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
                break;
              // Share item clicked.
              case R.id.action_share:
                // Open the share popup for the app.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The https store link is shared rather than market:, so it opens on devices
                // without a store app. It is "...details?id=" followed by the package name.
                String appLink =
                    new StringBuilder("https://play.google.com/store/apps/details?id=")
                        .append(activity.getPackageName())
                        .toString();
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, appLink);
                activity.startActivity(Intent.createChooser(intent, "Share the app"));
                break;
            }
            // Every item reports the click as handled, including ids not listed.
            return true;
          }
        });
    menu.show();
  }
}

/*
 * Reads the latest version code from the "user" preferences, where MainActivity.checkAppVersion
 * stores it. It gets the installed versionCode from PackageManager and shows a two-button dialog
 * only when the stored one is higher. Update opens the store page of this package through a market
 * URI. Later just closes the dialog. check shows a dialog, so it needs an activity whose window
 * can show one.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Compares the latest version code that MainActivity.checkAppVersion stored with the app's own
 * and, when a newer one exists, offers to open this app's store page.
 */
public class VersionChecker {

    public Activity activity;

    public VersionChecker(Activity activity) {
        this.activity = activity;
    }

    public void check() {
        // 0 when nothing was stored yet, so no dialog appears until a version has been saved.
        int latest = activity.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("fbOutDoingVersion", 0);
        int current;
        try {
            current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be read, the check stops without a dialog.
            return;
        }
        // Only a strictly higher version offers the update. An equal version shows nothing.
        if (latest > current) {
            new AlertDialog.Builder(activity)
                    .setTitle("Update available")
                    .setMessage("A new version of this app is available.")
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The market scheme is handled by a store app. Without one,
                            // startActivity throws ActivityNotFoundException.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
        }
    }
}

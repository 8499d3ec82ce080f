/*
 * Runs for package broadcasts and compares the added package with the promoted one kept in the
 * preferences file. A match is logged to Firebase Analytics as a select_content event marked
 * "installed".
 */
package com.zalvono.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.AppConstants;

/**
 * Logs the install of the app that the promo dialog advertised (the package MainActivity stored
 * under "appPackageNameFromFCM").
 */
public class AppInstalledReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other broadcast action is ignored.
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            return;
        }
        // For a package broadcast the data URI has the form package:<name>, so the scheme-specific
        // part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        String promoted = context.getSharedPreferences(AppConstants.KEY_APP_PREFERENCES, Context.MODE_PRIVATE)
                .getString("appPackageNameFromFCM", null);
        // When nothing was stored, promoted is null and equals is false, so nothing is logged.
        if (packageName.equals(promoted)) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, packageName);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "installed");
            params.putString("content_type", "image");
            FirebaseAnalytics.getInstance(context).logEvent("select_content", params);
        }
    }
}

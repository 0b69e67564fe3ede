/*
 * Stand-in for com.breuhteam.apprate.AppRate (AppRate-Android, served by no registry here): a small working
 * replacement, written anew. Each app_launched call counts one launch in SharedPreferences; from the
 * LAUNCHES_UNTIL_PROMPT-th on it offers to rate the app in an AlertDialog, whose "Rate" opens the store
 * page of the package. The count starts again when the offer is shown, so "Later" (or closing it) asks
 * again after as many launches; "No, thanks" and "Rate" stop the offers for good.
 */
package com.breuhteam.apprate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {

    private static final String PREFS_NAME = "apprater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    private AppRate() {
    }

    public static void app_launched(final Context context, final String packageName) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        int launchCount = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        if (launchCount < LAUNCHES_UNTIL_PROMPT) {
            prefs.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply();
            return;
        }
        prefs.edit().putInt(KEY_LAUNCH_COUNT, 0).apply();

        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you take a moment to rate it? Thank you for your support!")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply())
                .show();
    }
}

/*
 * Shows a two-button dialog that invites the user to rate the app; accepting opens the app's store
 * listing, and either button closes the dialog.
 */
package net.talrolor.panic.button.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the user to rate the app on its store page.
 */
public class AppRater {

    /**
     * Package id appended to both store links below.
     */
    private static final String APP_PACKAGE = "com.ads.protech";

    public void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Rate Protech")
                .setMessage("If you enjoy using Protech, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate Protech", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: scheme needs an app that handles it; without one
                        // startActivity throws ActivityNotFoundException and the https listing is
                        // opened instead.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + APP_PACKAGE)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PACKAGE)));
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later only closes the dialog; nothing records the choice, so the caller
                        // decides when to ask again.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}

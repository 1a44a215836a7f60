/*
 * Decides on each launch which screen comes next. It collects the listed runtime permissions that
 * are not yet granted. Only the first time any are missing does it ask for them and wait for the
 * reply. Otherwise, or once the reply comes, it routes on the stored valid_user flag. The default
 * shared preferences are loaded into the static field before any routing reads them.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ads.protech.R;

import java.util.ArrayList;

/**
 * Launcher: asks once for the app's runtime permissions, then opens the panic button for a
 * registered user or the registration otherwise.
 */
public class SplashScreen extends AppCompatActivity {

    private static final String TAG = SplashScreen.class.getSimpleName();
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Each permission is checked on its own and only the ones not granted are requested, so a
     * device that has granted all of them never sees the dialog.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Public and static, so it stays null until some SplashScreen has run onCreate.
     */
    public static SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_splash);

        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // The permissions_asked flag makes the request a one-time prompt: after the first ask,
        // missing permissions no longer hold up routing, and the app goes on without them.
        if (missing.isEmpty() || preferences.getBoolean("permissions_asked", false)) {
            route();
        } else {
            // Stored before the request is made, so a denied or dismissed dialog is not shown
            // again on the next launch.
            preferences.edit().putBoolean("permissions_asked", true).apply();
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes whatever the user chose; grantResults is never inspected.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            route();
        }
    }

    private void route() {
        // valid_user defaults to false, so a fresh install goes to Registration.
        boolean validUser = preferences.getBoolean("valid_user", false);
        Log.d(TAG, "route: valid_user=" + validUser);
        startActivity(new Intent(this, validUser ? PressButton.class : Registration.class));
        // Finishing drops the splash screen from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }
}

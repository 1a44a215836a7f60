/*
 * Runs as a sticky background service that listens for device shakes through the seismic
 * ShakeDetector and, while the "isShakeActivated" preference is on, opens the PressButton screen
 * or asks its live instance to show a timer dialog. onCreate publishes the service in a static
 * context and assigns the shared SplashScreen.preferences; each onStartCommand may go foreground
 * and then restarts detection; onDestroy stops the detector; onTaskRemoved schedules a restart.
 * The listener coordinates with PressButton through its static flags isShakeDialogRunning and
 * showTimerDialogBool, which this code only ever sets to true.
 */
package net.talrolor.panic.button;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ads.protech.R;
import com.squareup.seismic.ShakeDetector;

import java.util.List;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.button.utility.Constants;

public class ShakeService extends Service {



    private ShakeDetector shakeDetector;
    private SensorManager sensorManager;
    private static final int NOTIFICATION_ID = -1;
    /**
     * Assigned in onCreate and read by the shake listener for the foreground check.
     */
    public static Context context;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Assigned before any start so runsInForeground and the listener can read the static
        // preferences.
        SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(this);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.v("onStartCommand", "onStartCommand");

        // API 23 to 25 only listen; every other level takes the else path, where runsInForeground
        // returns false below 26, so for example API 22 also only listens.
        if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT >= 23) {

            detectShake();

        } else {

            if (runsInForeground())
            {
                // On API 26 and above a service started with getForegroundService must call
                // startForeground soon, and onTaskRemoved uses the same runsInForeground test to
                // pick that start.
                showForegroundNotification();
            }

            detectShake();

        }


        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then may get a null intent, which this method does not read.
        return START_STICKY;
    }


    /** From API 26 the service runs in the foreground, and only while shake activation is on. */
    private static boolean runsInForeground() {
        return Build.VERSION.SDK_INT >= 26 && SplashScreen.preferences.getBoolean("isShakeActivated", false);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showForegroundNotification() {

        // Creating a channel that already exists keeps the settings the user has, so repeating
        // this on each start does not reset them.
        String NOTIFICATION_CHANNEL_ID = "net.talrolor.panic.button";

        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "My Background Service",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle("Protech is running..")
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Ongoing notification ID 2 keeps the service in the foreground until it stops.
        startForeground(2, notification);

    }


    /**
     * Called on every start: the detector of an earlier start is stopped first, so only one
     * listener stays registered.
     */
    public void detectShake() {
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        // A fresh detector is built on each call and bound to the sensor manager.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        ShakeDetector.Listener listener = new ShakeDetector.Listener() {
            @Override
            public void hearShake() {
                Log.v("hearShake", "hearShake");
                // If shake activation was turned off, the first shake stops the service, and
                // onDestroy then stops the detector.
                if (SplashScreen.preferences.getBoolean("isShakeActivated", false)) {
                    // In the background the screen is launched; FLAG_ACTIVITY_NEW_TASK is needed
                    // to start an activity from a service context.
                    if (!isAppOnForeground((context))) {

                        if (!PressButton.isShakeDialogRunning) {

                            Intent startIntent = new Intent(getApplicationContext(), PressButton.class);
                            Log.v("isAppOnPressButton", "isAppOnForegroundPressButton");
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startIntent);
                            // Both flags are set so later shakes neither relaunch the screen nor
                            // open a second dialog.
                            PressButton.isShakeDialogRunning = true;
                            PressButton.showTimerDialogBool = true;
                            Log.v("isAppOnForeground", "isAppOnForeground");
                        }


                    } else {

                        // With the app in front and no pending launch, the dialog is shown on the
                        // live PressButton instance held in its static pressButtonCtx, but not
                        // when a responder is logged in.
                        if (!PressButton.showTimerDialogBool) {

                            if (!PressButton.isShakeDialogRunning) {
                                if (!SplashScreen.preferences.getBoolean("isResponderLoggedIn", false)){

                                    Log.v("isShakeDialogRunning", "isShakeDialogRunning");
                                    PressButton.isShakeDialogRunning = true;
                                    PressButton.pressButtonCtx.shakeServiceTimerDialog(PressButton.pressButtonCtx);
                                }

                            }

                        } else {
                            // A launch is already marked, so the screen is started directly as in
                            // the background case.
                            Log.v("directact", "directact");

                            if (!PressButton.isShakeDialogRunning) {

                                Intent startIntent = new Intent(getApplicationContext(), PressButton.class);

                                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(startIntent);
                                PressButton.isShakeDialogRunning = true;
                                PressButton.showTimerDialogBool = true;
                            }

                        }
                    }


                } else {
                    Log.v("HearShake", "hearShake");
                    stopSelf();
                }
            }
        };
        shakeDetector = new ShakeDetector(listener);
        // The threshold comes from Constants and applies to this detector only.
        shakeDetector.setSensitivity(Constants.SHAKE_SENSTIVITY);
        shakeDetector.start(sensorManager);

    }

    @Override
    public void onDestroy() {
        // Stopping the detector unregisters its sensor listener before the service goes away.
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        super.onDestroy();
    }



    /**
     * Counts the app as visible only when a process named exactly like the package has
     * IMPORTANCE_FOREGROUND; a null process list gives false.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }




    /**
     * When the user swipes the task away, a one-shot alarm restarts the service one second later,
     * from API 26 as a foreground service when onStartCommand will make it one (shake activated).
     * ELAPSED_REALTIME does not wake the device, so a sleeping device restarts it when it next
     * wakes.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        // Restricts the restart intent to this package as well as naming this class.
        restartService.setPackage(getPackageName());
        // getForegroundService exists only from API 26, and runsInForeground checks that level
        // first; request code 1 with FLAG_ONE_SHOT makes the alarm intent fire once.
        PendingIntent restartServicePI = runsInForeground()
                ? PendingIntent.getForegroundService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT)
                : PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        //Restart the service once it has been killed


        AlarmManager alarmService = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        // From API 19 set is inexact, so the system may deliver the restart somewhat later than
        // one second.
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000, restartServicePI);
    }


}

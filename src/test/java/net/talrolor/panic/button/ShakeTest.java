/*
 * Robolectric tests of the shake-to-panic path. ShakeService listens on a shadow accelerometer,
 * and a hard shake either brings PressButton forward with its countdown dialog or, with shake
 * activation off, makes the service stop itself. setUp registers the device on the stub server,
 * gives it a GPS fix, marks it a valid user with shake on, resets PressButton's static flags and
 * adds the sensor. Tests then build the service from intents the app started, choose what process
 * importance ActivityManager reports, and feed sensor events. countdown picks the timer dialog out
 * of the shown alert dialogs.
 */
package net.talrolor.panic.button;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.ads.protech.R;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.Registration;
import net.talrolor.panic.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    private static final String IMEI = "356938035643811";
    private StubServer server;
    private SharedPreferences prefs;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.device(IMEI);
        TestSupport.registerOnServer(IMEI, "Pro-Tech Walvis Bay", "0811111111");
        TestSupport.gps(-22.95, 14.5);
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        prefs.edit().putBoolean("valid_user", true).putBoolean("isShakeActivated", true).commit();
        PressButton.isShakeDialogRunning = false; // app statics outlive a test in this JVM
        PressButton.showTimerDialogBool = false;
        // The shadow sensor manager holds no accelerometer until one is added. The service
        // registers its listener on it, and one test counts those listeners.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) TestSupport.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    /** The service as the system runs it for a startService intent. */
    private ShakeService startService(Intent intent) {
        // Checks the intent targets ShakeService before building the service from it.
        assertEquals(ShakeService.class.getName(), intent.getComponent().getClassName());
        // Runs create and then one onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(ShakeService.class, intent).create().startCommand(0, 1).get();
    }

    /** What getRunningAppProcesses reports: this app's process in front, or behind its foreground service. */
    private void appInFront(boolean front) {
        // A single process entry with this app's name and pid. IMPORTANCE_FOREGROUND means the app
        // is in front; IMPORTANCE_FOREGROUND_SERVICE means only its service runs.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                TestSupport.app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf((ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Shakes hard (40 m/s² on alternating axes, above SHAKE_SENSTIVITY) for 0.4 s. */
    private void shake() {
        SensorManager sensors = (SensorManager) TestSupport.app().getSystemService(Context.SENSOR_SERVICE);
        long start = SystemClock.elapsedRealtimeNanos();
        // Nine events, i from 0 to 8, 50 ms apart, so they span 0.4 s. x flips between +40 and
        // -40, y holds gravity and z is half of x.
        for (int i = 0; i <= 8; i++) {
            float a = i % 2 == 0 ? 40 : -40;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{a, 9.8f, a / 2})
                    .setTimestamp(start + i * 50_000_000L).build());
        }
        // Lets the work the shake posted run.
        TestSupport.idle();
    }

    private AlertDialog countdown() {
        // The latest dialog counts as the countdown only if it is showing and contains a tv_timer
        // view.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_timer) != null);
        return dialog;
    }

    @Test
    public void pressButtonRunsTheServiceWhileBehindItAndTheServiceShowsItsNotification() {
        // Setting up the screen while it is in front starts ShakeService and then stops it.
        ActivityController<PressButton> screen = Robolectric.buildActivity(PressButton.class).setup();
        assertEquals(ShakeService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(ShakeService.class.getName(), shadowOf(TestSupport.app()).getNextStoppedService().getComponent().getClassName());
        shadowOf(TestSupport.app()).clearStartedServices();
        // Once paused, the screen starts the service again. Building it from that intent yields
        // the foreground notification checked next.
        screen.pause();
        ShakeService service = startService(shadowOf(TestSupport.app()).getNextStartedService());
        assertEquals("Protech is running..", shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.title"));

        // a logged-in responder: the screen stops it rather than start it
        prefs.edit().putBoolean("isResponderLoggedIn", true).commit();
        shadowOf(TestSupport.app()).clearStartedServices();
        Robolectric.buildActivity(PressButton.class).setup();
        // No start was recorded after the clear.
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    }

    @Test
    public void aShakeOpensTheCountdownOnTheScreenRegistrationOpenedAndAgainOnceItsPanicIsCancelled() throws Exception {
        server.reset(); // a new user: nothing on the server, fresh preferences
        prefs.edit().clear().commit();
        // Registration is filled and submitted through RegistrationTest's helpers, as a new user
        // would.
        Registration registration = RegistrationTest.ready("0811111111");
        registration.findViewById(R.id.isShakeActivated).performClick(); // ticked: Android's overlay setting opens
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(registration).getNextStartedActivity().getAction());
        RegistrationTest.submit(registration);
        ActivityController<PressButton> screen = Robolectric.buildActivity(PressButton.class,
                shadowOf(registration).getNextStartedActivity()).setup(); // FROM_REGISTRATION: no start-up countdown
        shadowOf(TestSupport.app()).clearStartedServices();
        screen.pause().stop(); // Home
        // The service started on leaving runs while the app is only behind its service, so a shake
        // starts PressButton.
        startService(shadowOf(TestSupport.app()).getNextStartedService());
        appInFront(false);
        shake();
        Intent back = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(PressButton.class.getName(), back.getComponent().getClassName());
        screen.restart().newIntent(back).resume(); // singleTask: the same screen comes back
        AlertDialog dialog = countdown();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 5 s into the countdown the timer reads 14 or 15; the pattern allows for the tick
        // boundary.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_timer)).getText().toString().matches("1[45]"));
        // 16 s more, 21 s in all, ends the countdown. The dialog closes and a panic is sent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(dialog.isShowing());
        // The panic reaches the server with at least one location point.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return server.panics(IMEI).size() == 1
                        && server.panics(IMEI).get(0).getJSONArray("points").length() > 0;
            }
        });
        // The screen's root turns red while the panic runs.
        assertEquals(TestSupport.app().getColor(R.color.red),
                ((ColorDrawable) screen.get().findViewById(R.id.root_layout).getBackground()).getColor());

        screen.get().findViewById(R.id.deactive_panic_img).performClick(); // the user cancels the panic
        String stop = TestSupport.app().getString(R.string.panic_alert_stop);
        // Waits for the stop-confirmation dialog by its message, then confirms it.
        TestSupport.waitFor(() -> stop.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // With the panic cancelled and the app in front, a new shake opens a fresh countdown
        // dialog rather than the old one.
        appInFront(true);
        shake();
        assertNotSame(dialog, countdown());
    }

    @Test
    public void aShakeFromTheBackgroundOpensPressButtonWithTheCountdown() {
        startService(new Intent(TestSupport.app(), ShakeService.class));
        appInFront(false);
        shake();
        Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(PressButton.class.getName(), intent.getComponent().getClassName());
        // The start comes from a service, not an activity, so FLAG_ACTIVITY_NEW_TASK must be set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        shake(); // still shaking: no second screen
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        Robolectric.buildActivity(PressButton.class, intent).setup();
        AlertDialog dialog = countdown();
        dialog.findViewById(R.id.tv_cancel).performClick(); // the user cancels it
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        // 21 s after the cancel, no dialog is showing, no panic is running and the static shake
        // flag is clear.
        assertFalse(dialog.isShowing() || prefs.getBoolean("IS_PANIC_RUNNING", false) || PressButton.isShakeDialogRunning);
    }

    @Test
    public void aShakeWithActivationOffStopsTheService() {
        ServiceController<ShakeService> service = Robolectric.buildService(ShakeService.class).create()
                .startCommand(0, 1).startCommand(0, 2); // started again, as each resume and pause does
        SensorManager sensors = (SensorManager) TestSupport.app().getSystemService(Context.SENSOR_SERVICE);
        // Two starts still leave a single registered listener.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // With isShakeActivated turned off, the next shake makes the service stop itself and start
        // no screen.
        prefs.edit().putBoolean("isShakeActivated", false).commit();
        shake();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        service.destroy(); // the system ends the stopped service
        // Destroying the service removes its listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aRemovedTaskAndTheAlarmReceiverRestartTheService() throws Exception {
        ShakeService service = startService(new Intent(TestSupport.app(), ShakeService.class));
        // Removing the task schedules a restart alarm one second ahead on elapsed-realtime time.
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        assertTrue(shadowOf(alarm.operation).isForegroundService()); // API 26+ bars a background start
        // Firing the alarm's PendingIntent starts ShakeService.
        alarm.operation.send();
        assertEquals(ShakeService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());

        // The alarm receiver, called directly, starts the service as well.
        new OnAlarmReceiver().onReceive(TestSupport.app(), new Intent());
        assertEquals(ShakeService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    }
}

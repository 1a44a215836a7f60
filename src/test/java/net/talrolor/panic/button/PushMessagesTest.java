/*
 * Runs the app's push-message service on hand-built data messages and checks the notification each
 * one posts and the screen a tap on it opens. setUp gives every test a stub server, a registered
 * device id and the default shared preferences. push() clears earlier notifications before it
 * delivers, so the first notification it reads back belongs to that message. The message kinds
 * come from the optional "type" key and from separators inside the message text ("==" before a
 * link, "##" and "@" around a map point). Some tests also read what the service saved to
 * preferences, or poll with TestSupport.waitFor for background work such as image loading and the
 * registration upload.
 */
package net.talrolor.panic.button;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ads.protech.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.button.activities.AdminNotification;
import net.talrolor.panic.button.activities.MapActivity;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.Registration;
import net.talrolor.panic.button.activities.ResponderNotification;
import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.talrolor.panic.button.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the service, the notification manager and the activities on the JVM, and its
 * shadows record what was posted and started, so the tests can inspect them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * Device id given to TestSupport.device and used as the key for looking up the uploaded
     * registration with server.user(IMEI).
     */
    private static final String IMEI = "356938035643809";
    private StubServer server;
    /**
     * Same store the service and the activities use, so a test sets login and mute flags here and
     * reads back the values the service wrote.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.device(IMEI);
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    /** The push service hands the app a data message; returns the notification it posted, or null. */
    private Notification push(String message, String type) {
        // A null argument leaves its key out of the data map entirely, which is how a push with
        // neither key is built.
        RemoteMessage.Builder data = new RemoteMessage.Builder("x@fcm.googleapis.com");
        if (message != null) data.addData("message", message);
        if (type != null) data.addData("type", type);
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without this, the second push in a loop would read the first push's notification at
        // index 0.
        manager.cancelAll();
        // setupService creates the service and runs onCreate; onMessageReceived is then called
        // directly, so the notification is posted before the next line reads it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(data.build());
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Null means the service posted nothing, as with a panic alert while no responder is
        // logged in.
        return all.isEmpty() ? null : all.get(0);
    }

    /** What a tap on the notification starts. */
    private static Intent tap(Notification notification) {
        // The shadow keeps the Intent the PendingIntent was made from, so the target can be
        // checked without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void followMeAndAdminMessagesOpenAdminNotification() {
        // Each pair is message text and type: one push has no type and the other has type "3", and
        // both must lead to AdminNotification showing the text unchanged.
        String[][] pushes = {{"Follow-me: Anna shares her location", null}, {"Office closed on Friday", "3"}};
        for (String[] p : pushes) {
            Notification notification = push(p[0], p[1]);
            assertEquals(p[0], shadowOf(notification).getContentText());
            Intent intent = tap(notification);
            assertEquals(AdminNotification.class.getName(), intent.getComponent().getClassName());
            // Building the screen from the tap intent checks that the intent carries the message
            // the screen displays.
            AdminNotification screen = Robolectric.buildActivity(AdminNotification.class, intent).setup().get();
            assertEquals(p[0], text(screen, R.id.admin_message));
        }
        assertNull(push(null, null)); // neither key: nothing to show, and no crash
    }

    @Test
    public void panicAlertOpensResponderNotificationOnlyForALoggedInResponder() throws Exception {
        // Points at the stub server, so Picasso really downloads the picture.
        String image = server.baseUrl() + "/files/logo.png";
        String alert = new JSONObject().put("user_name", "Anna Shikongo").put("current_latitude", "-22.95")
                .put("current_longitude", "14.5").put("contact_no", "0811234567").put("image", image).toString();
        // The flag isResponderLoggedIn is not set yet, so this type "4" alert must post nothing.
        assertNull(push(alert, "4"));

        prefs.edit().putBoolean("isResponderLoggedIn", true).commit();
        Notification notification = push(alert, "4");
        // The service copies each JSON field into preferences under the keys name, lat, lon,
        // contact and imageUrl.
        assertEquals("Anna Shikongo", prefs.getString("name", null));
        assertEquals("-22.95", prefs.getString("lat", null));
        assertEquals("14.5", prefs.getString("lon", null));
        assertEquals("0811234567", prefs.getString("contact", null));
        assertEquals(image, prefs.getString("imageUrl", null));

        Intent intent = tap(notification);
        assertEquals(ResponderNotification.class.getName(), intent.getComponent().getClassName());
        final ResponderNotification screen = Robolectric.buildActivity(ResponderNotification.class, intent).setup().get();
        assertEquals("Anna Shikongo", text(screen, R.id.responder_user_name));
        assertEquals("0811234567", text(screen, R.id.responder_user_contact));
        assertEquals("-22.95", text(screen, R.id.responder_latitude));
        assertEquals("14.5", text(screen, R.id.responder_longitude));
        // Polls until the image no longer comes from the notavailable placeholder, meaning the
        // downloaded picture replaced it; each poll advances the main looper 200 ms so Picasso's
        // batched delivery can run.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200)); // Picasso batches its results
                return shadowOf(((ImageView) screen.findViewById(R.id.responder_user_image)).getDrawable())
                        .getCreatedFromResId() != R.drawable.notavailable;
            }
        });
    }

    @Test
    public void linkMessageOpensTheLink() {
        // Text before "==" becomes the notification text and the part after it becomes the URI
        // that the tap opens with ACTION_VIEW.
        Notification notification = push("New safety tips==https://example.com/tips", null);
        assertEquals("New safety tips", shadowOf(notification).getContentText());
        Intent intent = tap(notification);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/tips"), intent.getData());
    }

    @Test
    public void alertMessageOpensTheMapAtThePushedPoint() {
        // "##" separates the text from the point and "@" separates latitude from longitude, so
        // -22.5 and 14.75 must become both the single marker and the camera target.
        Notification notification = push("Panic near you##-22.5@14.75", null);
        assertEquals("Panic near you", shadowOf(notification).getContentText());
        Intent intent = tap(notification);
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        GoogleMap map = AlertsTest.map(Robolectric.buildActivity(MapActivity.class, intent).setup().get());
        assertEquals(1, map.getMarkers().size());
        assertEquals(-22.5, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(14.75, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(-22.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14.75, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void logoutMessageInAProcessThePushStartedOpensPressButton() {
        // Clears SplashScreen's static preferences field, as in a process that the push started.
        SplashScreen.preferences = null;
        prefs.edit().putBoolean("isResponderLoggedIn", true).commit();
        Notification notification = push("You have been logged out", "5");
        // The default is true, so this passes only if the service actually stored false.
        assertFalse(prefs.getBoolean("isResponderLoggedIn", true));
        Intent intent = tap(notification);
        assertEquals(PressButton.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(PressButton.class, intent).setup();
        // Opening PressButton from the logout notification must start ShakeService.
        assertEquals(ShakeService.class.getName(),
                shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mutedAlertsPostNoSiren() {
        Notification loud = push("Office closed on Friday", "3");
        // Without muteAlerts, a type "3" alert carries the app's raw siren resource as its sound.
        assertEquals(Uri.parse("android.resource://com.ads.protech/raw/siren"), loud.sound);
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(loud.sound, manager.getNotificationChannel(loud.getChannelId()).getSound()); // what API 26+ plays
        prefs.edit().putBoolean("muteAlerts", true).commit();
        Notification muted = push("Office open on Monday", "3");
        // With muteAlerts set, neither the notification nor its channel has a sound, but the
        // DEFAULT_VIBRATE bit must stay set.
        assertNull(muted.sound);
        assertNull(manager.getNotificationChannel(muted.getChannelId()).getSound());
        assertTrue((muted.defaults & Notification.DEFAULT_VIBRATE) != 0);
    }

    @Test
    public void newTokenIsUploadedWithTheRegistration() throws Exception {
        // The Firebase app must be initialised with the google_app_id resource before
        // FirebaseInstanceId can be obtained; the token it returns is not used.
        assertEquals(TestSupport.app().getString(R.string.google_app_id),
                FirebaseApp.getInstance().getOptions().getApplicationId());
        assertNotNull(FirebaseInstanceId.getInstance());
        FirebaseInstanceId.getInstance().getToken();

        // The token arrives before the user registers, and it must still reach the server as
        // device_token when the form is saved later.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        final Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
        final Spinner companies = (Spinner) reg.findViewById(R.id.spinner);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one entry means the company list has come back from the stub server.
                return companies.getAdapter() != null && companies.getAdapter().getCount() > 1;
            }
        });
        int[] fields = {R.id.firstName, R.id.lastName, R.id.email, R.id.confirm_email, R.id.mobile, R.id.contact1};
        String[] values = {"Anna", "Shikongo", "anna@example.com", "anna@example.com", "0811234567", "0812222222"};
        for (int i = 0; i < fields.length; i++) ((EditText) reg.findViewById(fields[i])).setText(values[i]);
        TestSupport.gps(-22.95, 14.5);
        reg.findViewById(R.id.ll_location_bygps).performClick();
        // Chooses the company by name, so the test does not depend on its position in the list.
        for (int i = 0; i < companies.getAdapter().getCount(); i++) {
            if ("Pro-Tech Walvis Bay".equals(companies.getAdapter().getItem(i))) companies.setSelection(i);
        }
        // Lets the selection listener and other posted work run before the save click.
        TestSupport.idle();
        reg.findViewById(R.id.btn_save_details).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user(IMEI) != null;
            }
        });
        // The uploaded record must carry the token given to onNewToken.
        assertEquals("fcm-token-1", server.user(IMEI).getString("device_token"));
    }
}

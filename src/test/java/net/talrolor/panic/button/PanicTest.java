/*
 * Robolectric tests of the panic flow on PressButton: the checks on opening, the start-up
 * countdown, raising a panic by button, intent or notification, the 10 s report loop, SMS to the
 * contact, cancelling and resuming. setUp gives each test a fresh server, device id, GPS position
 * and preferences. register() then enrols the device and writes a registered user's preferences,
 * and it must run before the screen opens. Main-looper time moves only through advance(), while
 * server replies come on other threads. Tests therefore poll with waitFor, or call settle(),
 * before checking the server's panic records and the IS_PANIC_RUNNING preference.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;

import com.ads.protech.R;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.Registration;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static net.talrolor.panic.button.TestSupport.app;
import static net.talrolor.panic.button.TestSupport.idle;
import static net.talrolor.panic.button.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen raises, reports and cancels a panic. */
@RunWith(RobolectricTestRunner.class)
public class PanicTest {

    private static final String IMEI = "356938035643805", COMPANY = "Pro-Tech Walvis Bay";
    /**
     * COMPANY_NUMBER is where the panic call goes and CONTACT is where the SMS goes. LAT and LNG
     * must come back as "lat,lng" from the location link.
     */
    private static final String COMPANY_NUMBER = "+264645550101", CONTACT = "0812223344";
    private static final double LAT = -22.9576, LNG = 14.5053;

    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.device(IMEI);
        TestSupport.gps(LAT, LNG);
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** A registered device with the preferences Registration writes on success. */
    private void register() throws Exception {
        TestSupport.registerOnServer(IMEI, COMPANY, CONTACT);
        prefs.edit().putBoolean("valid_user", true).putString("company_number", COMPANY_NUMBER)
                .putString("company_name", COMPANY).putString("countryName", "Namibia")
                .putString("contact1", CONTACT).putString("isResponderPartner", "1").commit();
    }

    /**
     * A null action is a plain open. The other actions used are the activate and stop intents that
     * the notification sends.
     */
    private static Intent screen(String action) {
        return new Intent(app(), PressButton.class).setAction(action);
    }

    /** Opened after registration: no start-up countdown. */
    private static ActivityController<PressButton> openAfterRegistration() {
        return Robolectric.buildActivity(PressButton.class, screen(null).putExtra("FROM_REGISTRATION", true)).setup();
    }

    /**
     * Runs main-looper tasks due within the given seconds, such as the 10 s report loop and the
     * start-up countdown.
     */
    private static void advance(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets requests already on their way to the stub server land (no timer is advanced). */
    private static void settle() throws InterruptedException {
        // 50 rounds of idle plus 10 ms sleep, about half a second of real time. It lets in-flight
        // requests arrive before a test asserts that nothing more came.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** The newest dialog showing this message (a late reply to an earlier screen may show another one after it). */
    private static AlertDialog dialogSaying(final String message) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            // Scans every shown dialog and keeps overwriting found[0], so the last matching dialog
            // in the list wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * TestSupport.idle() follows the click, so work the click posts has run before the caller's
     * next check.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Presses the panic button of the screen and answers the dialog with Yes. */
    private static void pressPanicAndConfirm(PressButton screen, String question) throws Exception {
        screen.findViewById(R.id.deactive_panic_img).performClick();
        click(dialogSaying(question), AlertDialog.BUTTON_POSITIVE);
    }

    private JSONArray points() {
        // Returns an empty array before any panic exists, otherwise the first panic's points.
        // Later panics are not read.
        return server.panics(IMEI).isEmpty() ? new JSONArray() : server.panics(IMEI).get(0).optJSONArray("points");
    }

    /**
     * Messages go out as multipart SMS, so callers join the parts before comparing text.
     */
    private static ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private static String waitForSms(final String startsWith) throws Exception {
        // Polls until the last message starts with the prefix, then requires that it went to
        // CONTACT. The full joined text is returned for further parsing.
        waitFor(() -> lastSms() != null && String.join("", lastSms().getParts()).startsWith(startsWith));
        assertEquals(CONTACT, lastSms().getDestinationAddress());
        return String.join("", lastSms().getParts());
    }

    private static void assertCalled(Activity screen) {
        // Expects ACTION_CALL, a direct call rather than a dial screen, to the company number, and
        // takes that intent off the queue.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + COMPANY_NUMBER, call.getDataString());
    }

    private static int background(Activity screen) {
        // The root layout's colour: red while a panic runs and black after it is cancelled.
        return ((ColorDrawable) screen.findViewById(R.id.root_layout).getBackground()).getColor();
    }

    @Test
    public void openingChecksTheDevice() throws Exception {
        // register() is not called, so the server does not know the device. Answering the
        // user-not-found dialog opens Registration and finishes the screen.
        PressButton screen = openAfterRegistration().get();
        click(dialogSaying(app().getString(R.string.user_not_found)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Registration.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // With no active network, opening shows the connection dialog, and OK finishes the screen.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen = openAfterRegistration().get();
        click(dialogSaying("Please Check your internet connection!"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startUpCountdownCancelsOrRaisesThePanic() throws Exception {
        register();
        // Without FROM_REGISTRATION, a countdown dialog appears. Cancelling it and then advancing
        // 25 s leaves no call and no panic on the server.
        PressButton screen = Robolectric.buildActivity(PressButton.class, screen(null)).setup().get();
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(countdown.isShowing());
        countdown.findViewById(R.id.tv_cancel).performClick();
        advance(25);
        assertFalse(countdown.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(server.panics(IMEI).isEmpty());

        // A second open left alone for 21 s raises the panic by itself: the company is called and
        // the first point is sent.
        screen = Robolectric.buildActivity(PressButton.class, screen(null)).setup().get();
        advance(21);
        assertCalled(screen);
        waitFor(() -> points().length() == 1);
    }

    @Test
    public void panicButtonCallsTextsAndReportsEveryTenSeconds() throws Exception {
        register();
        // A responder registered near the user for the same company, together with
        // notify_responder, must receive exactly one alert for this panic.
        prefs.edit().putBoolean("notify_responder", true).commit(); // as Registration's check box leaves it
        MultipartUtility responder = new MultipartUtility(Constants.RESPONDER_REGISTRATION_URL, "UTF-8");
        responder.addFormField("token", new AESBase64Wrapper().encryptAndEncode(new JSONObject()
                .put("id_number", "85010100123").put("password", "5f933566e6a228758725650790720349")
                .put("company_name", COMPANY).put("latitude", "-22.95").put("longitude", "14.51").toString()));
        responder.finish();
        PressButton screen = openAfterRegistration().get();

        // The press calls the company, turns the screen red and marks the panic running. It sends
        // one point at once and one per 10 s, so there are 3 points after 20 s.
        pressPanicAndConfirm(screen, "Do you really want to send alert?");
        assertCalled(screen);
        assertEquals(app().getColor(R.color.red), background(screen));
        assertTrue(prefs.getBoolean("IS_PANIC_RUNNING", false));
        waitFor(() -> points().length() == 1);
        advance(10);
        waitFor(() -> points().length() == 2);
        advance(10);
        waitFor(() -> points().length() == 3);
        assertEquals(LAT, points().getJSONObject(2).getDouble("lat"), 1e-9);

        // The SMS is the security text, a newline and a space, then the location link as its last
        // word. Opening that link must return "lat,lng".
        String text = waitForSms(app().getString(R.string.security_message_part1) + "\n ");
        String link = text.substring(text.lastIndexOf(' ') + 1);
        try (InputStream in = new URL(link).openStream()) {
            assertEquals(LAT + "," + LNG, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        waitFor(() -> server.responderAlerts().size() == 1);
        assertEquals(IMEI, server.responderAlerts().get(0).getString("imei"));
    }

    @Test
    public void cancelClosesThePanicStopsTheLoopAndTextsTheContacts() throws Exception {
        register();
        PressButton screen = openAfterRegistration().get();
        pressPanicAndConfirm(screen, "Do you really want to send alert?");
        waitFor(() -> points().length() == 1);
        waitForSms(app().getString(R.string.security_message_part1));

        // Pressing again asks the stop question. Yes clears IS_PANIC_RUNNING, closes the panic on
        // the server, texts the cancel message and turns the screen black. After 30 s more there
        // is still 1 panic with 1 point, so the loop stopped.
        pressPanicAndConfirm(screen, app().getString(R.string.panic_alert_stop));
        assertFalse(prefs.getBoolean("IS_PANIC_RUNNING", true));
        waitFor(() -> server.panics(IMEI).get(0).getBoolean("closed"));
        waitForSms(app().getString(R.string.alert_cancel));
        waitFor(() -> background(screen) == app().getColor(R.color.black));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.active_panic_img).getVisibility());
        advance(30);
        settle();
        assertEquals(1, server.panics(IMEI).size());
        assertEquals(1, points().length());
    }

    @Test
    public void aPanicCancelledAfterLeavingAndComingBackStops() throws Exception {
        register();
        ActivityController<PressButton> controller = openAfterRegistration();
        pressPanicAndConfirm(controller.get(), "Do you really want to send alert?");
        waitFor(() -> points().length() == 1);
        // The same activity instance goes through Home and back; the cancel must still stop its
        // loop.
        controller.pause().stop().restart().start().resume(); // Home, and back
        pressPanicAndConfirm(controller.get(), app().getString(R.string.panic_alert_stop));
        waitFor(() -> server.panics(IMEI).get(0).getBoolean("closed"));
        advance(30);
        settle();
        assertEquals(1, server.panics(IMEI).size());
        assertEquals(1, points().length());
        assertFalse(prefs.getBoolean("IS_PANIC_RUNNING", true));
    }

    @Test
    public void aPressWhoseUserCheckTimesOutLeavesTheButtonUsable() throws Exception {
        register();
        PressButton screen = openAfterRegistration().get();
        settle(); // the check made on opening
        // While the user check is pending, a wait dialog shows. Thread.sleep waits real time
        // because the request's timeouts are not on the looper clock. Once the check fails, the
        // dialog closes, the delay is removed, and the next press must work normally.
        server.delay("get_user_details.php", 6000); // longer than Volley's two tries (2.5 s, then 5 s)
        screen.findViewById(R.id.deactive_panic_img).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        Thread.sleep(6000);
        waitFor(() -> !wait.isShowing());
        server.delay("get_user_details.php", 0);
        pressPanicAndConfirm(screen, "Do you really want to send alert?");
        assertCalled(screen);
    }

    @Test
    public void contactsAreTextedWhenTheLocationLinkCannotBeHad() throws Exception {
        register();
        String link = Constants.PPP_URL;
        // PPP_URL is a mutable static. It is pointed at a missing page and restored in finally, so
        // later tests get the original. The SMS must then carry the fallback maps link with zero
        // coordinates.
        Constants.PPP_URL = Constants.APP_BASE_URL + "gone.php"; // the server answers 404
        try {
            pressPanicAndConfirm(openAfterRegistration().get(), "Do you really want to send alert?");
            waitForSms(app().getString(R.string.security_message_part1) + "\n https://www.google.co.in/maps/place/0.0000,0.0000");
        } finally {
            Constants.PPP_URL = link;
        }
    }

    @Test
    public void notificationIntentsStartAndStopThePanic() throws Exception {
        register();
        ActivityController<PressButton> controller = openAfterRegistration();
        // Delivering the activate action to a screen that is already open raises the panic. The
        // stop action then ends it like a cancel: 1 panic, 1 point.
        controller.newIntent(screen("com.panic.action.activate"));
        idle();
        waitFor(() -> points().length() == 1);
        assertTrue(prefs.getBoolean("IS_PANIC_RUNNING", false));
        waitForSms(app().getString(R.string.security_message_part1));
        controller.newIntent(screen("com.truiton.foregroundservice.action.stopforeground"));
        idle();
        assertFalse(prefs.getBoolean("IS_PANIC_RUNNING", true));
        waitFor(() -> server.panics(IMEI).get(0).getBoolean("closed"));
        waitForSms(app().getString(R.string.alert_cancel));
        advance(30);
        settle();
        assertEquals(1, server.panics(IMEI).size());
        assertEquals(1, points().length());

        // the intent creates the screen (mHandler is not made yet)
        PressButton cold = Robolectric.buildActivity(PressButton.class, screen("com.panic.action.activate")).setup().get();
        // A screen created by the activate intent itself also calls the company and turns red.
        assertCalled(cold);
        assertEquals(app().getColor(R.color.red), background(cold));
    }

    @Test
    public void theNotificationPostedOnLeavingRaisesThePanic() throws Exception {
        register();
        ActivityController<PressButton> controller = openAfterRegistration();
        // Going Home posts notification 0 with a "Panic" action. Sending its PendingIntent starts
        // the screen, and that intent is handed back to the same activity as a new intent.
        controller.pause().stop(); // Home
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("Panic", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        controller.restart().newIntent(shadowOf(app()).getNextStartedActivity()).resume();
        idle();
        assertCalled(controller.get());
        assertEquals(app().getColor(R.color.red), background(controller.get()));
        waitFor(() -> points().length() == 1);
    }

    @Test
    public void aRunningPanicResumesWithoutASecondCall() throws Exception {
        register();
        ActivityController<PressButton> first = openAfterRegistration();
        pressPanicAndConfirm(first.get(), "Do you really want to send alert?");
        assertCalled(first.get());
        waitFor(() -> points().length() == 1);
        // The first screen is destroyed while the panic runs. A new screen opened afterwards must
        // continue the same panic, adding points to it without a second call.
        first.pause().stop().destroy();

        PressButton again = openAfterRegistration().get();
        advance(10); // the new screen has no fix yet when it resumes; the loop's next pass sends
        waitFor(() -> points().length() == 2);
        advance(10);
        waitFor(() -> points().length() == 3);
        assertEquals(1, server.panics(IMEI).size());
        assertEquals(app().getColor(R.color.red), background(again));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void smsReceiversTellTheRadiosResult() throws Exception {
        register();
        PressButton screen = openAfterRegistration().get();
        pressPanicAndConfirm(screen, "Do you really want to send alert?");
        waitForSms(app().getString(R.string.security_message_part1));
        // The first part's sent and delivery intents are fired with each result code as the radio
        // would. Each code must produce its own toast: OK or no service for sent, OK or cancelled
        // for delivered.
        PendingIntent sent = lastSms().getSentIntents().get(0), delivered = lastSms().getDeliveryIntents().get(0);

        for (Object[] c : new Object[][]{{sent, Activity.RESULT_OK, "SMS sent"},
                {sent, SmsManager.RESULT_ERROR_NO_SERVICE, "SMS not sent: no service"},
                {delivered, Activity.RESULT_OK, "SMS delivered"}, {delivered, Activity.RESULT_CANCELED, "SMS not delivered"}}) {
            ((PendingIntent) c[0]).send(app(), (Integer) c[1], null); // as the radio reports the part
            idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }
}

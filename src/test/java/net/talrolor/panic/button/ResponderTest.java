/*
 * Robolectric tests of the responder flow. A device set up as a registered user reaches the main
 * screen through the splash screen, then opens the responder login or registration form from the
 * settings popup. These screens talk to a local stub server, and the assertions read its stored
 * records back. The helpers run in a fixed order: mainScreen prepares preferences, device, GPS and
 * the server record before launching; loginScreen and form build each next screen from the intent
 * the previous one started; submitted waits for the reply. The field main holds the current
 * main-screen controller, so the next mainScreen call can tear it down and tests can rebuild it
 * from a later intent.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ads.protech.R;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.ResponderLoginActivity;
import net.talrolor.panic.button.activities.ResponderRegistration;
import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static net.talrolor.panic.button.TestSupport.app;
import static net.talrolor.panic.button.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResponderTest {
    /**
     * PARTNER is the company that mainScreen marks with isResponderPartner "1". GUARD and USER are
     * the IMEIs of two devices registered with it.
     */
    private static final String PARTNER = "Pro-Tech Walvis Bay", GUARD = "356938035640001", USER = "356938035640002";
    /**
     * ID is the responder's ID number. SECRET_MD5 is the password value the server stores and the
     * form is expected to send: a login typed as "secret1" matches it and "secret2" does not.
     */
    private static final String ID = "85010100123", SECRET_MD5 = "e5e86212b9af265ceaa0d65f329d0f32";
    /**
     * Holds what the app sent. Tests read responders, users and alerts back from it.
     */
    private StubServer server;
    /**
     * Controller of the latest main screen. It is kept so mainScreen can shut the previous one
     * down and a test can rebuild it from a later intent.
     */
    private ActivityController<PressButton> main;

    @Before
    public void setUp() {
        // A stub server for each test. Its records are what the assertions check, and
        // server.responder returns null for an ID never sent.
        server = TestSupport.server();
    }

    /** A fresh device whose user registered with this company (prefs as Registration leaves them): its main screen. */
    private PressButton mainScreen(String imei, String company, double lat, double lng) throws Exception {
        // Only one main screen lives at a time. The previous one is paused, stopped and destroyed
        // before the preferences it may read are cleared.
        if (main != null) main.pause().stop().destroy();
        // Wipes every preference and writes the set a finished registration leaves.
        // isResponderPartner is "1" only when company equals PARTNER, so any other company gets
        // "0". Both spellings of the notify flag are written.
        prefs().edit().clear()
                .putBoolean("valid_user", true).putString("company_name", company).putString("countryName", "Namibia")
                .putString("isResponderPartner", company.equals(PARTNER) ? "1" : "0").putBoolean("notifyResponder", true)
                .putBoolean("notify_responder", true)
                .commit();
        // Device identity, location fix and server user record are set before the splash is built,
        // so its setup sees this device.
        TestSupport.device(imei);
        TestSupport.gps(lat, lng);
        TestSupport.registerOnServer(imei, company);
        // Starts from the launcher intent, as a tap on the app icon would.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // The splash screen's next started intent is the one the main screen is built from, so any
        // extras it carries reach PressButton.
        main = Robolectric.buildActivity(PressButton.class, shadowOf(splash).getNextStartedActivity()).setup();
        return main.get();
    }

    /** Settings button, then "Register/Login As Responder": the login screen. */
    private ResponderLoginActivity loginScreen(PressButton pressButton) {
        // The settings button opens a popup; its register/login item is then selected by id
        // through the latest popup menu.
        pressButton.findViewById(R.id.settingsBtn).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.register_login_responder, 0);
        Intent intent = shadowOf(pressButton).getNextStartedActivity();
        // Fails early if the menu item started any screen other than the login activity.
        assertEquals(ResponderLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ResponderLoginActivity.class, intent).setup().get();
    }

    /**
     * The app's default shared preferences, the same store the screens read and the tests assert
     * on.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Sets a field's text by view id. The view must be an EditText, or the cast throws
     * ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The login screen's register button (null: none) opens the form; ready once the partners fill its spinner. */
    private ResponderRegistration form(ResponderLoginActivity login) throws Exception {
        // With a login screen, the form is built from the intent its register button started. With
        // null, it is built from a null intent, as in tests that open it directly.
        Intent intent = null;
        if (login != null) {
            login.findViewById(R.id.responder_register_btn).performClick();
            intent = shadowOf(login).getNextStartedActivity();
        }
        ResponderRegistration form = Robolectric.buildActivity(ResponderRegistration.class, intent).setup().get();
        // The company spinner holding two entries marks that the company list reply has arrived
        // and been applied. Assertions on the form depend on that.
        waitFor(() -> ((Spinner) form.findViewById(R.id.res_company_spinner)).getCount() == 2);
        return form;
    }

    /**
     * Fills only ID, password and confirmation. Every other field keeps what the form or the test
     * put there.
     */
    private void fill(ResponderRegistration form, String id, String password, String confirm) {
        type(form, R.id.res_id_number, id);
        type(form, R.id.res_password, password);
        type(form, R.id.res_confirm_password, confirm);
    }

    /** After the submit: waits for the reply; what the app opened next (null if nothing). */
    private Intent submitted(final ResponderRegistration form) throws Exception {
        // The progress bar is shown on submit and hidden once the reply is handled, so GONE marks
        // the end of the request. The next started intent is null when the app stayed on the form.
        waitFor(() -> form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return shadowOf(form).getNextStartedActivity();
    }

    /** A responder registered earlier (from another phone) logs in on the guard's phone. */
    private ResponderLoginActivity logIn(String password) throws Exception {
        // Registers the responder on the server with a multipart upload, as another phone would.
        // The encrypted token carries ID, SECRET_MD5, PARTNER and an IMEI different from GUARD.
        MultipartUtility upload = new MultipartUtility(Constants.RESPONDER_REGISTRATION_URL, "UTF-8");
        upload.addFormField("token", new AESBase64Wrapper().encryptAndEncode(new JSONObject().put("id_number", ID)
                .put("password", SECRET_MD5).put("company_name", PARTNER).put("imei", "356938035649999").toString()));
        upload.finish();
        // The guard's phone then opens the login screen. A successful login from it moves the
        // responder's imei to GUARD, as the first test checks.
        ResponderLoginActivity login = loginScreen(mainScreen(GUARD, PARTNER, -22.957, 14.505));
        type(login, R.id.responder_login_id_number, ID);
        type(login, R.id.responder_login_password, password);
        // The click returns before the reply, so callers wait for a toast or a started screen.
        login.findViewById(R.id.responder_login_btn).performClick();
        return login;
    }

    @Test
    public void responderLogsInAndTheMainScreenSkipsTheCountdown() throws Exception {
        ResponderLoginActivity login = logIn("secret1");
        // The login reply is asynchronous. peek waits without consuming the intent that the next
        // line reads.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PressButton.class.getName(), next.getComponent().getClassName());
        // The extra is read back with a false default, so only an intent that sets it passes.
        assertTrue(next.getBooleanExtra("FROM_RESPONDER", false));
        assertTrue(prefs().getBoolean("isResponderLoggedIn", false));
        // The server record now carries the guard's IMEI instead of the one uploaded in logIn.
        assertEquals(GUARD, server.responder(ID).getString("imei"));

        // The old main screen is torn down and earlier service starts cleared, so the next checks
        // see only what the rebuilt screen does with the login's intent.
        main.pause().stop().destroy();
        shadowOf(app()).clearStartedServices();
        main = Robolectric.buildActivity(PressButton.class, next).setup();
        // For a logged-in responder the screen starts no ShakeService and stops it instead.
        assertNull(shadowOf(app()).peekNextStartedService());
        assertEquals(ShakeService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // 21 s is longer than the start-up countdown, so IS_PANIC_RUNNING staying false shows none
        // ran.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(prefs().getBoolean("IS_PANIC_RUNNING", false));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        ResponderLoginActivity login = logIn("secret2");
        // The toast carries the server's refusal text. Afterwards no screen opened and the login
        // flag stays unset.
        waitFor(() -> "Invalid ID number or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs().getBoolean("isResponderLoggedIn", false));
    }

    @Test
    public void responderRegistersThroughTheForm() throws Exception {
        PressButton pressButton = mainScreen(GUARD, PARTNER, -22.957, 14.505);
        // A new FCM token is handed to the messaging service before the form opens. The sent
        // record must carry it as token.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-2");
        ResponderRegistration form = form(loginScreen(pressButton));
        // For a user of PARTNER the company layout is hidden. For another company it is shown (see
        // eachRuleOfTheFormStopsTheSubmit).
        assertEquals(View.GONE, form.findViewById(R.id.company_layout).getVisibility());
        fill(form, ID, "secret1", "secret1");
        type(form, R.id.tv_nick_name, "Tom");
        type(form, R.id.res_cpf_member, "CPF-7");
        form.findViewById(R.id.yes_psira_certified).performClick();
        type(form, R.id.res_psira_number, "PS-42");
        form.findViewById(R.id.yes_responder_firearm).performClick();
        ((Spinner) form.findViewById(R.id.res_transport)).setSelection(1);
        type(form, R.id.res_relevant_info, "First aid");
        form.findViewById(R.id.res_submit_btn).performClick();
        // Visible right after the click: the request is in flight.
        assertEquals(View.VISIBLE, form.findViewById(R.id.progressBar).getVisibility());
        Intent next = submitted(form);
        assertEquals(PressButton.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_RESPONDER", false));
        assertTrue(prefs().getBoolean("isResponderLoggedIn", false));
        JSONObject sent = server.responder(ID);
        // Fields not typed here come from the registered user and the device, not from the form's
        // text fields. The password goes out as SECRET_MD5 rather than as typed, and image_url is
        // empty because this user has no photo.
        String[][] expected = {{"company_name", PARTNER}, {"contact", "0811234567"}, {"password", SECRET_MD5},
                {"first_name", "Anna"}, {"last_name", "Shikongo"}, {"email", "anna@example.com"}, {"image_url", ""},
                {"latitude", "-22.957"}, {"longitude", "14.505"}, {"imei", GUARD}, {"id_number", ID},
                {"security_employer", "Protech"}, {"cpf_member", "CPF-7"}, {"psira_certified", "1"},
                {"psira_number", "PS-42"}, {"carry_firearm", "1"}, {"transport", "Motorbike"},
                {"relevant_info", "First aid"}, {"nick_name", "Tom"}, {"token", "fcm-token-2"}};
        // The key doubles as the assertion message, so a failure names the field.
        for (String[] kv : expected) assertEquals(kv[0], kv[1], sent.getString(kv[0]));

        // the same ID again: the server refuses it and the form shows why
        ResponderRegistration again = form(loginScreen(main.get()));
        fill(again, ID, "secret1", "secret1");
        again.findViewById(R.id.res_submit_btn).performClick();
        // Null means the app stayed on the form after the refusal.
        assertNull(submitted(again));
        assertEquals("ID number already registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachRuleOfTheFormStopsTheSubmit() throws Exception {
        // With a company other than PARTNER, the employer field is shown and prefilled with
        // PARTNER.
        mainScreen(GUARD, "Namib Guard Services", -22.957, 14.505);
        ResponderRegistration form = form(null);
        assertEquals(View.VISIBLE, form.findViewById(R.id.company_layout).getVisibility());
        assertEquals(PARTNER, TestSupport.text(form, R.id.res_security_employer));
        // Each row holds employer, ID, password, confirmation, the field that should show the
        // error, and its message. Each row breaks one rule with the earlier ones met. A ten-digit
        // ID fails the ID-number rule, and the four-letter "abcd" falls short of the
        // five-character minimum.
        Object[][] cases = {
                {"", ID, "secret1", "secret1", R.id.res_security_employer, "Security Company Employer is required"},
                {PARTNER, "", "secret1", "secret1", R.id.res_id_number, "ID number is required!"},
                {PARTNER, "8501010012", "secret1", "secret1", R.id.res_id_number, form.getString(R.string.rsa_id_msg)},
                {PARTNER, ID, "", "", R.id.res_password, "Password is required!"},
                {PARTNER, ID, "abcd", "abcd", R.id.res_password, "Password should contain at least 5 characters!"},
                {PARTNER, ID, "secret1", "", R.id.res_confirm_password, "Confirm password is required!"},
                {PARTNER, ID, "secret1", "secret2", R.id.res_confirm_password, "Passwords do not match!"}};
        for (Object[] c : cases) {
            type(form, R.id.res_security_employer, (String) c[0]);
            fill(form, (String) c[1], (String) c[2], (String) c[3]);
            form.findViewById(R.id.res_submit_btn).performClick();
            EditText field = (EditText) form.findViewById((Integer) c[4]);
            // String.valueOf turns a null error into "null", so a missing error fails with a
            // readable mismatch.
            assertEquals(c[5], String.valueOf(field.getError()));
            // The failing field takes focus and no request starts.
            assertTrue(field.hasFocus());
            assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
            // The error is cleared so the next row sees only its own.
            field.setError(null);
        }
        // No row got as far as the server.
        assertNull(server.responder(ID));
    }

    @Test
    public void withoutALocationFixTheSubmitWaitsForOne() throws Exception {
        mainScreen(GUARD, PARTNER, -22.957, 14.505);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null); // no fix when the form opens
        ResponderRegistration form = form(null);
        fill(form, ID, "secret1", "secret1");
        form.findViewById(R.id.res_submit_btn).performClick();
        // Without a fix, the submit is refused with this toast and nothing is sent.
        assertEquals("Please try again!", ShadowToast.getTextOfLatestToast());
        assertNull(server.responder(ID));
        // Once a fix exists, a second submit on the same form goes through and sends its latitude.
        TestSupport.gps(-22.957, 14.505);
        form.findViewById(R.id.res_submit_btn).performClick();
        assertTrue(submitted(form) != null);
        assertEquals("-22.957", server.responder(ID).getString("latitude"));
    }

    @Test
    public void theUsersPhotoIsDownloadedBeforeTheSubmit() throws Exception {
        mainScreen(GUARD, PARTNER, -22.957, 14.505);
        MultipartUtility upload = new MultipartUtility(Constants.REGISTRATION_URL, "UTF-8"); // the user added a photo
        // The upload is keyed by an encrypted token holding only the user's IMEI, and attaches a
        // PNG file as the photo.
        upload.addFormField("token", new AESBase64Wrapper().encryptAndEncode(new JSONObject().put("imei", GUARD).toString()));
        upload.addFilePart("file", new File("stubs/server/data/logo.png"));
        upload.finish();
        ResponderRegistration form = form(null);
        // The form is expected to save the photo in its cache as <user_id>.png, with user_id taken
        // from the server's user record.
        File photo = new File(form.getCacheDir(), server.user(GUARD).getString("user_id") + ".png");
        waitFor(() -> photo.length() > 0 && !(Boolean) ReflectionHelpers.getField(form, "isDownloadingImage")); // the download has ended
        fill(form, ID, "secret1", "secret1");
        form.findViewById(R.id.res_submit_btn).performClick();
        assertTrue(submitted(form) != null);
        // The sent image_url ends with the cached file's name.
        assertTrue(server.responder(ID).getString("image_url").endsWith("/" + photo.getName()));
    }

    @Test
    public void detailsRequestBuiltAfterTheFirstFramesFillsTheForm() throws Exception {
        mainScreen(GUARD, PARTNER, -22.957, 14.505);
        final ResponderRegistration form;
        synchronized (server) { // the stub answers nothing while its lock is held
            for (int i = 0; i < 4; i++) Robolectric.buildActivity(ResponderRegistration.class).setup(); // hold Volley's four network threads
            // This form's details request is queued behind the four held ones and built while the
            // stub is blocked.
            form = Robolectric.buildActivity(ResponderRegistration.class).setup().get();
            // 100 ms of main-looper frames pass before the lock is released.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // After release the queued request still completes and fills the spinner.
        waitFor(() -> ((Spinner) form.findViewById(R.id.res_company_spinner)).getCount() == 2);
    }

    @Test
    public void anUnreadableCompanyListLeavesTheFormOpen() throws Exception {
        mainScreen(GUARD, PARTNER, -22.957, 14.505);
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers 200 with no encrypted text
        // Writes exactly six bytes, matching the declared length, then closes the exchange.
        broken.createContext("/", ex -> { ex.sendResponseHeaders(200, 6); ex.getResponseBody().write("<html>".getBytes()); ex.close(); });
        broken.start();
        String companies = Constants.RESPONDER_GET_COMPANIES_URL;
        // The URL constant points at this server's random port. It is restored in finally, so
        // later tests reach the stub again even if this one fails.
        Constants.RESPONDER_GET_COMPANIES_URL = "http://127.0.0.1:" + broken.getAddress().getPort() + "/";
        try {
            ResponderRegistration form = Robolectric.buildActivity(ResponderRegistration.class).setup().get();
            // The test waits for the form's log line reporting a null parsed reply under its tag.
            waitFor(() -> ShadowLog.getLogsForTag("ResponderRegistration").stream().anyMatch(l -> "GETDetails:onResponse: null".equals(l.msg)));
            // An unreadable reply neither closes the form nor leaves the progress bar showing.
            assertFalse(form.isFinishing());
            assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
        } finally {
            Constants.RESPONDER_GET_COMPANIES_URL = companies;
            broken.stop(0);
        }
    }

    @Test
    public void aPanicOfTheCompanyCountsAndAlertsTheNearbyResponder() throws Exception {
        ResponderRegistration form = form(loginScreen(mainScreen(GUARD, PARTNER, -22.957, 14.505)));
        fill(form, ID, "secret1", "secret1");
        form.findViewById(R.id.res_submit_btn).performClick();
        // A form registration leaves the responder marked loggedIn on the server.
        assertTrue(submitted(form) != null && server.responder(ID).getBoolean("loggedIn"));

        // another device of the company, 2.5 km away: its main screen counts the responder ...
        PressButton user = mainScreen(USER, PARTNER, -22.94, 14.52);
        // 10 s of main-looper time lets the screen's periodic work run before the count is
        // awaited.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView count = (TextView) user.findViewById(R.id.text_distance);
        // text_distance is expected to show "1", the one responder registered above.
        waitFor(() -> "1".equals(count.getText().toString()));
        // ... and its panic alerts them
        user.findViewById(R.id.deactive_panic_img).performClick();
        // Clicking the panic image asks for confirmation. The test waits until the latest dialog
        // carries that question.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Do you really want to send alert?"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Confirming sends the alert. The stub records exactly one, naming the responder's ID and
        // the sending device.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.responderAlerts().size() == 1);
        JSONObject alert = server.responderAlerts().get(0);
        assertEquals(ID, alert.getString("id_number"));
        assertEquals(USER, alert.getString("imei"));
    }
}

/*
 * Drives the registration screen against the stub server: the company list, prefilling for a
 * device the server knows, field validation, home location by GPS fix or map tap, picking a
 * contact, cropping and uploading a photo, texting new contacts, and what is saved to preferences
 * and posted. The helpers stack: open() builds the screen and waits for five companies, fill() and
 * company() enter the form, ready() adds a GPS fix and location, and submit() saves and waits for
 * the screen to finish. The static controller screen holds the last screen opened, so
 * choosePhoto() can stop it and bring it back around the cropper. Some tests hold the server's
 * lock so that no reply comes before the screen's first frames.
 */
package net.talrolor.panic.button;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ads.protech.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import net.talrolor.panic.button.activities.ContactList;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.Registration;
import net.talrolor.panic.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static net.talrolor.panic.button.TestSupport.idle;
import static net.talrolor.panic.button.TestSupport.text;
import static net.talrolor.panic.button.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the photo tests look at them
public class RegistrationTest {

    /**
     * C1 and C2 are the contact numbers reused across tests; IMEI is the key under which the stub
     * server stores the user.
     */
    private static final String IMEI = "356938035643809", C1 = "0812220001", C2 = "0812220002";
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs before each test: a stub server handle, the device id and the preferences every
        // test reads.
        server = TestSupport.server();
        TestSupport.device(IMEI);
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    /** The phone's contacts, as its contacts provider serves them. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and order and always returns the same two rows; the caller's
         * projection must have exactly two columns, because MatrixCursor.addRow rejects a row
         * whose length differs from the column count.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns); // DISPLAY_NAME, NUMBER
            cursor.addRow(new Object[]{"Maria", "0813330001"});
            cursor.addRow(new Object[]{"Peter", "0813330002"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** The screen that open() opened last, for the photo step's trip to the cropper. */
    private static ActivityController<Registration> screen;

    /** Opens the screen and waits for the company list. */
    private static Registration open() throws Exception {
        // Keeps the controller in the static field, so choosePhoto() can stop and restart this
        // screen.
        screen = Robolectric.buildActivity(Registration.class).setup();
        Registration r = screen.get();
        // Five is the number of companies the stub server lists, so this waits for the full list.
        waitFor(() -> spinner(r).getCount() == 5);
        return r;
    }

    private static Spinner spinner(Activity a) { return a.findViewById(R.id.spinner); }

    /**
     * Idling after the click runs the work the click posted to the main looper before the caller
     * asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The showing popup whose message starts so, or null. */
    private static AlertDialog popup(String message) {
        // Only dialogs still showing count; String.valueOf turns a missing message into the text
        // "null", so startsWith never meets a null.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(message)) return (AlertDialog) d;
        }
        return null;
    }

    /** Names, email twice, mobile, contacts; notify_contact off (no texts). */
    private static void fill(Registration r, String... contacts) {
        // Contacts fill contact1 onwards in order; more than five contacts would run past this
        // array.
        int[] ids = {R.id.firstName, R.id.lastName, R.id.email, R.id.confirm_email, R.id.mobile,
                R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4, R.id.contact5};
        String[] values = {"Anna", "Shikongo", "anna@example.com", "anna@example.com", "0811234567"};
        // Runs for 5 plus the number of contacts: the first five indexes take the fixed values and
        // the rest take the contacts.
        for (int i = 0; i < values.length + contacts.length; i++) {
            ((TextView) r.findViewById(ids[i])).setText(i < values.length ? values[i] : contacts[i - values.length]);
        }
        // The click flips the checkbox; onlyNewContactsAreTextedOnSave clicks it a second time to
        // turn texting back on.
        click(r, R.id.notify_contact);
    }

    private static void company(Activity r, int position) {
        // Positions follow the server's order: 0 Pro-Tech Walvis Bay, 1 Pro-Tech Swakopmund, 2
        // Namib Guard Services.
        spinner(r).setSelection(position);
        idle();
    }

    /** GPS on with a fix, then a valid form with Namib Guard Services and the GPS location. */
    static Registration ready(String... contacts) throws Exception {
        // The fix is set before the screen opens, so the GPS location click finds it.
        TestSupport.gps(-22.95, 14.5);
        Registration r = open();
        fill(r, contacts);
        company(r, 2);
        click(r, R.id.ll_location_bygps);
        return r;
    }

    static void submit(Registration r) throws Exception {
        click(r, R.id.btn_save_details);
        // Saving closes the screen only once the form is accepted and sent.
        waitFor(() -> r.isFinishing());
    }

    /** Opens the map dialog, taps the map, presses OK; returns the marker's position. */
    private static LatLng pickOnMap(Registration r) {
        click(r, R.id.ll_location_bymap);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SupportMapFragment fragment = (SupportMapFragment) r.getSupportFragmentManager().findFragmentById(R.id.map_id);
        // An ACTION_UP touch at (30, 20) on the map view counts as a tap, which must place exactly
        // one marker.
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 20, 0));
        final GoogleMap[] map = new GoogleMap[1];
        // map[0] is read right after this call, so the test relies on the callback running before
        // getMapAsync returns.
        fragment.getMapAsync(m -> map[0] = m);
        assertEquals(1, map[0].getMarkers().size());
        // OK must close the dialog, and the marker's position is the home location the save will
        // send.
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        return map[0].getMarkers().get(0).getPosition();
    }

    /** Taps the photo, picks a red 60x40 PNG in the cropper while the screen is stopped, and waits for the thumbnail. */
    private static void choosePhoto(Registration r) throws Exception {
        // A plain red image, so checking the centre pixel proves which picture was shown or
        // uploaded.
        Bitmap red = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File png = new File(r.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(r, R.id.thumbnail);
        // The tap starts the cropper; this intent is kept so its result can be delivered back to
        // the screen later.
        Intent crop = shadowOf(r).getNextStartedActivity();
        screen.pause().stop(); // the cropper is in front
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper starts its own picker first; answering it with the PNG's file URI stands in
        // for the user's choice.
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Restart, then the result, then resume: the screen receives onActivityResult after
        // onStart and before onResume, as when the cropper closes.
        screen.restart();
        shadowOf(r).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        screen.resume();
        photoLoaded(r);
    }

    /** Waits for Picasso's thumbnail: its dispatcher batches results 200 ms apart on the device clock. */
    private static void photoLoaded(Activity r) throws Exception {
        // At most 200 rounds, each moving the device clock 100 ms and sleeping 10 ms of real time
        // for background decoding, until the progress bar is GONE.
        for (int i = 0; i < 200 && r.findViewById(R.id.progbar_add_image).getVisibility() != View.GONE; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        Bitmap shown = ((BitmapDrawable) ((ImageView) r.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void newDeviceGetsTheCompaniesAndTheDetailsPopup() throws Exception {
        Registration r = open();
        // A device the server does not know gets this popup asking for its details.
        waitFor(() -> popup("Please add your details and the details of your emergency contacts") != null);
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) names[i] = spinner(r).getItemAtPosition(i).toString();
        assertEquals(Arrays.asList("Pro-Tech Walvis Bay", "Pro-Tech Swakopmund", "Namib Guard Services",
                "Coastal Alarm Response", "Other"), Arrays.asList(names));
    }

    @Test
    public void knownDeviceIsPrefilledFromTheServer() throws Exception {
        String sms = TestSupport.app().getString(R.string.sms_number_swakopmund);
        // The fifth contact is the Swakopmund SMS number, as when that company was chosen.
        TestSupport.registerOnServer(IMEI, "Pro-Tech Swakopmund", C1, C2, "", "", sms);
        server.delay("get_securiry_companies.php", 4000); // the user's details come back first, even on a busy machine
        final Registration r; // a reinstalled app: new preferences, the server knows the device
        synchronized (server) { // as on a device, the first frames come before any reply
            r = Robolectric.buildActivity(Registration.class).setup().get();
            // Advances the main looper while the lock blocks every reply, so the first frames are
            // drawn before any response.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        waitFor(() -> text(r, R.id.firstName).length() > 0);
        // The details are in but the company list is not complete yet, which is the order this
        // test needs.
        assertTrue(spinner(r).getCount() < 5);
        Thread.sleep(4500); // both company lists (the opening's and the details') come back
        waitFor(() -> spinner(r).getCount() == 5);
        // The saved company is selected once the full list arrives later.
        assertEquals("Pro-Tech Swakopmund", spinner(r).getSelectedItem());
        assertEquals("+264645550202", text(r, R.id.emergency_number));
        assertEquals(sms, text(r, R.id.contact5));
        assertEquals("Shikongo", text(r, R.id.lastName));
        assertEquals("anna@example.com", text(r, R.id.confirm_email));
        assertEquals("0811234567", text(r, R.id.mobile));
        assertEquals(C2, text(r, R.id.contact2));
        assertEquals("5", ((Spinner) r.findViewById(R.id.spinnerRange)).getSelectedItem());
        // The default is true, so this shows the prefill stored false.
        assertFalse(prefs.getBoolean("notifyResponder", true));
    }

    @Test
    public void companyChoiceSetsEmergencyNumberSmsContactAndPrefs() throws Exception {
        Registration r = open();
        // Choosing a company sets its emergency number and SMS contact and writes company_name,
        // isResponderPartner and company_image.
        company(r, 1);
        assertEquals("+264645550202", text(r, R.id.emergency_number));
        assertEquals(r.getString(R.string.sms_number_swakopmund), text(r, R.id.contact5));
        assertEquals("Pro-Tech Swakopmund", prefs.getString("company_name", ""));
        assertEquals("1", prefs.getString("isResponderPartner", ""));
        assertTrue(prefs.getString("company_image", "").endsWith("/files/logo.png"));
        // This company has no SMS contact or image; the default "x" proves that company_image is
        // written as empty, not just left unset.
        company(r, 2);
        assertEquals("+264615550303", text(r, R.id.emergency_number));
        assertEquals("", text(r, R.id.contact5));
        assertEquals("0", prefs.getString("isResponderPartner", ""));
        assertEquals("", prefs.getString("company_image", "x"));
        company(r, 0);
        assertEquals(r.getString(R.string.sms_number_walvis_bay), text(r, R.id.contact5));
    }

    @Test
    public void companyListedWithoutANumberLeavesTheNumberToTheUser() throws Exception {
        Registration r = open();
        // Each entry is "name@number"; nothing after "@" gives a company with no number, and this
        // list replaces the spinner's contents, so position 1 is the second company.
        r.processList(new ArrayList<>(Arrays.asList("Pro-Tech Walvis Bay@+264645550101", "Desert Watch@")));
        company(r, 1);
        assertEquals("Desert Watch", spinner(r).getSelectedItem());
        assertEquals("", text(r, R.id.emergency_number));
    }

    @Test
    public void gpsLocationIsTakenFromAFix() throws Exception {
        // GPS is on but has no fix, so the click must show "Please try again!" and leave the label
        // white.
        shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Registration r = open();
        TextView label = r.findViewById(R.id.tv_current_location);
        click(r, R.id.ll_location_bygps);
        assertEquals("Please try again!", getTextOfLatestToast());
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        // With a fix, the label turns the header colour.
        TestSupport.gps(-22.95, 14.5);
        click(r, R.id.ll_location_bygps);
        assertEquals("Location Update !", getTextOfLatestToast());
        assertEquals(r.getResources().getColor(R.color.header_bar_registration), label.getCurrentTextColor());
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void mapTapSetsTheHomeLocation() throws Exception {
        Registration r = open();
        fill(r, C1);
        company(r, 2);
        LatLng home = pickOnMap(r);
        assertEquals(r.getResources().getColor(R.color.header_bar_registration), ((TextView) r.findViewById(R.id.tv_map_location)).getCurrentTextColor());
        submit(r);
        // The uploaded home coordinates must match the marker's position.
        assertEquals(home.latitude, Double.parseDouble(server.user(IMEI).getString("home_latitude")), 1e-9);
        assertEquals(home.longitude, Double.parseDouble(server.user(IMEI).getString("home_longitude")), 1e-9);
    }

    @Test
    public void contactPickedFromThePhoneBookFillsItsField() throws Exception {
        // Serves PhoneBook's rows under the contacts authority, so ContactList lists them.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Registration r = open();
        click(r, R.id.add_cont2);
        Intent pick = shadowOf(r).getNextStartedActivity();
        ContactList list = Robolectric.buildActivity(ContactList.class, pick).setup().get();
        ((ListView) list.findViewById(R.id.contact_list)).performItemClick(null, 1, 1);
        // Hands ContactList's result back to the screen, as when the picker closes.
        shadowOf(r).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("0813330002", text(r, R.id.contact2));
    }

    @Test
    public void croppedPhotoIsShownAndUploaded() throws Exception {
        Registration r = ready(C1);
        choosePhoto(r);
        submit(r);
        byte[] png = server.photo(IMEI);
        Bitmap uploaded = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The photo stored by the server must decode to the same red image.
        assertEquals(Color.RED, uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2));
    }

    @Test
    public void withoutStoragePermissionTheFormIsSentWithoutThePhoto() throws Exception {
        Registration r = ready(C1);
        choosePhoto(r);
        // The permission is denied after the photo is chosen and before saving, so the form is
        // still sent but without the photo.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        submit(r);
        assertEquals("Anna", server.user(IMEI).getString("user_fname"));
        assertNull(server.photo(IMEI));
    }

    @Test
    public void refusedUploadKeepsTheFormAndShowsWhy() throws Exception {
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE); // no device id to send
        Registration r = ready(C1);
        waitFor(() -> ShadowToast.showedToast("imei is required")); // the details lookup is refused too
        // The count is taken before the click, so the wait ends only on a toast shown after it.
        int toasts = ShadowToast.shownToastCount();
        click(r, R.id.btn_save_details);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("imei is required", getTextOfLatestToast());
        assertFalse(r.isFinishing());
        assertNull(shadowOf(r).getNextStartedActivity());
        // The refused save must not set check_load.
        assertFalse(prefs.getBoolean("check_load", false));
    }

    @Test
    public void validFormRegistersAndOpensPressButton() throws Exception {
        Registration r = ready(C1, C2);
        submit(r);
        JSONObject user = server.user(IMEI);
        assertEquals("Anna", user.getString("user_fname"));
        assertEquals(C2, user.getString("second_contact"));
        assertEquals("Namib Guard Services", user.getString("security_company_name"));
        assertEquals("+264615550303", user.getString("emergency_no"));
        assertEquals("-22.95", user.getString("home_latitude"));
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(PressButton.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_REGISTRATION", false));
        assertTrue(prefs.getBoolean("valid_user", false));
        assertEquals("+264615550303", prefs.getString("company_number", ""));
        assertEquals(C1, prefs.getString("contact1", ""));
        assertEquals(user.getString("user_id"), prefs.getString("user_id", ""));
    }

    @Test
    public void onlyNewContactsAreTextedOnSave() throws Exception {
        prefs.edit().putStringSet("numbers", Collections.singleton(C1)).commit(); // texted at an earlier save
        Registration r = ready(C1, C2);
        // The second click turns notify_contact back on, so saving texts the contacts.
        click(r, R.id.notify_contact);
        submit(r);
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The text may be sent off the main thread, so this polls for it.
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams text = sms.getLastSentMultipartTextMessageParams();
        // C1 is already in the stored "numbers" set, so only C2 is texted.
        assertEquals(C2, text.getDestinationAddress());
        assertEquals(r.getString(R.string.contact_mentioned_message_part1), String.join("", text.getParts()));
        // The sent and delivery PendingIntents must target SmsSentReceiver and
        // SmsDeliveredReceiver.
        assertEquals(SmsSentReceiver.class.getName(), shadowOf(text.getSentIntents().get(0)).getSavedIntent().getComponent().getClassName());
        assertEquals(SmsDeliveredReceiver.class.getName(), shadowOf(text.getDeliveryIntents().get(0)).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void checkBoxesAreSavedUnderTheirKeys() throws Exception {
        Registration r = ready(C1);
        // The sound checkbox is stored as muteAlerts.
        click(r, R.id.sound_notification);
        assertTrue(prefs.getBoolean("muteAlerts", false));
        click(r, R.id.isShakeActivated);
        assertTrue(prefs.getBoolean("isShakeActivated", false));
        // Turning on shake activation also opens the overlay-permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(r).getNextStartedActivity().getAction());
        String consent = r.getString(R.string.shareLocationConfirm);
        click(r, R.id.share_my_location);
        // Refusing the consent popup must leave share_my_location unchecked.
        popup(consent).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(((CheckBox) r.findViewById(R.id.share_my_location)).isChecked());
        click(r, R.id.share_my_location);
        popup(consent).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This checkbox is saved as notify_responder at once; shareMyLocation and notifyResponder
        // are checked only after saving.
        click(r, R.id.send_responder_notification);
        assertTrue(prefs.getBoolean("notify_responder", false));
        submit(r);
        assertTrue(prefs.getBoolean("shareMyLocation", false));
        assertTrue(prefs.getBoolean("notifyResponder", false));
        // The server stores each enabled option as "1".
        assertEquals("1", server.user(IMEI).getString("share_my_location"));
        assertEquals("1", server.user(IMEI).getString("notify_responder"));
    }

    @Test
    public void exitMenuClosesTheScreen() throws Exception {
        Registration r = open();
        shadowOf(r).clickMenuItem(R.id.exit);
        assertTrue(r.isFinishing());
    }

    @Test
    public void eachValidationRuleStopsTheSubmitWithItsMessage() throws Exception {
        TestSupport.gps(-22.95, 14.5);
        Registration r = open();
        fill(r, C1);
        company(r, 2);
        // The first save has no location yet, so the error goes on the GPS location label.
        click(r, R.id.btn_save_details);
        assertEquals("Please Select Location", String.valueOf(((TextView) r.findViewById(R.id.tv_current_location)).getError()));
        click(r, R.id.ll_location_bygps);
        // Each row is a field, a bad value and the expected error text, spelled as the app shows
        // it; every other field stays valid, so only this rule can fail.
        Object[][] rules = {{R.id.firstName, "", "First name required!"}, {R.id.lastName, "", "Surname required!"},
                {R.id.email, "", "Email required!"}, {R.id.email, "anna@", "Email not vaild!"},
                {R.id.confirm_email, "", "Confirm email!"}, {R.id.confirm_email, "anna", "Email not vaild!"},
                {R.id.confirm_email, "ann@example.com", "Confirm email not matched!"},
                {R.id.mobile, "", "Mobile number required!"}, {R.id.mobile, "000", "Please enter correct Mobile number required!"},
                {R.id.emergency_number, "", "Emergency number required!"}, {R.id.contact1, "", "Required!"},
                {R.id.contact1, "00", "Please enter correct contact number!"}, {R.id.contact3, "0000", "Please enter correct contact number!"}};
        for (Object[] rule : rules) {
            TextView field = r.findViewById((Integer) rule[0]);
            String good = field.getText().toString();
            field.setText((String) rule[1]);
            click(r, R.id.btn_save_details);
            assertEquals(rule[2], String.valueOf(field.getError()));
            // Restoring the text and clearing the error makes each rule start from a valid form.
            field.setText(good);
            field.setError(null);
        }
        assertFalse(r.isFinishing());
        // No failed save may reach the server.
        assertNull(server.user(IMEI));
    }

    @Test
    public void slowServer() throws Exception {
        TestSupport.registerOnServer(IMEI, "Other", C1, C2);
        TestSupport.gps(-22.95, 14.5);
        final Registration r;
        synchronized (server) { // the stub answers nothing while its lock is held
            Robolectric.buildActivity(Registration.class).setup(); // two earlier openings' four requests
            Robolectric.buildActivity(Registration.class).setup(); // hold Volley's four network threads
            r = Robolectric.buildActivity(Registration.class).setup().get();
            fill(r, C1);
            click(r, R.id.ll_location_bygps);
            click(r, R.id.btn_save_details);
            // No reply has come, so the company list is empty and saving asks for a company.
            assertNotNull(popup("Please select a security company."));
        }
        Thread.sleep(500); // Volley builds this screen's requests only now, after its first layout
        // Once the lock is released, the details lookup must still fill the form.
        waitFor(() -> C2.equals(text(r, R.id.contact2)));
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void reopeningAfterRegistrationShowsTheSavedProfile() throws Exception {
        Registration r = open();
        fill(r, C1, C2);
        company(r, 2);
        ((Spinner) r.findViewById(R.id.spinnerRange)).setSelection(4);
        LatLng home = pickOnMap(r);
        choosePhoto(r);
        submit(r);
        // The first save of a new registration opens PressButton.
        assertEquals(PressButton.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());

        // Opens a new screen on the same preferences and server, as a later visit would.
        final Registration again = open();
        waitFor(() -> text(again, R.id.firstName).length() > 0);
        // The thumbnail is loaded again from the saved profile.
        photoLoaded(again);
        assertEquals("anna@example.com", text(again, R.id.confirm_email));
        assertEquals(C2, text(again, R.id.contact2));
        assertEquals("Namib Guard Services", spinner(again).getSelectedItem());
        assertEquals("+264615550303", text(again, R.id.emergency_number));
        // Index 4 of the range spinner is "10".
        assertEquals("10", ((Spinner) again.findViewById(R.id.spinnerRange)).getSelectedItem());
        submit(again); // the home location is kept; a later save just closes the screen
        assertNull(shadowOf(again).getNextStartedActivity());
        // The home latitude sent on the first save is still the one the server holds.
        assertEquals(home.latitude, Double.parseDouble(server.user(IMEI).getString("home_latitude")), 1e-9);
    }
}

/*
 * Robolectric tests of PressButton's tools other than the panic: follow-me tracking, audio
 * recording and playback, police, medical and fire dialing, sharing, the sliding panels, the
 * responder badge and the company logo. The static helpers here are shared with
 * MainScreenMenuTest. open() registers the IMEI on the server, writes the preferences a registered
 * user holds, sets a GPS position and builds PressButton. Timed behaviour runs only when later()
 * advances the paused main-looper clock. Replies from the server arrive on other threads, so
 * assertions on them go through waitFor polling.
 */
package net.talrolor.panic.button;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ads.protech.R;

import net.talrolor.panic.button.activities.AudioActivity;
import net.talrolor.panic.button.activities.PressButton;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static net.talrolor.panic.button.TestSupport.app;
import static net.talrolor.panic.button.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tools besides the panic: follow me, audio, dialers, sharing, panels, badge, logo. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenToolsTest {

    /**
     * IMEI is also used by MainScreenMenuTest's setUp, so both classes register the same device.
     * WALVIS_BAY is the default company, and the responder posted in the badge test belongs to it.
     */
    static final String IMEI = "356938035643811", WALVIS_BAY = "Pro-Tech Walvis Bay";
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.device(IMEI);
    }

    /** A user registered with the company as Registration leaves them, with a fix in Walvis Bay. */
    static ActivityController<PressButton> open(String company, String partner) throws Exception {
        // The contact number given to the server matches the contact1 preference written below.
        TestSupport.registerOnServer(IMEI, company, "0811111111");
        // The partner flag decides the responder features: "1" gives the enabled menu item and the
        // coloured badge, while "0" gives the grey, inert versions other tests expect.
        // FROM_REGISTRATION opens the screen without the start-up countdown that PanicTest
        // exercises.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("valid_user", true)
                .putString("company_number", "+264645550101").putString("company_name", company)
                .putString("countryName", "Namibia").putString("contact1", "0811111111")
                .putString("isResponderPartner", partner).commit();
        // This position becomes the first track point's latitude and is the centre of the
        // nearby-police search.
        TestSupport.gps(-22.9575, 14.5053);
        ActivityController<PressButton> screen = Robolectric.buildActivity(PressButton.class,
                new Intent(app(), PressButton.class).putExtra("FROM_REGISTRATION", true)).setup();
        TestSupport.idle();
        return screen;
    }

    static PressButton open() throws Exception {
        return open(WALVIS_BAY, "1").get();
    }

    /**
     * Runs every main-looper task due within the next millis of the paused clock. Repeating timers
     * such as the 10 s track and badge refresh fire only through this.
     */
    static void later(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so icons can be compared
     * by resource.
     */
    static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Each call takes one intent off the activity's started queue and returns null when none is
     * left. A test that checks two buttons therefore reads each intent right after its click.
     */
    static Intent started(PressButton screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Picks a settings menu item; returns the toast it showed, if any. */
    static String menu(PressButton screen, int item) {
        // The toast record is cleared first, so the returned text comes from this pick only, or is
        // null when the pick showed none.
        ShadowToast.reset();
        screen.findViewById(R.id.settingsBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(item, 0);
        TestSupport.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Counts points on the device's first track. It throws if the server holds no track yet, which
     * waitFor must tolerate while polling.
     */
    private int points() throws Exception {
        return server.tracks(IMEI).get(0).getJSONArray("points").length();
    }

    @Test
    public void followMeSendsTrackPointsEveryTenSecondsUntilTappedAgain() throws Exception {
        PressButton screen = open();
        View followMe = screen.findViewById(R.id.iv_follow_me);
        // The first tap only asks for confirmation. The icon turns active and recording starts
        // only after the positive button.
        followMe.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your location is now being recorded.", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(R.drawable.follow_active, image(followMe));
        // Each 10 s of clock should add one point: after 10 s there is one track with 1 point,
        // after 20 s 2 points. waitFor covers the upload finishing off the main thread.
        later(10000);
        waitFor(() -> server.tracks(IMEI).size() == 1 && points() == 1);
        later(10000);
        waitFor(() -> points() == 2);
        assertEquals(-22.9575, server.tracks(IMEI).get(0).getJSONArray("points").getJSONObject(0).getDouble("lat"), 1e-6);

        // A second tap closes the track on the server. A further 20 s must add nothing, so the
        // count stays at 2.
        followMe.performClick();
        waitFor(() -> server.tracks(IMEI).get(0).getBoolean("closed"));
        assertEquals(R.drawable.follow_inactive, image(followMe));
        later(20000);
        assertEquals(2, points());
    }

    @Test
    public void audioRecordsIntoProtechAndTheMenuPlaysItBack() throws Exception {
        PressButton screen = open();
        // Before anything is recorded, Play audio only shows this toast.
        assertEquals("No audio file available !", menu(screen, R.id.play_audio));
        View button = screen.findViewById(R.id.audioRecordingBtn);
        button.performClick();
        // The recorder is read from the private field myRecorder by reflection, so renaming that
        // field breaks these tests.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(screen, "myRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File recording = new File(recorder.getOutputPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Protech"), recording.getParentFile());
        assertTrue(recording.createNewFile()); // what a device's recorder writes
        button.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // Once the file exists, the menu shows no toast and opens AudioActivity with exactly that
        // one file listed by name.
        assertNull(menu(screen, R.id.play_audio));
        Intent next = started(screen);
        assertEquals(AudioActivity.class.getName(), next.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(AudioActivity.class, next).setup().get().findViewById(R.id.audio_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(recording.getName(), list.getAdapter().getItem(0));
        // Giving every source a 1000 ms duration lets the shadow player prepare and start. The
        // create listener captures the player that the list click makes, so its data source can be
        // checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        shadowOf(list).performItemClick(0);
        assertEquals(DataSource.toDataSource(recording.getAbsolutePath()), shadowOf(player[0]).getDataSource());
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void aRecordingStillRunningEndsWithTheScreen() throws Exception {
        ActivityController<PressButton> screen = open(WALVIS_BAY, "1");
        // Recording is left running while the activity goes through pause, stop and destroy.
        // Teardown must release the recorder.
        screen.get().findViewById(R.id.audioRecordingBtn).performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(screen.get(), "myRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    /** Taps the police button and waits for the list of stations (past the progress dialog). */
    static AlertDialog stations(PressButton screen) throws Exception {
        // The search shows a progress dialog first, so the wait matches the list dialog by its
        // title, not just any latest dialog.
        screen.findViewById(R.id.local_police_img_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Select police station to call".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void nearbyPoliceListsTheStationsAndDialsThePickedOne() throws Exception {
        PressButton screen = open();
        AlertDialog list = stations(screen);
        // Stations appear in the order the server returns them. Item 0 has a phone number and is
        // dialled with ACTION_DIAL, not a direct call; item 1 has no number.
        assertEquals("[Walvis Bay Police Station, Kuisebmund Police Station]",
                java.util.Arrays.toString(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(0);
        Intent[] dial = new Intent[1];
        // The dial intent is started asynchronously, so it is polled for. The one-element array
        // carries it out of the lambda.
        waitFor(() -> (dial[0] = started(screen)) != null);
        assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
        assertEquals("tel:+264 64 555 1001", dial[0].getData().toString());
    }

    @Test
    public void nearbyPoliceToastsWhenAStationHasNoPhoneOrNoneIsNear() throws Exception {
        PressButton screen = open();
        shadowOf(stations(screen)).clickOnItem(1);
        waitFor(() -> "Sorry! No Phonenumber is available".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started(screen));
        TestSupport.gps(-24.6, 15.2); // the Namib desert: no station within 5 km
        screen.findViewById(R.id.local_police_img_btn).performClick();
        // A second tap after moving the position searches again and shows the empty-result toast.
        waitFor(() -> "No Records Found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void medicalAndFireDialTheCompanysNumbersForNamibiansOnly() throws Exception {
        // For a Namibian user the extra numbers row is visible, and medical and fire dial the
        // company's numbers, e.g. 064200001 and 064200003.
        ActivityController<PressButton> controller = open(WALVIS_BAY, "1");
        PressButton screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_other_useful_number).getVisibility());
        screen.findViewById(R.id.medical_img_btn).performClick();
        Intent medical = started(screen);
        assertEquals(Intent.ACTION_DIAL, medical.getAction());
        assertEquals("tel:064200001", medical.getData().toString());
        screen.findViewById(R.id.fire_img_btn).performClick();
        assertEquals("tel:064200003", started(screen).getData().toString());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("company_name", "Pro-Tech Swakopmund")
                .putString("countryName", "South Africa").commit();
        // Pausing and resuming the same screen makes it reread the changed company and country.
        // The row goes GONE and the numbers switch to 064200002 and 064200004.
        controller.pause().resume();
        assertEquals(View.GONE, screen.findViewById(R.id.ll_other_useful_number).getVisibility());
        screen.findViewById(R.id.medical_img_btn).performClick();
        assertEquals("tel:064200002", started(screen).getData().toString());
        screen.findViewById(R.id.fire_img_btn).performClick();
        assertEquals("tel:064200004", started(screen).getData().toString());
    }

    @Test
    public void sharingSendsTheAppsTexts() throws Exception {
        PressButton screen = open();
        // Each share button starts an intent whose EXTRA_TEXT is one of the app's string
        // resources. The third button also targets a named package.
        screen.findViewById(R.id.forSecurityMsgBtn).performClick();
        assertEquals(screen.getString(R.string.email_text_text_share), started(screen).getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.shareAppBtn).performClick();
        assertEquals(screen.getString(R.string.share_app_text), started(screen).getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.whatsappMsgBtn).performClick();
        Intent whatsApp = started(screen);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(screen.getString(R.string.whats_app_text_share), whatsApp.getStringExtra(Intent.EXTRA_TEXT));
        // Until this call, Robolectric starts any intent, so the targeted share succeeded above.
        // Afterwards the same tap must fall back to the toast.
        shadowOf(app()).checkActivities(true); // now no app takes it: WhatsApp is not installed
        screen.findViewById(R.id.whatsappMsgBtn).performClick();
        assertEquals("WhatsApp app not installed in your device!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headerTapsSlideTheThreePanels() throws Exception {
        PressButton screen = open();
        View panic = screen.findViewById(R.id.frame_panic_screen), other = screen.findViewById(R.id.frame_non_emergency),
                spread = screen.findViewById(R.id.frame_spread_word), emergency = screen.findViewById(R.id.emergency_layout_header);
        // header is the emergency header's height and bottom is the non-emergency panel's starting
        // Y. A tapped header slides its panel up to Y == header, and later(1000) lets the
        // animation finish. When spread-the-word is up, the emergency header is hidden. Tapping
        // the emergency header brings the panic panel back to header and pushes the others down
        // again.
        float header = emergency.getHeight(), bottom = other.getY();
        screen.findViewById(R.id.non_emergency_header).performClick();
        later(1000);
        assertEquals(header, other.getY(), 0);
        assertTrue(spread.getY() > header && spread.getY() < bottom);
        screen.findViewById(R.id.spread_word_header).performClick();
        later(1000);
        assertEquals(header, spread.getY(), 0);
        assertEquals(View.GONE, emergency.getVisibility());
        screen.findViewById(R.id.non_emergency_header).performClick();
        later(1000);
        assertEquals(header, other.getY(), 0);
        emergency.performClick();
        later(1000);
        assertEquals(header, panic.getY(), 0);
        assertTrue(other.getY() > header && spread.getY() >= bottom);
    }

    @Test
    public void partnerBadgeCountsTheCompanysRespondersNearby() throws Exception {
        PressButton screen = open();
        TextView count = screen.findViewById(R.id.text_distance);
        // The badge refreshes on a 10 s timer. With no responders it shows "0" on the default
        // circle.
        later(10000);
        waitFor(() -> "0".equals(count.getText().toString()));
        assertEquals(R.drawable.circle_bg, image(screen.findViewById(R.id.image_responder_frame)));

        // A responder is registered for the same company near the user through the same multipart
        // path the app uses. The next refresh must count 1 and switch to the green circle.
        MultipartUtility post = new MultipartUtility(Constants.RESPONDER_REGISTRATION_URL, "UTF-8");
        post.addFormField("token", new AESBase64Wrapper().encryptAndEncode(new JSONObject().put("id_number", "85010112345")
                .put("password", "5f933566e6a228758725650790720349").put("company_name", WALVIS_BAY)
                .put("latitude", "-22.95").put("longitude", "14.51").toString()));
        post.finish();
        later(10000);
        waitFor(() -> "1".equals(count.getText().toString()));
        assertEquals(R.drawable.green_circle_bg, image(screen.findViewById(R.id.image_responder_frame)));
    }

    @Test
    public void otherCompaniesSeeAGreyBadgeThatExplainsTheBeta() throws Exception {
        // Partner flag "0" gives a grey background, a question-mark icon and a click that explains
        // the beta instead of counting.
        PressButton screen = open("Namib Guard Services", "0").get();
        ImageView badge = screen.findViewById(R.id.image_responder_frame);
        assertEquals(R.drawable.grey_circle_bg, shadowOf(badge.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_question, image(badge));
        badge.performClick();
        assertEquals(screen.getString(R.string.beta_testing_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void companyLogoComesFromItsImageElseTheDefault() throws Exception {
        // company_image is set before open(), so the screen loads the logo from the server's
        // files.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("company_image", server.baseUrl() + "/files/logo.png").commit();
        ImageView logo = open().findViewById(R.id.active_panic_img);
        // Picasso batches results on its own looper for 200 ms of the paused clock.
        for (int i = 0; i < 100 && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() != 16; i++) {
            later(100);
            Thread.sleep(50);
        }
        assertEquals(16, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth()); // logo.png, not the default

        // With an empty company_image, a newly built screen shows the default resource.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("company_image", "").commit();
        PressButton again = Robolectric.buildActivity(PressButton.class, new Intent(app(), PressButton.class)
                .putExtra("FROM_REGISTRATION", true)).setup().get();
        assertEquals(R.drawable.protech_active, image(again.findViewById(R.id.active_panic_img)));
    }
}

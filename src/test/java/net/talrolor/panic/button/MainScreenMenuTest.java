/*
 * Robolectric tests of the main screen's settings popup menu, the screens it opens, the
 * rate-the-app dialog and AlertDialogManager. The tests reuse MainScreenToolsTest's static
 * helpers. open() registers and opens PressButton, menu() taps the settings button and picks an
 * item, and started() takes the next started intent. setUp gives each test a fresh server and the
 * shared IMEI, so open() can register that device. The local helper opened() chains menu, started
 * and building the target activity, so each screen's content can be checked.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ads.protech.R;

import net.talrolor.panic.button.activities.About;
import net.talrolor.panic.button.activities.HowToUse;
import net.talrolor.panic.button.activities.HowToUseResponder;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.PrivacyPolicy;
import net.talrolor.panic.button.activities.Registration;
import net.talrolor.panic.button.activities.ResponderLoginActivity;
import net.talrolor.panic.button.utility.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static net.talrolor.panic.button.MainScreenToolsTest.menu;
import static net.talrolor.panic.button.MainScreenToolsTest.open;
import static net.talrolor.panic.button.MainScreenToolsTest.started;
import static net.talrolor.panic.button.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's settings menu, the screens it opens, rating, and the dialog helper. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.device(MainScreenToolsTest.IMEI);
    }

    /**
     * Picks the item and asserts the started intent names the expected class. It then builds that
     * activity from the very intent, so extras the screen relies on are kept.
     */
    private static <T extends Activity> T opened(PressButton screen, int item, Class<T> screenClass) {
        menu(screen, item);
        Intent next = started(screen);
        assertEquals(screenClass.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screenClass, next).setup().get();
    }

    /**
     * About, HowToUse and HowToUseResponder all show their text in a view with the same id,
     * screen_text, so one helper reads all three.
     */
    private static String text(Activity screen) {
        return ((TextView) screen.findViewById(R.id.screen_text)).getText().toString();
    }

    @Test
    public void menuOpensEachScreenWithItsContent() throws Exception {
        PressButton screen = open();
        // Update profile is checked only by the class it starts; Registration is not built here.
        menu(screen, R.id.update_profile);
        assertEquals(Registration.class.getName(), started(screen).getComponent().getClassName());
        assertEquals(screen.getString(R.string.about_text), text(opened(screen, R.id.about, About.class)));
        assertEquals(screen.getString(R.string.how_to_use_text), text(opened(screen, R.id.how_to, HowToUse.class)));
        assertEquals(screen.getString(R.string.how_to_use_responder_text),
                text(opened(screen, R.id.how_to_use_responder, HowToUseResponder.class)));
        // The policy screen is checked by the URL its WebView last loaded, not by text.
        PrivacyPolicy policy = opened(screen, R.id.policy, PrivacyPolicy.class);
        assertEquals(Constants.PRIVACY_POLICY_URL,
                shadowOf((WebView) policy.findViewById(R.id.privacy_webview)).getLastLoadedUrl());
        opened(screen, R.id.register_login_responder, ResponderLoginActivity.class);
        // With partner flag "1", the responder item (index 1, as the next test confirms) keeps a
        // plain title rather than a Spanned, grey one.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getTitle() instanceof Spanned);
    }

    @Test
    public void responderItemIsGreyAndInertForOtherCompanies() throws Exception {
        // A different company with partner flag "0": the responder item stays in the menu at index
        // 1 but starts nothing. Its title is tinted grey through a ForegroundColorSpan.
        PressButton screen = open("Namib Guard Services", "0").get();
        menu(screen, R.id.register_login_responder);
        assertNull(started(screen));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(R.id.register_login_responder, popup.getMenu().getItem(1).getItemId());
        Spanned title = (Spanned) popup.getMenu().getItem(1).getTitle();
        assertEquals(android.graphics.Color.GRAY,
                title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }

    /**
     * Asserts that the latest dialog is showing with the rating title, and returns it so the
     * caller can press one of its buttons.
     */
    private static AlertDialog rateDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("Rate Protech", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void rateButtonsAndMenuAskForARatingThatOpensTheStorePage() throws Exception {
        PressButton screen = open();
        screen.findViewById(R.id.likeBtn).performClick();
        // The positive answer opens the store page with an ACTION_VIEW market URI and closes the
        // dialog.
        rateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent store = started(screen);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ads.protech", store.getData().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The second path uses rateAppBtn and declines with the negative button. The menu's rate
        // item must still show the dialog afterwards, so a refusal does not stop later requests.
        screen.findViewById(R.id.rateAppBtn).performClick();
        rateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        menu(screen, R.id.rate);
        rateDialog();
    }

    @Test
    public void everyFifthLaunchAsksForARating() throws Exception {
        // open() counts as launch 1, and the loop builds launches 2 to 6 from the same intent. The
        // dialog record is reset each time, so a null means this launch asked nothing. Launches 2,
        // 3, 4 and 6 must show none; launch 5 must show the dialog.
        Intent intent = open().getIntent();
        for (int launch = 2; launch <= 6; launch++) {
            ShadowAlertDialog.reset();
            Robolectric.buildActivity(PressButton.class, intent).setup();
            if (launch == 5) rateDialog();
            else assertNull("launch " + launch, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void alertDialogManagerShowsTitleMessageIconAndOk() throws Exception {
        PressButton screen = open();
        // The last argument picks the icon: true gives the success drawable and false the fail
        // one. The single positive button dismisses the dialog.
        new AlertDialogManager().showAlertDialog(screen, "Saved", "Your details were saved", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getTitle());
        assertEquals("Your details were saved", shadowOf(dialog).getMessage());
        assertEquals(R.drawable.success, shadowOf(dialog).getIconId());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(dialog.isShowing());
        new AlertDialogManager().showAlertDialog(screen, "Failed", "Try again", false);
        assertEquals(R.drawable.fail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getIconId());
    }
}

package net.talrolor.panic.button;

import android.content.Intent;
import android.preference.PreferenceManager;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.Registration;
import net.talrolor.panic.button.activities.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuildAndStartTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.device("356938035643809");
    }

    private Intent launch() {
        Intent intent = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        assertEquals(SplashScreen.class.getName(), intent.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherOpensRegistrationOnANewDevice() {
        assertEquals(Registration.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void launcherOpensPressButtonForAValidUser() {
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("valid_user", true).commit();
        assertEquals(PressButton.class.getName(), launch().getComponent().getClassName());
    }
}

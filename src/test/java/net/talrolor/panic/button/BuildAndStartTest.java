/*
 * Robolectric tests for how the app starts and for several of its building blocks. The launcher
 * intent goes through SplashScreen, which routes to Registration or PressButton depending on the
 * "valid_user" preference. Other tests cover the AES/Base64 round trip, the multipart upload to
 * the registration URL as the StubServer stores it, and Connectivity following the active network.
 * Before each test, setUp gets a fresh server from TestSupport and sets a device id. The tests
 * share nothing else.
 */
package net.talrolor.panic.button;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.Registration;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuildAndStartTest {

    /**
     * Kept so the upload test can read back the user record and photo that the server stored under
     * the uploaded imei.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.device("356938035643809");
    }

    /**
     * Resolves the package's launcher intent and checks that it targets SplashScreen. It then runs
     * the splash through setup() and returns the next activity the splash started. Callers read
     * that intent's component, so a splash that starts nothing fails the test with an exception.
     */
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
        // With valid_user set to true, the same launch must land on the main screen instead of
        // Registration.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("valid_user", true).commit();
        assertEquals(PressButton.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aesRoundTripsAndRejectsAReplyItCannotDecode() throws Exception {
        AESBase64Wrapper aes = new AESBase64Wrapper();
        // The name holds a non-ASCII letter, so the round trip also checks that characters survive
        // encryption and encoding.
        String json = "{\"data\":{\"success\":\"1\",\"name\":\"Ånna\"}}";
        String encrypted = aes.encryptAndEncode(json);
        // The ciphertext must not reveal the plain field name.
        assertFalse(encrypted.contains("success"));
        assertEquals(json, aes.decodeAndDecrypt(encrypted));
        // Both replies must throw: a plain unencrypted JSON error, and the first 20 characters of
        // a valid ciphertext. fail() throws an AssertionError, which is not an Exception, so the
        // catch below cannot swallow a reply that decoded.
        for (String reply : new String[]{"{\"Message\":\"Invalid token\"}", encrypted.substring(0, 20)}) {
            try {
                aes.decodeAndDecrypt(reply);
                fail("decoded " + reply);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void multipartPostsAFieldAndAFileAndReturnsTheReply() throws Exception {
        File png = File.createTempFile("photo", ".png");
        // The bytes begin like a PNG header and include a zero byte and 0xff. assertArrayEquals
        // then passes only if the upload carries binary data unaltered.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff};
        Files.write(png.toPath(), bytes);
        MultipartUtility upload = new MultipartUtility(Constants.REGISTRATION_URL, "UTF-8");
        // The token field is the encrypted registration JSON. The server files the user and the
        // photo under its imei, "42".
        upload.addFormField("token", new AESBase64Wrapper().encryptAndEncode("{\"imei\":\"42\",\"user_fname\":\"Anna\"}"));
        upload.addFilePart("file", png);
        // finish() returns the server's reply, which is itself encrypted, so it is decrypted
        // before being parsed as JSON.
        JSONObject reply = new JSONObject(new AESBase64Wrapper().decodeAndDecrypt(upload.finish()));
        assertEquals("1", reply.getJSONObject("data").getString("success"));
        assertEquals("Anna", server.user("42").getString("user_fname"));
        assertArrayEquals(bytes, server.photo("42"));
    }

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Three cases in turn: a connected Wi-Fi network counts as available, a disconnected one
        // does not, and no active network at all does not.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(new Connectivity(TestSupport.app()).isAvailable());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(new Connectivity(TestSupport.app()).isAvailable());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(new Connectivity(TestSupport.app()).isAvailable());
    }
}

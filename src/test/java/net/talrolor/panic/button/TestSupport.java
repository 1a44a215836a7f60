package net.talrolor.panic.button;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IInterface;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.MyVolley;
import net.talrolor.panic.stubserver.StubServer;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as the device's user: the stub server, permissions, device id, GPS, waiting. */
public final class TestSupport {

    public static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private TestSupport() {
    }

    /**
     * Starts the stub server (before Constants first loads) and clears what it stored. Each test is
     * a fresh device, so replies to an earlier test's requests and its texting threads (which wait
     * 30 s between texts) are stopped.
     */
    public static StubServer server() {
        StubServer server = StubServer.start();
        ((RequestQueue) ReflectionHelpers.getField(MyVolley.getInstance(app()), "requestQueue")).cancelAll(
                new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$SMSSender")) {
                thread.interrupt();
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        server.reset();
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device as the app finds it: the user allowed every runtime permission, the phone reports
     * this IMEI, the manifest's content providers (FirebaseInitProvider) ran at process start, no
     * text has been sent yet, and an idle SMS service is there (Robolectric has none, so
     * SmsManager.divideMessage would throw).
     */
    @SuppressWarnings("unchecked")
    public static void device(String imei) {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        startProviders();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        Class<IInterface> sms = (Class<IInterface>) ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(),
                "com.android.internal.telephony.ISms");
        final Binder binder = new Binder();
        ShadowServiceManager.addBinderService("isms", sms, (IInterface) Proxy.newProxyInstance(sms.getClassLoader(),
                new Class<?>[]{sms}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
    }

    /** A device creates the manifest's content providers as the process starts; Robolectric doesn't. */
    public static void startProviders() {
        try {
            for (ProviderInfo provider : app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                        provider.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** GPS on, and one fix fed to it. */
    public static void gps(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server replies arrive on it), at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out waiting", condition.call());
    }

    /** Registers a user on the stub server the way the app's upload does. */
    public static void registerOnServer(String imei, String company, String... contacts) throws Exception {
        JSONObject user = new JSONObject().put("imei", imei).put("user_fname", "Anna").put("user_lname", "Shikongo")
                .put("user_email", "anna@example.com").put("user_mobile_no", "0811234567")
                .put("emergency_no", "064200001").put("country_name", "Namibia").put("radius", "5")
                .put("home_latitude", "-22.95").put("home_longitude", "14.5")
                .put("share_my_location", "0").put("receive_ppp_notification", "0").put("notify_responder", "0")
                .put("security_company_name", company);
        String[] keys = {"first_contact", "second_contact", "third_contact", "fourth_contact", "fifth_contact"};
        for (int i = 0; i < keys.length; i++) user.put(keys[i], i < contacts.length ? contacts[i] : "");
        MultipartUtility upload = new MultipartUtility(Constants.REGISTRATION_URL, "UTF-8");
        upload.addFormField("token", new AESBase64Wrapper().encryptAndEncode(user.toString()));
        upload.finish();
    }
}

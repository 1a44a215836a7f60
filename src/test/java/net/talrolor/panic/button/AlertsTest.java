/*
 * Drives the alert screens end to end under Robolectric against the stub server. setUp registers
 * the device on the server, marks the user valid in preferences and builds PressButton. Each test
 * opens screens by clicking buttons and following the intent that the click started. One test
 * reports two alerts with GPS fixes, then checks the server's stored crimes and the markers on the
 * alert map. The other checks that a blank description, a missing fix and a lost network each stop
 * a report before anything reaches the server.
 */
package net.talrolor.panic.button;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ads.protech.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import net.talrolor.panic.button.activities.MapActivity;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.ReportActivity;
import net.talrolor.panic.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private static final String IMEI = "356938035643809";
    private StubServer server;
    private PressButton main;

    @Before
    public void setUp() throws Exception {
        // crimes().get(i) and isEmpty() below depend on this server holding no earlier crimes.
        server = TestSupport.server();
        TestSupport.device(IMEI);
        TestSupport.registerOnServer(IMEI, "Pro-Tech Walvis Bay", "0811111111");
        // commit() writes synchronously, so these values are in place before PressButton is built
        // on the next line.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("valid_user", true)
                .putString("company_name", "Pro-Tech Walvis Bay").commit();
        main = Robolectric.buildActivity(PressButton.class).setup().get();
    }

    /** Clicks a main-screen button and opens the screen it started. */
    private <T extends android.app.Activity> T open(int button, Class<T> screen) {
        main.findViewById(button).performClick();
        // The click only records the intent. The target screen is then built by hand from that
        // intent, and setup() runs it through create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void report(ReportActivity report, String text) {
        ((EditText) report.findViewById(R.id.report_description)).setText(text);
        report.findViewById(R.id.report_send_btn).performClick();
    }

    /** The map the screen's SupportMapFragment serves. */
    static GoogleMap map(android.support.v4.app.FragmentActivity activity) {
        // A one-element array lets the anonymous callback hand the map back out.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // getMapAsync delivers its callback on the main looper, so the looper is drained before
        // checking that the map arrived.
        TestSupport.idle();
        assertNotNull(map[0]);
        return map[0];
    }

    @Test
    public void reportedAlertsShowAsMarkersOnTheMap() throws Exception {
        // Each row is a latitude and longitude; the camera is expected to end on the second row.
        double[][] fixes = {{-22.95, 14.5}, {-22.68, 14.53}};
        for (int i = 0; i < fixes.length; i++) {
            final ReportActivity report = open(R.id.addAlertsBtn, ReportActivity.class);
            // The fix is set after the screen opens and before sending, so the report carries it.
            TestSupport.gps(fixes[i][0], fixes[i][1]);
            report(report, "Break-in " + i);
            // Sending completes asynchronously, and the screen finishing shows that the server's
            // reply has been handled.
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return report.isFinishing();
                }
            });
            assertEquals("Alert reported", ShadowToast.getTextOfLatestToast());
            JSONObject stored = server.crimes().get(i);
            assertEquals("Break-in " + i, stored.getString("description"));
            assertEquals(IMEI, stored.getString("imei"));
            // Coordinates are stored as text and must round-trip to within 1e-9.
            assertEquals(fixes[i][0], Double.parseDouble(stored.getString("latitude")), 1e-9);
            assertEquals(fixes[i][1], Double.parseDouble(stored.getString("longitude")), 1e-9);
        }

        final GoogleMap map = map(open(R.id.viewAlertBtn, MapActivity.class));
        // Moves the main looper's clock on by one second so delayed map work can run before
        // polling for markers.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getMarkers().size() == 2;
            }
        });
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        assertTrue(titles.contains("Break-in 0") && titles.contains("Break-in 1"));
        // The camera ends on the second report's latitude, the later of the two fixes.
        assertEquals(-22.68, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void reportIsRefusedWithoutDescriptionOrFixAndOffline() throws Exception {
        ReportActivity report = open(R.id.addAlertsBtn, ReportActivity.class);
        // Whitespace alone counts as a blank description.
        report(report, "  ");
        assertEquals("Description is required!", ((EditText) report.findViewById(R.id.report_description)).getError());

        // No fix has been set yet in this test, so the location check fails.
        report(report, "Break-in");
        assertEquals("Location not available, please try again!", ShadowToast.getTextOfLatestToast());

        TestSupport.gps(-22.95, 14.5);
        // With no active network, the screen takes the offline branch.
        shadowOf((ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        report(report, "Break-in");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Check your internet connection!", shadowOf(popup).getMessage());
        // Confirming the offline popup closes the report screen without sending anything.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(report.isFinishing());
        assertTrue(server.crimes().isEmpty());
    }
}

/*
 * Shows a map with the alerts reported near the user. When the map is ready it first marks the
 * point from a push intent, if there is one, then polls the location service each second until a
 * fix other than 0,0 arrives. That fix centres the camera unless the push point already did, and
 * it is posted with the device id to fetch the nearby alerts, each drawn as a marker. latitude
 * stays null until a fix is used, which tells onResume whether loading still has to run.
 */
package net.talrolor.panic.button.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.ads.protech.R;
import com.android.volley.Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the alerts from get_crimes.php as markers. A push notification starts it with
 * isStartedByNotification, latNotify and longNotify: that point gets a marker and the camera.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = MapActivity.class.getSimpleName();
    /**
     * Null until onMapReady; every marker and camera call waits for it.
     */
    private GoogleMap mMap;
    private GPSLocationService gpsLocationService;
    private String imei;
    /**
     * Set from the first accepted fix; null means alerts have not been requested yet.
     */
    private String latitude;
    private String longitude;
    private final Handler handler = new Handler();
    /**
     * True once the camera has moved to a push point, so the user's fix does not move it away.
     */
    private boolean cameraSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        imei = ScreenSupport.getIMEI(this);
        gpsLocationService = new GPSLocationService(this);
        gpsLocationService.getLocation();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    // CLEAR_TOP|SINGLE_TOP from the notification delivers a new alert here when the map is open.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes showNotifiedAlert read the new extras instead of the ones the screen was
        // started with.
        setIntent(intent);
        // If the map is not ready yet, onMapReady handles the new intent instead.
        if (mMap != null && showNotifiedAlert()) {
            cameraSet = true;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Decided before loadCrimes runs, so the fix does not override the push point.
        cameraSet = showNotifiedAlert();
        loadCrimes.run();
    }

    // The first fix usually arrives after the map is ready: try again each second until there is one,
    // while the screen is in front (a location settings dialog pauses it).
    private final Runnable loadCrimes = new Runnable() {
        @Override
        public void run() {
            Location location = gpsLocationService.getLocation();
            // A reading of exactly 0,0 is taken as no fix; it retries in 1000 ms rather than
            // requesting alerts for that point.
            if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
                handler.postDelayed(this, 1000);
                return;
            }
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
            // Zoom 13 on the user's own fix; a push point uses the closer zoom 15.
            if (!cameraSet) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), 13));
            }
            if (new Connectivity(MapActivity.this).isAvailable()) {
                getCrimes();
            } else {
                Toast.makeText(MapActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts polling that onPause stopped, but only while no fix has been used.
        if (mMap != null && latitude == null) {
            loadCrimes.run();
        }
    }

    @Override
    protected void onPause() {
        // Stops the one-second retry while the screen is hidden.
        handler.removeCallbacks(loadCrimes);
        super.onPause();
    }

    /**
     * Marks the notified point and moves the camera there; false when not started by a push.
     */
    private boolean showNotifiedAlert() {
        Intent intent = getIntent();
        // The extra defaults to false, so a normal launch leaves the camera free for the user's
        // fix.
        if (!intent.getBooleanExtra("isStartedByNotification", false)) {
            return false;
        }
        // Missing coordinates default to 0, which puts the marker at 0,0.
        LatLng point = new LatLng(intent.getDoubleExtra("latNotify", 0), intent.getDoubleExtra("longNotify", 0));
        mMap.addMarker(new MarkerOptions().position(point).title("Panic alert"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        return true;
    }

    private void getCrimes() {
        JSONObject body = new JSONObject();
        try {
            body.put("imei", imei);
            body.put("latitude", latitude);
            body.put("longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent encrypted as the token field; ScreenSupport shows an error reply's Message as a
        // toast.
        ScreenSupport.post(this, Constants.GET_CRIMES_URL, body,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject dataObj = ScreenSupport.replyData(response);
                            Log.d(TAG, "getCrimes:onResponse: " + dataObj);
                            // success is read as a string, so a numeric 1 also passes because
                            // getString converts it.
                            if (dataObj.getString("success").equalsIgnoreCase("1")) {
                                JSONArray crimes = dataObj.getJSONArray("crimes");
                                for (int i = 0; i < crimes.length(); i++) {
                                    JSONObject crime = crimes.getJSONObject(i);
                                    // Coordinates arrive as strings; one that does not parse
                                    // throws NumberFormatException and ends the loop, and markers
                                    // already added stay in place.
                                    LatLng position = new LatLng(Double.parseDouble(crime.getString("latitude")),
                                            Double.parseDouble(crime.getString("longitude")));
                                    mMap.addMarker(new MarkerOptions().position(position)
                                            .title(crime.getString("description")));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}

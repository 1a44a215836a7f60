/*
 * Reports an alert from the user's position. Send first needs a non-empty trimmed description and
 * a fix other than 0,0, then checks the network, and only then calls addCrime. addCrime reads the
 * fields the click handler set and posts them with the device id and the saved company name. A
 * success reply closes the screen with a toast; any other reply leaves it open.
 */
package net.talrolor.panic.button.activities;

import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ads.protech.R;
import com.android.volley.Response;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports an alert: the typed description and the current fix go to add_crime.php.
 */
public class ReportActivity extends AppCompatActivity {
    private static final String TAG = ReportActivity.class.getSimpleName();
    private EditText descriptionTxt;
    private Button sendBtn;
    private GPSLocationService gpsLocationService;
    private String imei;
    /**
     * These three are written by the send click just before addCrime reads them.
     */
    private String description;
    private String latitude;
    private String longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        descriptionTxt = (EditText) findViewById(R.id.report_description);
        sendBtn = (Button) findViewById(R.id.report_send_btn);
        imei = ScreenSupport.getIMEI(this);

        // Starts the updates, so a fix is usually cached by the time send is pressed.
        gpsLocationService = new GPSLocationService(this);
        gpsLocationService.getLocation();

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a description of only spaces counts as empty.
                description = descriptionTxt.getText().toString().trim();
                if (description.length() == 0) {
                    descriptionTxt.setError("Description is required!");
                    descriptionTxt.requestFocus();
                    return;
                }
                // 0,0 means no fix has arrived yet.
                Location location = gpsLocationService.getLocation();
                // Both coordinates must be exactly zero to be rejected; a fix on the equator alone
                // is accepted.
                if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
                    Toast.makeText(ReportActivity.this, "Location not available, please try again!", Toast.LENGTH_SHORT).show();
                    // Nothing is sent; the user can press send again once a fix arrives.
                    return;
                }
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                if (new Connectivity(ReportActivity.this).isAvailable()) {
                    addCrime();
                } else {
                    // The popup's OK closes this screen, discarding the typed description.
                    ScreenSupport.showInternetErrorPopup(ReportActivity.this);
                }
            }
        });
    }

    private void addCrime() {
        JSONObject body = new JSONObject();
        try {
            body.put("imei", imei);
            body.put("latitude", latitude);
            body.put("longitude", longitude);
            body.put("description", description);
            // The company name saved under company_name in the default preferences, or an empty
            // string if it was never saved.
            body.put("security_company_name", PreferenceManager
                    .getDefaultSharedPreferences(ReportActivity.this).getString("company_name", "").trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ScreenSupport.post(this, Constants.ADD_CRIMES_URL, body,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject dataObj = ScreenSupport.replyData(response);
                            Log.d(TAG, "addCrime:onResponse: " + dataObj);
                            // A reply whose success is not "1" shows nothing and keeps the screen
                            // open; an unreadable reply only prints its stack trace.
                            if (dataObj.getString("success").equalsIgnoreCase("1")) {
                                Toast.makeText(ReportActivity.this, "Alert reported", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}

/*
 * Runs the activation form: it fetches any details the server holds for this device, then lets the
 * user edit personal data, five emergency contacts, a security company, an alert radius, a home
 * location and a photo, and uploads them. Every server call sends one "token" field of encrypted
 * JSON and expects an encrypted reply whose data.success is "1". The company list reply fills the
 * spinner and sets the responder preferences for the chosen company. Latitude and longitude are
 * shared fields written by the GPS row, a map tap or the server, and 0,0 means none. Submit runs
 * validate, saveCheckBoxStates, an SMS thread and the upload, in that order.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.protech.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.SmsDeliveredReceiver;
import net.talrolor.panic.button.SmsSentReceiver;
import net.talrolor.panic.button.beanclass.CompaniesModel;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.interfaces.GetCompaniesList;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the map, the Play services client, clicks on both location
 * rows and the company list callbacks, which getCompanyListFromServer invokes on the main thread.
 * SuppressLint covers the SimpleDateFormat patterns that are built without an explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public class Registration extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnFocusChangeListener, View.OnClickListener, GetCompaniesList {

    /**
     * Request codes keep each result apart. This one is matched in onRequestPermissionsResult, 200
     * goes with the location request from onMapReady, 101 with the storage request from the
     * upload, and 123 with the overlay settings screen. Codes 1 to 5 and the cropper's code also
     * reach onActivityResult, so a new code must avoid all of them.
     */
    private final int REQUEST_READ_PHONE_STATE = 100;
    private final int REQUEST_ACCESS_FINE_LOCATION = 200;
    private final int REQUEST_READ_EXTERNAL_STORAGE = 101;
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 123;
    /**
     * Built once by buildGoogleApiClient, connected in onCreate and again in every onResume, and
     * disconnected in onStop.
     */
    GoogleApiClient mGoogleApiClient;
    FragmentManager myFragmentManager;
    private SharedPreferences preferences;
    private EditText emailET, mobileET, fnameET;
    private String email, mobile, fname, lname;
    private AutoCompleteTextView contact1ET;
    private AutoCompleteTextView contact2ET;
    private AutoCompleteTextView contact3ET;
    private AutoCompleteTextView contact4ET;
    private AutoCompleteTextView contact5ET;
    private EditText lnameET;
    private EditText cemailET;
    private EditText companyNumberET;
    private Button btnRegisterUser;
    private Context context;
    private String imei_no;
    private String contact1;
    private String contact2;
    private String contact3;
    private String contact4;
    private String contact5;
    private String cemail;
    private String userID;
    private String registrationDate;
    private SharedPreferences.Editor editor;
    private Spinner spinnerRange, companySpinner, countrySpinner;
    private CheckBox notifyUsersCB, sent_notification, sound_notification, shareMyLocation, notifyResponder, recieveLocationNotification, isShakeActivated;
    /**
     * The four notification ints hold 0 or 1. saveCheckBoxStates sets them from the check boxes,
     * the upload sends them as strings, and setValuesToForm also sets two of them from the server.
     * companySpinnerPosition is the last index picked in the company spinner, and onResume
     * restores it only when it is not 0.
     */
    private int sendNotificationInt, shareMyLocationInt, recieveLocationNotificationInt, notifyResponderNotificationInt, companySpinnerPosition,countrySpinnerPosition;
    /**
     * countryName starts as "Namibia" and is replaced by the server's country_name in
     * setValuesToForm. Several branches compare it case-insensitively with "Namibia": whether the
     * company adapter is replaced, where the emergency number comes from, and whether a company
     * can count as a responder partner.
     */
    private String companyNumber, companyName, countryName = "Namibia";
    private List<String> contactsList;
    private LinearLayout locationByGps, locationByMap;
    private TextView cancelButton, okButton, tvMapLocation, tvCurrentLocation;
    GoogleMap map;
    SupportMapFragment mySupportMapFragment;
    /**
     * Home coordinates. When both are 0 no location has been chosen, and validate refuses to
     * submit.
     */
    private double latitude, longitude;
    /**
     * Accuracy, altitude and provider are copied from the last fix in isLocaitonAvailable and only
     * logged there.
     */
    private float accuracy;
    private double altitude;
    private String provider, network_provider;
    private ArrayList<String> radiusList;
    /**
     * Radius in km, kept as text. The spinner listener stores "5" while the header row is
     * selected.
     */
    private String radius = "";
    private ProgressBar progressBarOnSubmit;
    private String device_name;
    private ArrayList<String> countryList;
    private ArrayList<String> countryAlpha;

    /**
     * Filled by loadCountryFromCsv: the first map goes from country code to country name, the
     * second from country name to the last CSV column.
     */
    private HashMap<String, String> countryNameHashMap;
    private HashMap<String, String> countryNumberHashMap;

    private HashMap<String, String> nameHashMap;
    private HashMap<String, String> numberHashMap;

    /**
     * companyList holds the raw "name@number" strings from the latest company reply, and
     * companyNumbersList holds the numbers by spinner position, built in processList.
     */
    private ArrayList<String> companyList;
    private ArrayList<String> companyNameList;
    private ArrayList<String> companyNumbersList;

    Dialog dialog;
    private ImageView addImage;
    private ProgressBar addImgProgressBar;
    private Uri mImageCaptureUri;
    private File mediaStorageDir;

    private Bitmap photo;
    /**
     * Contact numbers saved by the previous registration, read once in onCreate. Only numbers
     * missing from this set receive the introduction SMS.
     */
    private Set<String> savedNumbers;
    AsyncTask<Void, Void, Void> mRegisterTask;
    private String TAG = Registration.class.getSimpleName();

    private boolean cancelDownload;

    private String registration_date_;
    /**
     * Sent as country_name and stored as countryName after a successful upload.
     * initializeCompanySpinner fetches companies only while it is non-empty.
     */
    private String countrySelected = "Namibia";
    private String countryNumber[];
    private ProgressBar locationProgressBar;
    private TextView text_title;
    private GPSLocationService gpsLocationService;

    /**
     * Push token read by gcm_id. The upload adds device_token only when it is non-empty.
     */
    private String regId = "";
    private LocationRequest mLocationRequest;
    private String photo_url;
    /**
     * True once a picture is showing in addImage and photo holds its bitmap. The upload writes and
     * attaches the photo only while it is set.
     */
    private boolean photoTaken;
    private String filePath;
    private int chooserType;
    private boolean isActivityResultOver = false;
    private String originalFilePath;
    private String thumbnailFilePath;
    private String thumbnailSmallFilePath;
    /**
     * Company models in the same order as the spinner entries that processList builds, so an index
     * found here can be used to select the spinner.
     */
    private ArrayList<CompaniesModel> companiesModelsList = new ArrayList<>();
    private boolean check_location = false;
    private boolean my_location_check = true;
    private boolean isCountryPopupOpened;
    /**
     * True while the server photo is loading. captureImage refuses to open the cropper until one
     * of the Picasso callbacks clears it.
     */
    private boolean isDownloadingImage;
    private UiSettings mapUiSettings;

    /**
     * Builds the screen in dependency order. Views are found before eventHandling wires them, the
     * radius list exists before its adapter is made, and the map dialog exists before either
     * location row can be clicked. The stored details are requested last because the reply writes
     * into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        context = this;
        // The location service starts here so that a fix may already be waiting when the user taps
        // the GPS row.
        gpsLocationService = new  GPSLocationService(this);
        gpsLocationService.getLocation();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        setupToolBar();
        // Returns "" without READ_PHONE_STATE. In that case device_name and network_provider stay
        // null, and the JSONObject puts in the upload leave those keys out.
        imei_no = getDeviceDetails();

        buildGoogleApiClient();
        registrationDate = getRegistrationDate();
        // When no set was saved, an empty one is used, so every contact entered counts as new and
        // gets the SMS.
        savedNumbers = preferences.getStringSet("numbers", null);
        if(savedNumbers == null){
            savedNumbers = new HashSet<String>();
        }

        // The radius list must exist before eventHandling wraps it in the spinner adapter, and
        // initializeUi must find the views before eventHandling and the server callbacks touch
        // them.
        setUpDistanceList();
        initializeUi();

        eventHandling();
        dialogMap();


        // Stored details are fetched only when online. The reply fills the form through
        // setValuesToForm.
        if(new Connectivity(Registration.this).isAvailable()){
            getUserDetails();
        }else{
            ScreenSupport.showInternetErrorPopup(Registration.this);
        }

        // Starts as "1". getCurrentCompanyDetails may overwrite it once a company is selected or
        // the company list arrives.
        preferences.edit().putString("isResponderPartner", "1").apply();
    }

    private void setupToolBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_activity);
        text_title = (TextView) findViewById(R.id.ab_title);
        text_title.setVisibility(View.VISIBLE);
        text_title.setText(R.string.activation);
        text_title.setTextColor(ContextCompat.getColor(this, R.color.header_bar_registration));
    }

    /**
     * Reads the bundled CSV line by line. Column 0 is the country name and column 1 its code, and
     * when a line has more than two columns its last column is stored against the name. For the
     * line "Name, AB, 1, 2" it adds "Name" to countryList and "AB" to countryAlpha, maps AB to
     * Name, and maps Name to "2". countryList starts with a prompt row, so each of its indexes is
     * one more than the matching countryAlpha index.
     */
    private List<String[]> loadCountryFromCsv(Context context) {
        countryList = new ArrayList<>();
        countryList.add("Select country from list");
        countryAlpha = new ArrayList<>();
        countryNameHashMap = new HashMap<String, String>();
        countryNumberHashMap = new HashMap<String, String>();

        List<String[]> emergencyList = new ArrayList<String[]>();
        AssetManager assetManager = context.getAssets();
        try {
            InputStream csvStream = assetManager.open("emergency_number_list_tidied.csv");
            InputStreamReader csvStreamReader = new InputStreamReader(csvStream);
            BufferedReader reader = new BufferedReader(csvStreamReader);
            String line = "";
            try {
                // A line without a comma throws ArrayIndexOutOfBoundsException, which the
                // IOException handlers here do not catch.
                while ((line = reader.readLine()) != null) {
                    String[] parsedLine = line.split(",");
                    countryList.add(parsedLine[0].trim());
                    countryAlpha.add(parsedLine[1].trim());
                    countryNameHashMap.put(parsedLine[1].trim(), parsedLine[0].trim());
                    if(parsedLine.length > 2){
                        countryNumberHashMap.put(parsedLine[0].trim(), parsedLine[parsedLine.length -1].trim());
                    }
                }
            } catch (IOException e1) {
            } finally {
                // An IOException while reading ends the loop silently and keeps the rows read so
                // far. Closing the reader also closes the asset stream under it.
                try {
                    csvStreamReader.close();
                } catch (IOException e) {

                }

            }
        } catch (IOException e) {
            // If the asset cannot be opened, countryList holds only the prompt row and both maps
            // stay empty.
            e.printStackTrace();
        }
        return emergencyList;
    }

    /**
     * Index 0 is a header row, so a radius string from the server maps to its position: "10" is
     * index 4, and a value not in the list makes setValuesToForm fall back to index 0.
     */
    private void setUpDistanceList() {
        radiusList = new ArrayList<>();
        radiusList.add("Select Radius (KM)");
        radiusList.add("1");
        radiusList.add("3");
        radiusList.add("5");
        radiusList.add("10");
        radiusList.add("20");
        radiusList.add("50");
        radiusList.add("100");
    }

    private void buildGoogleApiClient() {
        // Returns at once when the client exists, so repeated calls never build a second one.
        // enableAutoManage ties the client to this activity's lifecycle and makes the activity its
        // connection-failure listener.
        if (mGoogleApiClient != null) {
            return;
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .addApi(LocationServices.API)
                    .build();
        }

        mGoogleApiClient.connect();
    }

    private void initializeUi() {
        notifyUsersCB = (CheckBox) findViewById(R.id.notify_contact);
        sent_notification = (CheckBox) findViewById(R.id.send_notification);
        sound_notification = (CheckBox) findViewById(R.id.sound_notification);
        isShakeActivated = (CheckBox) findViewById(R.id.isShakeActivated);
        shareMyLocation = (CheckBox) findViewById(R.id.share_my_location);
        notifyResponder = (CheckBox) findViewById(R.id.send_responder_notification);
        recieveLocationNotification = (CheckBox) findViewById(R.id.recieve_panic_notification);

        // Five boxes are restored from saved states here, and notify_contact and send_notification
        // default to checked. shareMyLocation and the receive box are set only from the server
        // reply, in setValuesToForm.
        notifyUsersCB.setChecked(preferences.getBoolean("notify_contact", true));
        sent_notification.setChecked(preferences.getBoolean("send_notification", true));
        notifyResponder.setChecked(preferences.getBoolean("notify_responder", false));
        sound_notification.setChecked(preferences.getBoolean("muteAlerts", false));
        isShakeActivated.setChecked(preferences.getBoolean("isShakeActivated", false));
        // These three listeners save at once; the other check boxes are saved only by
        // saveCheckBoxStates on submit.
        sound_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.edit().putBoolean("muteAlerts", b).apply();
            }
        });

        isShakeActivated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.edit().putBoolean("isShakeActivated", b).apply();
                // Turning shake on also asks for the overlay permission, which requestPermission
                // does only on API 28 and above.
                if (b){
                    requestPermission();
                }
            }
        });

        shareMyLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The consent dialog appears only when the box is turned on while the stored flag
                // is false. setValuesToForm can therefore restore a server value of 1 without
                // showing it, because it stores the flag before it checks the box.
                if(b && !preferences.getBoolean("shareMyLocation", false)){
                    showShareLocationConfirmationDialog();
                }
            }
        });

        notifyResponder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.edit().putBoolean("notify_responder", b).apply();
            }
        });

        tvCurrentLocation = (TextView) findViewById(R.id.tv_current_location);
        tvMapLocation = (TextView) findViewById(R.id.tv_map_location);
        locationByGps = (LinearLayout) findViewById(R.id.ll_location_bygps);
        locationByMap = (LinearLayout) findViewById(R.id.ll_location_bymap);
        locationProgressBar = (ProgressBar) findViewById(R.id.progress_bar_small);

        // map_text and current_text record which location source was used last.
        // isLocaitonAvailable and the map dialog's OK button each set one of them true and the
        // other false.
        if (preferences.getBoolean("map_text", false)) {
            tvMapLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
        }
        if (preferences.getBoolean("current_text", false)) {
            tvCurrentLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
        }

        contact1ET = (AutoCompleteTextView) findViewById(R.id.contact1);
        contact2ET = (AutoCompleteTextView) findViewById(R.id.contact2);
        contact3ET = (AutoCompleteTextView) findViewById(R.id.contact3);
        contact4ET = (AutoCompleteTextView) findViewById(R.id.contact4);
        contact5ET = (AutoCompleteTextView) findViewById(R.id.contact5);

        fnameET = (EditText) findViewById(R.id.firstName);
        lnameET = (EditText) findViewById(R.id.lastName);
        emailET = (EditText) findViewById(R.id.email);
        cemailET = (EditText) findViewById(R.id.confirm_email);
        mobileET = (EditText) findViewById(R.id.mobile);
        companyNumberET = (EditText) findViewById(R.id.emergency_number);
        addImage = (ImageView) findViewById(R.id.thumbnail);
        addImgProgressBar = (ProgressBar) findViewById(R.id.progbar_add_image);
        progressBarOnSubmit = (ProgressBar) findViewById(R.id.probar_onsubmit);
        companySpinner = (Spinner) findViewById(R.id.spinner);
        countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
        spinnerRange = (Spinner) findViewById(R.id.spinnerRange);
        btnRegisterUser = (Button) findViewById(R.id.btn_save_details);
    }


    private void eventHandling() {
        locationByGps.setOnClickListener(this);
        locationByMap.setOnClickListener(this);

        // The adapter wraps radiusList, which setUpDistanceList must already have filled.
        ArrayAdapter radiusAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1,
                radiusList);
        spinnerRange.setAdapter(radiusAdapter);
        spinnerRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header, so leaving it selected sends a radius of "5". Any
                // other position sends its own text: position 3 also gives "5" and position 7
                // gives "100".
                if (i == 0) {
                    radius = "5";
                } else {
                    radius = spinnerRange.getSelectedItem().toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Starts the company list request before the listener below is attached. processList later
        // replaces the adapter and the selection.
        initializeCompanySpinner(1);
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                Log.d("Tag", "Position:     "+pos);
                companySpinnerPosition = pos;
                String str=  adapterView.getItemAtPosition(pos).toString().trim();
                // Keeps the text before the first " @", so "Name @123" becomes "Name". Entries
                // built by processList hold only the name and pass through unchanged.
                str = str.split(" @")[0];
                companyName = str;
                Log.d(TAG, "onItemSelected: "+companyName);
                // The chosen name is stored as company_name and then looked up in the company
                // models, which sets the responder preferences and may select the same index
                // again.
                setCompanyName(context, "company_name", companyName);
                getCurrentCompanyDetails(getCompanyName(context, "company_name"));
                // For Namibia the number comes from companyNumbersList at the same position, since
                // processList builds names and numbers in parallel. Otherwise it is the text after
                // "@" in the spinner item, so "Name@123" gives "123", and an item without "@"
                // leaves the field as it is.
                if(companyNumbersList != null && companyNumbersList.size() != 0
                        && countryName.equalsIgnoreCase("Namibia")){
                    Log.d(TAG, "onItemSelected companyNumber: "+companyNumbersList.get(pos));
                    companyNumberET.setText(companyNumbersList.get(pos));
                }else {
                    Adapter adapter = companySpinner.getAdapter();
                    int count = adapter.getCount();
                    List<String> value = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {
                        String str1 = (String) adapter.getItem(i);
                        value.add(str1);
                    }
                    String sp[] = value.get(pos).split("@");
                    if(sp.length > 1) {
                        companyNumberET.setText(sp[1]);
                    }
                }

                // When the name contains either of two particular branch names, the fifth contact
                // gets that branch's SMS number from resources. Any other company runs
                // clearContact.
                if(companyName.contains("Pro-Tech Walvis Bay")){
                    contact5ET.setText(getString(R.string.sms_number_walvis_bay));
                }else if(companyName.contains("Pro-Tech Swakopmund")){
                    contact5ET.setText(getString(R.string.sms_number_swakopmund));
                }else {
                    clearContact();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnRegisterUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerUser();
            }
        });
    }

    /**
     * Empties the fifth contact only when it still holds one of the two branch numbers, so a
     * number the user typed there survives a change of company.
     */
    private void clearContact(){
        if(contact5ET.getText().toString().equals(getString(R.string.sms_number_walvis_bay)) || contact5ET.getText().toString().equals(getString(R.string.sms_number_swakopmund))){
            contact5ET.setText("");
        }
    }

    /**
     * Starts the asynchronous company fetch and then, before any reply arrives, selects
     * companyName again in whatever adapter the spinner holds now. That reselection runs only when
     * countryName matches the countryName saved by an earlier successful upload.
     */
    protected void initializeCompanySpinner(int pos) {

        if (!countrySelected.equals("")) {
            if(new Connectivity(Registration.this).isAvailable()){
                getCompanyListFromServer();
            }else{
                ScreenSupport.showInternetErrorPopup(Registration.this);
            }
            if (countryName.equalsIgnoreCase(preferences.getString("countryName", ""))) {
                Adapter adapter = companySpinner.getAdapter();
                int count = adapter.getCount();
                List<String> value = new ArrayList<String>(count);
                for (int i = 0; i < count; i++) {
                    String str = (String) adapter.getItem(i);
                    value.add(str);
                    Log.i("value", ":" + str);
                }
                int spinnerPositionCompany = value.indexOf(companyName);
                companySpinner.setSelection(spinnerPositionCompany);
            }
        }
    }

    /**
     * On API 28 and above, while the stored grant flag is false, opens the system screen for
     * drawing over other apps. onActivityResult checks the outcome and sets the flag once
     * Settings.canDrawOverlays reports true.
     */
    private void requestPermission(){
        if (Build.VERSION.SDK_INT >= 28) {
            if (!preferences.getBoolean("overlay_permission_granted", false)){
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,  Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        }
    }


    /**
     * The token lives in a separate preferences file, not the default one. regId becomes null when
     * it is absent, and the upload then leaves out device_token.
     */
    public void gcm_id() {
        SharedPreferences prefs = getSharedPreferences("successive_firebase", Context.MODE_PRIVATE);
        regId = prefs.getString("regId", null);
    }

    /**
     * Posts the encrypted device id and company name, then decrypts the reply. When data.success
     * is "1" the whole data object goes to setValuesToForm, which reads user_info inside it. Any
     * other value means the server has no stored user, and the information popup is shown.
     */
    private void getUserDetails() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.GET_USER_DETAILS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "EncryptedResponse: "+response);
                        String str = null;
                        try {
                            // A failed decryption leaves str null, so the parse below fails, one
                            // of the catch blocks swallows it, and the form stays untouched.
                            str = new AESBase64Wrapper().decodeAndDecrypt(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "GETDetails:onResponse: "+str);

                        try {
                            JSONObject jsobj = new JSONObject(str);
                            jsobj = jsobj.getJSONObject("data");
                            if (jsobj.getString("success").equalsIgnoreCase("1")) {
                                setValuesToForm(jsobj);
                            }else{
                                showInformationPopup();
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Both callbacks hide the progress bar that getParams showed.
                        progressBarOnSubmit.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        // A message is shown only when the error carries a body that is JSON with
                        // a "Message" key. A timeout has no body and shows nothing.
                        try {
                            if(networkResponse != null) {
                                String errorString =  new String(networkResponse.data);
                                JSONObject errorObj = new JSONObject(errorString);
                                String error_message = errorObj.getString("Message");
                                Toast.makeText(Registration.this, error_message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        progressBarOnSubmit.setVisibility(View.GONE);

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("imei", imei_no);
                    // companyName is still null on a first launch, and JSONObject.put with a null
                    // value removes the key. The name stored under company_name is therefore sent
                    // whenever it is non-blank.
                    obj.put("security_company_name", companyName);
                    if(!getCompanyName(context, "company_name").trim().equals("")){
                        obj.put("security_company_name", getCompanyName(context, "company_name").trim());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedReq = new AESBase64Wrapper().encryptAndEncode(obj.toString());
                params.put("token", encryptedReq);
                Log.d("JSON", obj.toString());
                Log.d("Encypted JSON", encryptedReq);
                Log.d("Request", params.toString());
                // Volley calls getParams on its network thread, so the progress bar has to be
                // shown through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarOnSubmit.setVisibility(View.VISIBLE);
                    }
                });
                return params;
            }
        };

        // 30 second initial timeout and 5 retries. With a backoff multiplier of 1.0 Volley doubles
        // the timeout after each attempt, giving 30, 60, 120, 240, 480 and 960 seconds over six
        // attempts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                5, 1.0f));
        MyVolley.getInstance(Registration.this).addToRequestQueue(stringRequest);
    }

    /**
     * Formats today's date as day-month-year with two-digit day and month, in the default time
     * zone. The upload's registrationDate field is formatted separately, as year-month-day with
     * the time.
     */
    private String getRegistrationDate(){
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String reportDate = sdf.format(cal.getTime());
        return reportDate;
    }


    /**
     * The SIM operator name, which TelephonyManager returns as an empty string when no SIM is
     * ready.
     */
    private String getNetwork(){
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = tManager.getSimOperatorName();
        return carrierName;
    }

    private String getCountryAlpha(){
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tManager.getSimCountryIso();
        return iso;
    }

    /**
     * Capitalises the first letter of the manufacturer and appends the model, so "acme" with model
     * "X1" gives "Acme X1". An empty manufacturer would make substring throw.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + model;
    }

    /**
     * Without READ_PHONE_STATE it returns "" at once and leaves device_name and network_provider
     * unset. With the permission, a null device id falls back to Settings.Secure.ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    private String getDeviceDetails() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String  imei = telephonyManager.getDeviceId();
        device_name = getDeviceName();
        network_provider = getNetwork();
        if (imei==null) imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return imei;
    }

    /**
     * Copies every field into its member before validate reads them. The upload and the SMS thread
     * read the same members later, so they must be set here first.
     */
    private void registerUser() {
        fname = fnameET.getText().toString().trim();
        lname = lnameET.getText().toString().trim();
        email = emailET.getText().toString().trim();
        cemail = cemailET.getText().toString().trim();
        mobile = mobileET.getText().toString().trim();

        companyNumber = companyNumberET.getText().toString().trim();
        // Takes the whole spinner item text, which after processList is just the company name.
        companyName = companySpinner.getSelectedItem().toString();
        contact1 = contact1ET.getText().toString().trim();
        contact2 = contact2ET.getText().toString().trim();
        contact3 = contact3ET.getText().toString().trim();
        contact4 = contact4ET.getText().toString().trim();
        contact5 = contact5ET.getText().toString().trim();

        if (validate()) {
            // saveCheckBoxStates must run before sendSmsToSelectedContact, which reads notify_contact
            // from preferences. It must also run before the upload, which sends the 0/1 flags it sets.
            saveCheckBoxStates();
            // Loads regId now so the upload can include the current push token.
            gcm_id();

            if(new Connectivity(Registration.this).isAvailable()){
                // The SMS thread and the upload start together, so new contacts are messaged even
                // if the upload then fails. When offline neither starts, although the check box
                // states were already saved.
                sendSmsToSelectedContact();
                new UploadDataToURl().execute();
            }else{
                ScreenSupport.showInternetErrorPopup(Registration.this);
            }
        }
    }

    private final void focusOnView(final View view) {
        view.requestFocus();
        view.scrollTo(0, view.getTop());
    }

    /**
     * Checks run in a fixed order and stop at the first failure, marking that field with an error
     * and focusing it: names, email and its confirmation, mobile, location, company, emergency
     * number, then contacts. Contact 1 must be non-empty, while contacts 2 to 5 may be empty
     * because validPhoneNumber accepts an empty string.
     */
    private boolean validate() {
        if (fname.length() == 0) {
            fnameET.setError("First name required!");
            focusOnView(fnameET);
            return false;
        } else if (lname.length() == 0) {
            lnameET.setError("Surname required!");
            focusOnView(lnameET);
            return false;

        } else if (email.length() == 0) {
            emailET.setError("Email required!");
            focusOnView(emailET);
            return false;
        } else if (validEmail(email) == false) {
            emailET.setError("Email not vaild!");
            focusOnView(emailET);
            return false;
        } else if (cemail.length() == 0) {
            cemailET.setError("Confirm email!");
            focusOnView(cemailET);
            return false;
        } else if (validEmail(cemail) == false) {
            cemailET.setError("Email not vaild!");
            focusOnView(cemailET);
            return false;
        } else if (cemail.equals(email) == false) {
            cemailET.setError("Confirm email not matched!");
            return false;
        } else if (mobile.length() == 0) {
            mobileET.setError("Mobile number required!");
            focusOnView(mobileET);
            return false;
        } else if (validPhoneNumber(mobile) == false) {
            mobileET.setError("Please enter correct Mobile number required!");
            focusOnView(mobileET);
            return false;
        } else if(latitude == 0 && longitude == 0){
            tvCurrentLocation.setError("Please Select Location");
            focusOnView(tvCurrentLocation);
            return false;
        }else if (companyName == null || companyName.equalsIgnoreCase("Select the security company from list*")) {
            showErrorPopup("Please select a security company.");
            return false;
        }
        else if (companyNumber.length() == 0) {
            companyNumberET.setError("Emergency number required!");
            focusOnView(companyNumberET);
            return false;
        } else if (contact1.length() == 0) {
            contact1ET.setError("Required!");
            focusOnView(contact1ET);
            return false;
        }
        else if (validPhoneNumber(contact1) == false) {
            contact1ET.setError("Please enter correct contact number!");
            focusOnView(contact1ET);
            return false;
        } else if (validPhoneNumber(contact2) == false) {
            contact2ET.setError("Please enter correct contact number!");
            focusOnView(contact2ET);
            return false;
        } else if (validPhoneNumber(contact3) == false) {
            contact3ET.setError("Please enter correct contact number!");
            focusOnView(contact3ET);
            return false;
        } else if (validPhoneNumber(contact4) == false) {
            contact4ET.setError("Please enter correct contact number!");
            focusOnView(contact4ET);
            return false;
        } else if (validPhoneNumber(contact5) == false) {
            contact5ET.setError("Please enter correct contact number!");
            focusOnView(contact5ET);
            return false;
        }
        return true;
    }

    // An empty number is accepted; a number made only of zeros is not.
    public boolean validPhoneNumber(String phone) {
        // Returns true at the first character that is not '0', so "0812" passes and so does "+".
        // "000" returns false once the loop ends.
        if (phone.length() != 0) {
            for (int i = 0; i < phone.length(); i++) {
                if (phone.charAt(i) == '0') {

                } else {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the platform's email address pattern and requires the whole string to match, not just
     * part of it.
     */
    private boolean validEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    /**
     * The request code is the contact slot, 1 to 5, and onActivityResult writes the returned
     * number into that slot. Clicks on other views do nothing.
     */
    public void openContactList(View v) {
        switch (v.getId()) {
            case R.id.add_cont1:
                startActivityForResult(new Intent(this, ContactList.class), 1);
                break;
            case R.id.add_cont2:
                startActivityForResult(new Intent(this, ContactList.class), 2);
                break;

            case R.id.add_cont3:
                startActivityForResult(new Intent(this, ContactList.class), 3);
                break;

            case R.id.add_cont4:
                startActivityForResult(new Intent(this, ContactList.class), 4);
                break;

            case R.id.add_cont5:
                startActivityForResult(new Intent(this, ContactList.class), 5);
                break;
        }
    }

    /**
     * Handles several unrelated results one after another: the overlay permission screen, code
     * 20001 while location is still off, contact picks 1 to 5 and the crop result. The "number"
     * extra is read for every result and stays "" when data is null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "OnActivityResult");
        String number = "";
        if (data != null) {
            number = data.getStringExtra("number");
        }

        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= 28) {
                if (!Settings.canDrawOverlays(context)){
                    // Overlay permission still missing, ask again
                    requestPermission();
                }else  {
                    preferences.edit().putBoolean("overlay_permission_granted", true).apply();
                }
            }
        }

        // After code 20001, if neither location provider is on, the spinner is hidden, the GPS row
        // shows again and both location labels turn white.
        if (requestCode == 20001 && !isGpsEnable()) {
            locationProgressBar.setVisibility(View.GONE);
            locationByGps.setVisibility(View.VISIBLE);
            tvMapLocation.setTextColor(getResources().getColor(R.color.white));
            tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
        }

        // Request codes 1 to 5 come from openContactList and map to the five contact fields.
        switch (requestCode) {

            case (1):
                // A cancelled pick leaves the field unchanged. On success the cursor moves to the
                // end of the new number.
                if (resultCode == RESULT_OK) {
                    contact1ET.setText(number);
                    contact1ET.requestFocus();
                    contact1ET.setSelection(contact1ET.getText().length());
                }
                break;
            case (2):
                if (resultCode == RESULT_OK) {
                    contact2ET.setText(number);
                    contact2ET.requestFocus();
                    contact2ET.setSelection(contact2ET.getText().length());
                }
                break;
            case (3):
                if (resultCode == RESULT_OK) {
                    contact3ET.setText(number);
                    contact3ET.requestFocus();
                    contact3ET.setSelection(contact3ET.getText().length());
                }
                break;
            case (4):
                if (resultCode == RESULT_OK) {
                    contact4ET.setText(number);
                    contact4ET.requestFocus();
                    contact4ET.setSelection(contact4ET.getText().length());
                }
                break;
            case (5):
                if (resultCode == RESULT_OK) {
                    contact5ET.setText(number);
                    contact5ET.requestFocus();
                    contact5ET.setSelection(contact5ET.getText().length());
                }
                break;
        }

        Log.i(TAG, "File Path : " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);


        // A successful crop keeps the URI, which onResume and onSaveInstanceState reuse. loadImage
        // displays it and sets photoTaken once Picasso finishes.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                mImageCaptureUri = result.getUri();
                loadImage(addImage, mImageCaptureUri, addImgProgressBar);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }

    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        switch (v.getId()) {
            case R.id.contact1:
                if (hasFocus) {

                } else {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.contact2:
                if (hasFocus) {

                } else {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
            case R.id.contact3:
                if (hasFocus) {

                } else {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
            case R.id.contact4:
                if (hasFocus) {

                } else {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
            case R.id.contact5:
                break;
            default:
                return;
        }
        if (hasFocus) {
            Toast.makeText(this, "hasFocus", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the last fix from GPSLocationService into the shared fields. It returns true only
     * when a provider is enabled and a fix with a non-zero latitude exists, and on success it also
     * marks the GPS source in preferences and recolours the labels.
     */
    private boolean isLocaitonAvailable() {
        boolean isAvailable = false;
        // Needs both a network connection and an enabled location provider. Any failure hides the
        // spinner and returns false without touching latitude/longitude.
        if(new Connectivity(Registration.this).isAvailable()){
            Location location = gpsLocationService.getLocation();
            if(isGpsEnable()){
                if (location != null) {
                    // Only latitude is tested for zero, so a fix with a non-zero latitude is used
                    // even when its longitude is 0.
                    if(location.getLatitude() != 0){
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        accuracy = location.getAccuracy();
                        altitude = location.getAltitude();
                        provider = location.getProvider();
                        StringBuilder sb = new StringBuilder();
                        sb.append("Latitude: " + latitude + "\n");
                        sb.append("Longitude: " + longitude + "\n");
                        sb.append("Altitude: " + altitude + "\n");
                        sb.append("Accuracy: " + accuracy + "\n");
                        sb.append("Provider: " + provider + "\n");
                        Log.d(TAG, "isLocaitonAvailable:" + sb.toString() + "");
                        isAvailable =  true;
                        locationProgressBar.setVisibility(View.GONE);
                        locationByGps.setVisibility(View.VISIBLE);
                        // Makes the GPS label the highlighted one on the next launch, matching
                        // what initializeUi reads.
                        editor = preferences.edit();
                        editor.putBoolean("current_text", true);
                        editor.putBoolean("map_text", false);
                        editor.apply();
                        tvMapLocation.setTextColor(getResources().getColor(R.color.white));
                        tvCurrentLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
                        Toast.makeText(Registration.this, "Location Update !", Toast.LENGTH_SHORT).show();

                    }else {
                        isAvailable = false;
                        locationProgressBar.setVisibility(View.GONE);
                        Toast.makeText(Registration.this, "Please try again!", Toast.LENGTH_SHORT).show();
                    }


                }
                else {
                    isAvailable = false;
                    locationProgressBar.setVisibility(View.GONE);
                    Toast.makeText(Registration.this, "Please try again!", Toast.LENGTH_SHORT).show();
                }

            }else {
                isAvailable = false;
                locationProgressBar.setVisibility(View.GONE);
                Toast.makeText(Registration.this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
            }

        }else {
            isAvailable =  false;
            Toast.makeText(Registration.this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }

        return isAvailable;
    }

    /**
     * Shows the map dialog and, when a location is already set, drops a marker there and zooms the
     * camera to level 16. The OK and Cancel listeners are attached again on every open and replace
     * the earlier ones.
     */
    private void locationByMarker() {
        dialog.show();
        // This test uses &&, so a location with one zero coordinate opens without a marker.
        if(latitude != 0 && longitude != 0){
            LatLng point = new LatLng(latitude, longitude);
            map.addMarker(new MarkerOptions().position(point));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16.0f));
        }
        // The OK button marks the map as the location source. Cancel only closes the dialog,
        // because a point tapped on the map has already been stored in latitude/longitude by onMapClick.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    editor = preferences.edit();
                    editor.putBoolean("map_text", true);
                    editor.putBoolean("current_text", false);
                    editor.apply();
                    tvMapLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
                    dialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * Turns each relevant check box into a 0 or 1 int for the upload and writes the boxes' states
     * to preferences in one apply. It always returns true.
     */
    public boolean saveCheckBoxStates() {
        editor = preferences.edit();
        sendNotificationInt = sent_notification.isChecked() ? 1 : 0;
        shareMyLocationInt = shareMyLocation.isChecked() ? 1 : 0;
        recieveLocationNotificationInt = recieveLocationNotification.isChecked() ? 1 : 0;
        notifyResponderNotificationInt = notifyResponder.isChecked() ? 1 : 0;

        Log.d(TAG, "saveCheckBoxStates: sendNotificationInt:"+sendNotificationInt+"-shareMyLocationInt:"+shareMyLocationInt+
                "-recieveLocationNotificationInt:"+recieveLocationNotificationInt+":");

        editor.putBoolean("send_notification", sent_notification.isChecked());
        editor.putBoolean("muteAlert", sound_notification.isChecked());
        editor.putBoolean("isShakeActivated", isShakeActivated.isChecked());
        editor.putBoolean("notify_contact", notifyUsersCB.isChecked());
        editor.putBoolean("shareMyLocation", shareMyLocation.isChecked());
        editor.putBoolean("recieveLocationNotification", recieveLocationNotification.isChecked());
        editor.putBoolean("notifyResponder", notifyResponder.isChecked());


        editor.apply();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.registration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the exit item does anything, but every item is reported as handled.
        int id = item.getItemId();
        if (id == R.id.exit) {
            finish();
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * The map row opens the map dialog. The GPS row shows the small spinner and reads the current
     * fix, and turns the GPS label white when no fix is usable.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_location_bymap:
                locationByMarker();
                break;
            case R.id.ll_location_bygps:
                locationProgressBar.setVisibility(View.VISIBLE);
                if(!isLocaitonAvailable()){
                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Reconnects the Play services client that onStop disconnected, and sets in_front to true
        // while this screen is in the foreground. onPause sets it back to false.
        super.onResume();

        try {
            mGoogleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Registration", "OnResume");
        preferences.edit().putBoolean("in_front", true)
                .apply();
        AppEventsLogger.activateApp(this);

        // Restores spinner positions kept from earlier selections. Position 0 is the default and
        // is not restored.
        if(countrySpinnerPosition != 0){
            countrySpinner.setSelection(countrySpinnerPosition);
        }
        if(companySpinnerPosition != 0){
            companySpinner.setSelection(companySpinnerPosition);
        }

        // Picks the photo source in order: a cropped image URI, then the server photo URL, then
        // the placeholder. A cropped file is first decoded and shown directly, then loaded through
        // Picasso, which sets photo and photoTaken on success.
        if(mImageCaptureUri != null){
            Log.d(TAG, "onResume: "+mImageCaptureUri.getPath());
            photo = decodeMyFile(new File(mImageCaptureUri.getPath()));
            addImage.setImageBitmap(photo);
            loadImage(addImage, mImageCaptureUri, addImgProgressBar);
        }else if(photo_url!= null){
            Log.d(TAG, "onResume: "+ photo_url);
            addImgProgressBar.setVisibility(View.VISIBLE);
            // Once setValuesToForm has set photo_url, the server photo is loaded again on every
            // resume.
            Picasso.with(this).load(photo_url).fit().placeholder(R.drawable.notavailable).centerInside()
                    .into(addImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            addImgProgressBar.setVisibility(View.GONE);
                            photoTaken = true;
                            photo = ((BitmapDrawable)addImage.getDrawable()).getBitmap();
                            Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                        }

                        @Override
                        public void onError() {
                            addImgProgressBar.setVisibility(View.GONE);
                            Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                        }
                    });
        }else{
            addImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.notavailable));
        }
    }

    @Override
    protected void onPause() {
        Constants.APP_SECURITY_ID = "2131689518";
        super.onPause();
        // in_front stays false whenever the screen is not in the foreground.
        preferences.edit().putBoolean("in_front", false)
                .apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Disconnect failures are ignored, so stopping always completes.
            mGoogleApiClient.disconnect();
        } catch (Exception e) {

        }
        cancelDownload = true;
    }

    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        super.onDestroy();
    }
    /**
     * Reads the given key from the default preferences and returns "" when it was never written,
     * which callers treat as no company.
     */
    public String getCompanyName(Context context, String key) {
        return preferences.getString(key, "");
    }
    public void setCompanyName(Context context, String key, String value) {
        // apply writes to disk later, but a read right after it already sees the new value. The
        // company listener depends on this when it stores a name and reads it back at once.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Fills the form from data.user_info of the stored details reply. Every getString throws
     * JSONException when its key is missing, and that ends the filling at that point, so fields
     * after the missing key keep their old values.
     */
    public void setValuesToForm(JSONObject jsobj) {
        if(jsobj != null) {
            try {
                jsobj = jsobj.getJSONObject("user_info");
                // A server radius of "10" maps to index 4 in radiusList. A value that is not
                // present selects the header, which the listener turns into "5".
                int spinnerPosition = radiusList.indexOf(jsobj.getString("radius").trim());
                if (spinnerPosition != -1) {
                    spinnerRange.setSelection(spinnerPosition);
                } else {
                    spinnerRange.setSelection(0);
                }
                // Starts a fresh company list request. The selection below uses whatever adapter
                // the spinner holds now; the name is also stored as company_name, so
                // processCompaniesList selects it again when the list arrives.
                initializeCompanySpinner(1);
                companyName = jsobj.getString("security_company_name");
                setCompanyName(context, "company_name", companyName);
                countryName = jsobj.getString("country_name");
                preferences.getString("COMPANY_NAME", "");
                preferences.getInt("OTHER_POSITION", 0);
                // A name other than "Other" is found among the spinner's current items and
                // selected by position. The spinner listener then derives the emergency number and
                // the responder flags for it.
                if (companyName != null && !companyName.equalsIgnoreCase("Other") ) {
                    Adapter adapter = companySpinner.getAdapter();
                    int count = adapter.getCount();
                    List<String> value = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {
                        String str = (String) adapter.getItem(i);
                        value.add(str);
                    }
                    int spinnerPositionCompany = value.indexOf(companyName);
                    companySpinner.setSelection(spinnerPositionCompany);

                } else if (companyName != null && companyName.equalsIgnoreCase("Other")) {
                    Adapter adapter = companySpinner.getAdapter();
                    int count = adapter.getCount();
                    List<String> value = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {
                        String str = (String) adapter.getItem(i);
                        value.add(str);
                    }
                }
                fnameET.setText(jsobj.getString("user_fname"));
                lnameET.setText(jsobj.getString("user_lname"));
                emailET.setText(jsobj.getString("user_email"));
                cemailET.setText(jsobj.getString("user_email"));
                mobileET.setText(jsobj.getString("user_mobile_no"));
                String contact1 = jsobj.getString("first_contact");
                String contact2 = jsobj.getString("second_contact");
                String contact3 = jsobj.getString("third_contact");
                String contact4 = jsobj.getString("fourth_contact");
                String contact5 = jsobj.getString("fifth_contact");
                contact1ET.setText(contact1);
                contact2ET.setText(contact2);
                contact3ET.setText(contact3);
                contact4ET.setText(contact4);
                contact5ET.setText(contact5);
                if (jsobj.has("share_my_location")) {
                    // The preference is written before the box is checked, so the shareMyLocation
                    // listener sees true and skips the consent dialog. Any value other than "0"
                    // counts as on.
                    preferences.edit().putBoolean("shareMyLocation", !jsobj.getString("share_my_location").equals("0")).apply();
                    shareMyLocation.setChecked(!jsobj.getString("share_my_location").equals("0"));
                }
                if (jsobj.has("receive_ppp_notification")) {
                    // A non-numeric value throws NumberFormatException, which escapes the
                    // JSONException handler and reaches the generic catch in getUserDetails, so
                    // every later field is skipped.
                    recieveLocationNotificationInt = Integer.parseInt(jsobj.getString("receive_ppp_notification"));
                    preferences.edit().putBoolean("recieveLocationNotification", recieveLocationNotificationInt != 0).apply();
                    recieveLocationNotification.setChecked(recieveLocationNotificationInt != 0);
                }
                if (jsobj.has("notify_responder")) {
                    notifyResponderNotificationInt = Integer.parseInt(jsobj.getString("notify_responder"));
                    preferences.edit().putBoolean("notifyResponder", notifyResponderNotificationInt != 0).apply();
                    notifyResponder.setChecked(notifyResponderNotificationInt != 0);
                }
                // check_load is set only after the first completed upload. Until then the stored
                // home coordinates are ignored and latitude/longitude are reset to 0, which validate treats
                // as no location chosen. Empty strings leave the previous values.
                if(preferences.getBoolean("check_load", false)){
                    if (!jsobj.getString("home_latitude").equals("") && !jsobj.getString("home_longitude").equals("")) {
                        // Double.parseDouble throws on text that is not a number, with the same
                        // effect as a failed parseInt above.
                        latitude = Double.parseDouble(jsobj.getString("home_latitude"));
                        longitude =Double.parseDouble(jsobj.getString("home_longitude"));
                    }
                }else {
                    latitude = 0;
                    longitude = 0;
                }
                if(jsobj.has("user_photo")){
                    // isDownloadingImage blocks captureImage until one of the callbacks runs. On
                    // success the displayed bitmap becomes photo, so a resubmit can upload it
                    // again.
                    photo_url = jsobj.getString("user_photo");
                    addImgProgressBar.setVisibility(View.VISIBLE);
                    isDownloadingImage = true;
                    Picasso.with(this).load(photo_url).fit().placeholder(R.drawable.notavailable).centerInside()
                            .into(addImage, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    isDownloadingImage = false;
                                    addImgProgressBar.setVisibility(View.GONE);
                                    photoTaken = true;
                                    photo = ((BitmapDrawable)addImage.getDrawable()).getBitmap();
                                    Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                                }

                                @Override
                                public void onError() {
                                    isDownloadingImage = false;
                                    addImgProgressBar.setVisibility(View.GONE);
                                    Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                                }
                            });
                }else {
                    addImgProgressBar.setVisibility(View.INVISIBLE);

                }
                companyNumberET.setText(jsobj.getString("emergency_no"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Back and outside touches cannot dismiss the dialog. Agreeing leaves the box checked and
     * refusing unchecks it, and neither choice writes the preference, which is saved on submit.
     */
    private void showShareLocationConfirmationDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(Registration.this);
        dialog.setMessage(getString(R.string.shareLocationConfirm));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.i_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(getString(R.string.not_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareMyLocation.setChecked(false);
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void showErrorPopup(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(Registration.this);
        dialog.setMessage("" + message);
        dialog.setCancelable(false);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Returns the first index whose entry contains companyName as a substring, so "Acme" matches
     * "Acme North" at index 1 of ["Other", "Acme North"]. Returns 0 when nothing matches.
     */
    private int getCompanyIndex(){

        for(int i =0; i < companyNameList.size(); i++){

            if(companyNameList.get(i).contains(companyName)){
                return i;
            }
        }
        return 0;
    }
    /**
     * getUserDetails shows this when the server has no stored details for this device.
     */
    private void showInformationPopup() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(Registration.this);
        dialog.setMessage("Please add your details and the details of your emergency contacts to activate your panic button. We keep your information private and we do not spam.");
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }


    /**
     * isCountryPopupOpened stays true until OK is pressed, because the dialog cannot be cancelled
     * any other way.
     */
    protected void showSelectCountryPopup() {
        isCountryPopupOpened = true;
        AlertDialog.Builder dialog = new AlertDialog.Builder(Registration.this);
        dialog.setMessage("You must select your country so we can provide emergency numbers in your country.");
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isCountryPopupOpened = false;
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Splits the message with divideMessage and sends it as a multipart SMS with one sent and one
     * delivered PendingIntent per part, so both receivers are broadcast for each part. Both
     * PendingIntents use request code 0 and flags 0 and are reused for every part. After sending,
     * a copy is inserted into the sent SMS provider.
     */
    private void sendSMS(String phoneNumber, String message)
    {
        Log.e(TAG, "sendSMS: CALLED");

        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(this, SmsSentReceiver.class), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(this, SmsDeliveredReceiver.class), 0);
        // Any exception, including a SecurityException when sending is not permitted, is logged
        // and swallowed, so that contact gets nothing and the caller moves on.
        try
        {
            SmsManager sms = SmsManager.getDefault();
            ArrayList<String> messageParts = sms.divideMessage(message);
            for (int i = 0; i < messageParts.size(); i++) {
                sentPendingIntents.add(i, sentPI);
                deliveredPendingIntents.add(i, deliveredPI);
            }
            sms.sendMultipartTextMessage(phoneNumber, null, messageParts, sentPendingIntents, deliveredPendingIntents);

            ContentValues values = new ContentValues();
            values.put("address", phoneNumber);
            values.put("body", message);
            this.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }




    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stores the map and, when Play services is available, enables zoom controls, the compass and
     * the my-location button. The my-location layer is turned on directly below API 23, or when
     * fine location is already granted; otherwise both location permissions are requested. Without
     * Play services the library's error dialog is shown with request code 10.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getBaseContext());
        if (errorCode == ConnectionResult.SUCCESS) {
            if (map != null) {
                mapUiSettings = map.getUiSettings();
                mapUiSettings.setZoomControlsEnabled(true);
                mapUiSettings.setCompassEnabled(true);
                mapUiSettings.setMyLocationButtonEnabled(true);
                if (Build.VERSION.SDK_INT >= 23) {
                String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    if (checkSelfPermission(PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,PERMISSIONS,REQUEST_ACCESS_FINE_LOCATION);
                    }else {
                        map.setMyLocationEnabled(true);
                    }
                } else {
                    map.setMyLocationEnabled(true);
                }
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        // Each tap clears every marker, including the one locationByMarker drew,
                        // places a new one at the tap and writes the coordinates straight into the
                        // shared fields.
                        map.clear();
                        map.addMarker(new MarkerOptions().position(point));
                        latitude = point.latitude;
                        longitude = point.longitude;
                        float zoom = map.getMaxZoomLevel();
                    }
                });
            }
        } else {
            int requestCode = 10;
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this,
                    errorCode, requestCode);
            dialog.show();
        }

    }

    /**
     * Builds the map dialog once and finds its OK and Cancel views. The map fragment is looked up
     * through the activity's fragment manager, and getMapAsync hands the map to onMapReady, so map
     * stays null until then.
     */
    private void dialogMap() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.map_dialog);
        okButton = (TextView) dialog.findViewById(R.id.ok);
        cancelButton = (TextView) dialog.findViewById(R.id.cancel);
        myFragmentManager = getSupportFragmentManager();
        mySupportMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map_id);
        mySupportMapFragment.getMapAsync(this);
    }

    /**
     * Splits each "name@number" entry into parallel name and number lists. split with limit -1
     * keeps a trailing empty part, so "Name@" gives the number "" instead of failing, while an
     * entry with no "@" throws ArrayIndexOutOfBoundsException. The spinner adapter is replaced
     * only for Namibia.
     */
    @Override
    public void processList(ArrayList<String> list) {
        ArrayList<String> companyNameList = new ArrayList<>();
        this.companyList = list;
        companyNumbersList = new ArrayList<>();
        for (int i = 0; i < companyList.size(); i++) {
            String companyName = companyList.get(i).split("@")[0];
            String companyNumber = companyList.get(i).split("@", -1)[1];
            Log.e(TAG, "processList: companyName -"+companyName+" companyNumber -"+companyNumber );
            companyNameList.add(companyName);
            companyNumbersList.add(companyNumber);
        }

        if(countryName.equalsIgnoreCase("Namibia")){
            ArrayAdapter<String> companySpinnerAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1,
                companyNameList);
        companySpinner.setAdapter(companySpinnerAdapter);
        }

        // COMPANY_NAME in upper case is a different key from company_name. When the country
        // matches the saved one, a companyName that differs from COMPANY_NAME is selected by name,
        // and one equal to it selects "Other". With COMPANY_NAME unset, for example, "Acme" is
        // looked up directly.
        String savedCompanyName = preferences.getString("COMPANY_NAME", "");
        if (countryName.equalsIgnoreCase(preferences.getString("countryName", ""))) {
            if (this.companyName != null && !this.companyName.equalsIgnoreCase(savedCompanyName)) {
                int spinnerPositionCompany = companyNameList.indexOf(this.companyName);
                companySpinner.setSelection(spinnerPositionCompany);
            } else if (this.companyName != null && this.companyName.equalsIgnoreCase(savedCompanyName)) {
                int spinnerPositionCompany = companyNameList.indexOf("Other");
                companySpinner.setSelection(spinnerPositionCompany);
            }
        }

        for (int j = 0, value = companyNameList.size(); j < value; j++) {
            String str = companyNameList.get(j);
            Log.i("value", "::" + str);
        }
    }
    /**
     * Keeps the fresh models and repeats the lookup for the stored company, so the responder
     * preferences match the new list.
     */
    @Override
    public void processCompaniesList(ArrayList<CompaniesModel> companiesModelArrayList) {
        this.companiesModelsList = companiesModelArrayList;
        getCurrentCompanyDetails(getCompanyName(context, "company_name"));
    }

    /**
     * Sets isResponderPartner and company_image for the named company. A blank name, the text
     * "null" or a country other than Namibia sets "0" and an empty image, and the method stops
     * there.
     */
    private void getCurrentCompanyDetails(String companyName) {
        Log.d(TAG, "getCurrentCompanyDetails: COMPANY NAME= "+companyName);
        if(companyName == null || companyName.isEmpty() || companyName.equals("null") || !countryName.equalsIgnoreCase("Namibia")){
            preferences.edit().putString("isResponderPartner", "0").apply();
            preferences.edit().putString("company_image", "").apply();
            return;
        }
        if(companiesModelsList.size()>0){
            // The first case-insensitive name match sets both preferences, selects its index and
            // stops. An "Other" entry met before any match sets "0" and its image. If no company
            // matches, the last "Other" values stay, and with neither, the preferences keep what
            // they held, such as the "1" from onCreate.
            for(int i = 0; i< companiesModelsList.size();i++){
                if(companiesModelsList.get(i).getCompanyName().equalsIgnoreCase(companyName)){
                    preferences.edit().putString("isResponderPartner", companiesModelsList.get(i).getIsResponderPartner()).apply();
                    preferences.edit().putString("company_image", companiesModelsList.get(i).getCompanyImage()).apply();
                    Log.d(TAG, "isResponderPartner: "+companiesModelsList.get(i).getIsResponderPartner());
                    // Selecting the index that is already selected does not fire onItemSelected
                    // again. This ends the chain from the spinner listener back into this method.
                    companySpinner.setSelection(i);
                    break;
                }else if(companiesModelsList.get(i).getCompanyName().equalsIgnoreCase("Other")){
                    preferences.edit().putString("isResponderPartner", "0").apply();
                    preferences.edit().putString("company_image", companiesModelsList.get(i).getCompanyImage()).apply();
                }

            }
        }
    }

    /**
     * True when either the GPS or the network provider is enabled. A provider whose check throws
     * counts as off.
     */
    private boolean isGpsEnable(){
        boolean  gpsEnabled = false;
        boolean  networkEnabled = false;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gpsEnabled || networkEnabled;
    }

    /**
     * Opens the cropper with a square frame and guidelines shown while touching. The result
     * returns to onActivityResult under the cropper's request code.
     */
    public void captureImage(View view){
        if(!isDownloadingImage) {
            CropImage.activity(null)
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .setAspectRatio(1, 1)
                    .start(this);
        }else {
            Toast.makeText(this,"Please wait!Image downloading in progress.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes a downsampled, EXIF-rotated bitmap in two passes: the first reads only the size, and
     * the second decodes with the chosen inSampleSize. Returns null on FileNotFoundException or
     * IOException.
     */
    private Bitmap decodeMyFile(File f1) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f1.getPath(), options);

            Matrix matrix = new Matrix();
            int scale = 1;
            // Doubles scale while both halves at the current scale are at least 300 pixels and
            // scale is at most 8, so it ends at 16 or less. A 4000 by 3000 image goes 1, 2, 4, 8
            // and stops at 8 because 4000/8/2 is 250, which decodes to about 500 by 375.
            while (true) {
                if (options.outWidth / scale / 2 >= 300
                        && options.outHeight / scale / 2 >= 300
                        && scale <= 8)
                    scale *= 2;
                else
                    break;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            ExifInterface exif = new ExifInterface(f1.toString());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Orientations other than the three rotations, flips included, are decoded without
            // rotation.
            switch (orientation) {
                default:
                    matrix.postRotate(0);
                    Bitmap bitmap3 = BitmapFactory.decodeFile(
                            f1.getPath(), o2);
                    return Bitmap.createBitmap(bitmap3, 0, 0,
                            bitmap3.getWidth(), bitmap3.getHeight(), matrix,
                            true);
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    Bitmap bitmap2 = BitmapFactory.decodeFile(
                            f1.getPath(), o2);
                    return Bitmap.createBitmap(bitmap2, 0, 0,
                            bitmap2.getWidth(), bitmap2.getHeight(), matrix,
                            true);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    Bitmap bitmap1 = BitmapFactory.decodeFile(
                            f1.getPath(), o2);
                    return Bitmap.createBitmap(bitmap1, 0, 0,
                            bitmap1.getWidth(), bitmap1.getHeight(), matrix,
                            true);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    Bitmap bitmap = BitmapFactory.decodeFile(
                            f1.getPath(), o2);
                    return Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the image with Picasso, fitted and centred inside the view, and on success takes the
     * displayed bitmap as photo and sets photoTaken. The stored bitmap is the fitted display size,
     * and that is what the upload compresses.
     */
    private void loadImage(ImageView bmImage, Uri imageUri, final ProgressBar progbar) {
        addImgProgressBar.setVisibility(View.VISIBLE);
        Picasso.with(this).load(imageUri).fit().placeholder(R.drawable.notavailable).centerInside()
                .into(bmImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progbar.setVisibility(View.GONE);
                        photoTaken = true;
                        photo = ((BitmapDrawable)addImage.getDrawable()).getBitmap();
                        Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                    }

                    @Override
                    public void onError() {
                        progbar.setVisibility(View.GONE);
                        Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                    }
                });
    }

    /**
     * The registration upload: onPreExecute writes the photo to the cache directory,
     * doInBackground posts it with the encrypted form, and onPostExecute leaves the screen once
     * the server took it.
     */
    public class UploadDataToURl extends AsyncTask<Context, Integer, Boolean> {
        /**
         * Path of the PNG written in onPreExecute. It stays null when the photo was not written,
         * and then no file part is added.
         */
        Uri imageToSendUri;
        MultipartUtility multipartUtility;
        // Shown when the upload fails; a server's error reply {"Message": ...} replaces it.
        String errorMessage = "Please try again!";

        @Override
        protected void onPreExecute() {
            progressBarOnSubmit.setVisibility(View.VISIBLE);
            // The name is fixed, so each upload overwrites the same cache file, and onPostExecute
            // deletes it.
            String filePhotoName = "myBitamp.png";
            String cacheDirPath = getCacheDir().getAbsolutePath();
            FileOutputStream fos = null;
            try {
                // On API 23 and above, without WRITE_EXTERNAL_STORAGE, this only requests the
                // permission and opens no file on this attempt, so the form goes without the photo.
                if (Build.VERSION.SDK_INT>=23)
                    {
                    String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (checkSelfPermission(PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(Registration.this,PERMISSIONS,REQUEST_READ_EXTERNAL_STORAGE);
                    else
                      fos = new FileOutputStream(cacheDirPath + "/" + filePhotoName);
                    }
                else
                    fos = new FileOutputStream(cacheDirPath + "/" + filePhotoName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(photoTaken && fos != null){
                // PNG is lossless, so the quality value of 100 has no effect.
                photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
                imageToSendUri = Uri.parse(cacheDirPath + "/" + filePhotoName);
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        /**
         * Builds the multipart request, posts it and decides the result from the decrypted reply.
         * Any failure along the way leaves success null and returns false. errorMessage keeps its
         * default unless the error text was JSON with a Message key.
         */
        @Override
        protected Boolean doInBackground(Context... context) {
            String response = null;
            try {
                multipartUtility = new MultipartUtility(Constants.REGISTRATION_URL, "UTF-8");
                if (photoTaken && imageToSendUri != null) {
                    Log.d("Photo found----", "yes");
                    try {
                        multipartUtility.addFilePart("file", new File(imageToSendUri.getPath()));
                        Log.d("imageToSendUri", "" + imageToSendUri.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.gc();
                }

                JSONObject jsonObject = new JSONObject();
                // imei_no is "" when the phone-state permission was missing at start.
                jsonObject.put("imei",imei_no);
                jsonObject.put("device_name",device_name);
                jsonObject.put("network_provider",network_provider);
                // The timestamp is taken when the upload runs, in the device's default time zone.
                jsonObject.put("registrationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                jsonObject.put("user_fname",fname);
                jsonObject.put("user_lname",lname);
                jsonObject.put("user_mobile_no",mobile);
                jsonObject.put("user_email",email);
                jsonObject.put("user_street","");
                jsonObject.put("user_city","");
                jsonObject.put("emergency_no",companyNumber);
                jsonObject.put("first_contact",contact1);
                jsonObject.put("second_contact",contact2);
                jsonObject.put("third_contact",contact3);
                jsonObject.put("fourth_contact",contact4);
                jsonObject.put("fifth_contact",contact5);
                jsonObject.put("country_name",countrySelected);
                // Coordinates and flags are sent as strings; the flags are "0" or "1" as set by
                // saveCheckBoxStates.
                jsonObject.put("home_latitude",""+ latitude);
                jsonObject.put("home_longitude",""+ longitude);
                jsonObject.put("crime_notification",""+sendNotificationInt);
                jsonObject.put("share_my_location",""+shareMyLocationInt);
                jsonObject.put("receive_ppp_notification",recieveLocationNotificationInt+"");
                jsonObject.put("notify_responder",notifyResponderNotificationInt+"");
                if (regId != null && !regId.equals(""))
                    jsonObject.put("device_token",regId);
                jsonObject.put("radius",radius);
                if(companyName != null){
                    jsonObject.put("security_company_name",companyName.trim());
                    Log.d("security_company_name", companyName);

                }
                Log.d(TAG, "doInBackground: "+jsonObject.toString());
                String encryptedReq = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                multipartUtility.addFormField("token", encryptedReq);
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                // finish sends the request and returns the body. When it throws an IOException,
                // the exception's message is tried as JSON so that a server "Message" replaces
                // errorMessage.
                response = multipartUtility.finish();
                Log.d(TAG, "response::>> " + response);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    errorMessage = new JSONObject(e.getMessage()).getString("Message");
                } catch (Exception je) {
                    je.printStackTrace();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A null or undecryptable response throws here and is logged, leaving response
                // unchanged. Parsing it below then fails and success stays null.
                response = new AESBase64Wrapper().decodeAndDecrypt(response);
                Log.d(TAG, "response::>> " + response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String success = null;
            try {
                JSONObject jsobj = new JSONObject(response);
                success = jsobj.getJSONObject("data").
                        getString("success");
                // user_id is read only when success parses to 1. A non-numeric success throws
                // NumberFormatException, which the generic catch logs after success was already
                // assigned.
                if (Integer.parseInt(success) == 1)
                    userID = jsobj.getJSONObject("data").
                            getString("user_id");

            } catch (JSONException je) {
                je.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On success the form is saved to preferences from this background thread: valid_user,
            // company, country, the five contacts, names, the coordinates as text under "lat" and
            // "log", the user id, and the set of non-empty contacts under "numbers".
            if (success != null && success.equalsIgnoreCase("1")) {
                editor = preferences.edit();
                editor.putBoolean("valid_user", true);
                editor.putString("company_number", companyNumber);
                editor.putString("company_name", companyName);
                editor.putString("countryName", countrySelected);
                setCompanyName(Registration.this.context, "company_name", companyName);
                editor.putString("contact1", contact1);
                editor.putString("contact2", contact2);
                editor.putString("contact3", contact3);
                editor.putString("contact4", contact4);
                editor.putString("contact5", contact5);
                editor.putString("fname", fname);
                editor.putString("lname", lname);
                editor.putString("lat", String.valueOf(latitude));
                editor.putString("log", String.valueOf(longitude));

                // A HashSet drops duplicates, so a number typed in two fields is stored once.
                Set<String> currentNumbers = new HashSet<String>();

                if (!contact1.equalsIgnoreCase(""))
                    currentNumbers.add(contact1);
                if (!contact2.equalsIgnoreCase(""))
                    currentNumbers.add(contact2);
                if (!contact3.equalsIgnoreCase(""))
                    currentNumbers.add(contact3);
                if (!contact4.equalsIgnoreCase(""))
                    currentNumbers.add(contact4);
                if (!contact5.equalsIgnoreCase(""))
                    currentNumbers.add(contact5);
                editor.putStringSet("numbers", currentNumbers);

                editor.putString("user_id", userID);
                Log.d(TAG, "doInBackground: userID:"+userID);
                editor.apply();
                // Recomputes the new-contact list against savedNumbers in the same way
                // sendSmsToSelectedContact did before the upload.
                contactsList = new ArrayList<>();
                for(String number : currentNumbers ){
                    if(!Registration.this.savedNumbers.contains(number)){
                        contactsList.add(number);
                    }
                }

            }
            // The task's result mirrors success, and onPostExecute uses it to decide whether to
            // stay or leave.
            return success != null && success.equalsIgnoreCase("1");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressBarOnSubmit.setVisibility(View.INVISIBLE);
            String message = getString(R.string.contact_mentioned_message_part1);

            // The temporary PNG is deleted whether or not the upload succeeded.
            if (photoTaken && imageToSendUri != null) {
                File file = new File(imageToSendUri.getPath());
                file.delete();
            }
            // A failed upload keeps the user on the form and shows why.
            if (!result) {
                Toast.makeText(Registration.this, errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }

            // Logs the app events library's registration-complete event before leaving the screen.
            AppEventsLogger.newLogger(Registration.this).logEvent("fb_mobile_complete_registration");
            // On the first successful registration check_load is still false. The app opens
            // PressButton with FROM_REGISTRATION, then sets check_load, which lets setValuesToForm
            // trust the server's home coordinates next time, and sets is_first_time. Later
            // registrations just close this screen.
            if (!preferences.getBoolean("check_load",false)) {
                editor = preferences.edit();
                Intent i = new Intent(Registration.this, PressButton.class);
                i.putExtra("FROM_REGISTRATION", true);
                startActivity(i);
                editor.putBoolean("check_load", true).apply();
                editor.putBoolean("is_first_time",true).apply();
                Registration.this.finish();
            } else {
                finish();
           }
            super.onPostExecute(result);
        }

    }

    /**
     * Reacts only to a granted READ_PHONE_STATE request and fetches the stored details again when
     * online. Other request codes go only to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_READ_PHONE_STATE) {
            Log.v(TAG,"RC_PERMISSION_WRITE_EXTERNAL_STORAGE: " + permissions[0] + "was " + grantResults[0]);
            if(new Connectivity(Registration.this).isAvailable()){
                getUserDetails();
            }else{
                ScreenSupport.showInternetErrorPopup(Registration.this);
            }
        }
    }



    /**
     * Saves the crop URI and photoTaken so a picked photo survives recreation, and onResume
     * redisplays it from mImageCaptureUri. The other keys carry the file path fields through to
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("uri", mImageCaptureUri);
        outState.putBoolean("photoTaken", photoTaken);
        Log.i(TAG, "Saving Stuff");
        Log.i(TAG, "File Path: " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);


        outState.putBoolean("activity_result_over", isActivityResultOver);
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        outState.putString("orig", originalFilePath);
        outState.putString("thumb", thumbnailFilePath);
        outState.putString("thumbs", thumbnailSmallFilePath);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onStart and before onResume, so the restored URI is in place when onResume picks
     * the photo source. An image is also loaded here when activity_result_over was saved as true.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageCaptureUri = savedInstanceState.getParcelable("uri");
        photoTaken = savedInstanceState.getBoolean("photoTaken");

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("chooser_type"))
                chooserType = savedInstanceState.getInt("chooser_type");
            if (savedInstanceState.containsKey("media_path"))
                filePath = savedInstanceState.getString("media_path");
            if (savedInstanceState.containsKey("activity_result_over")) {
                isActivityResultOver = savedInstanceState.getBoolean("activity_result_over");
                originalFilePath = savedInstanceState.getString("orig");
                thumbnailFilePath = savedInstanceState.getString("thumb");
                thumbnailSmallFilePath = savedInstanceState.getString("thumbs");
            }
        }

        Log.i(TAG, "Restoring Stuff");
        Log.i(TAG, "File Path: " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);
        Log.i(TAG, "Activity Result Over: " + isActivityResultOver);
        if (isActivityResultOver) {
            loadImage(addImage, mImageCaptureUri, addImgProgressBar);
        }
    }

    /**
     * Posts the encrypted device id and app name and expects data.response to be an array of
     * objects with company_name, security_number, company_image, country and is_responder_partner.
     * It builds the "name@number" strings and the models from the same array in the same order, so
     * processList and getCurrentCompanyDetails can share one index.
     */
    private void getCompanyListFromServer(){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.RESPONDER_GET_COMPANIES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "EncryptedResponse: "+response);
                String str = null;
                try {
                    str = new AESBase64Wrapper().decodeAndDecrypt(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "GETCompanyDetails:onResponse: "+str);
                // Both lists are replaced before parsing. A missing field ends the loop with only
                // the companies read so far, and an empty result leaves the spinner as it was.
                companyList = new ArrayList<String>();
                companiesModelsList = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONObject(str).getJSONObject("data").getJSONArray("response");
                    for(int i = 0 ; i< jsonArray.length();i++){
                        JSONObject object   = new JSONObject(String.valueOf(jsonArray.getJSONObject(i)));
                        String company_name =object.getString("company_name");
                        String security_number = object.getString("security_number");
                        String company_image = object.getString("company_image");
                        String country = object.getString("country");
                        String is_responder_partner = object.getString("is_responder_partner");
                        companyList.add(company_name.trim()+"@"+security_number);
                        Log.d(TAG, "doInBackground: "+ company_name);
                        companiesModelsList.add(new CompaniesModel(company_name,
                                                                   is_responder_partner,
                                                                   company_image,
                                                                   country, security_number));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Volley delivers responses on the main thread, so runOnUiThread runs this block
                // straight away.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < companyList.size(); i++) {
                            Log.d(TAG, "onPostExecute: COMPANIES " + companyList.get(i));
                        }
                        if (companyList.size()  > 0) {
                            processList(companyList);
                            processCompaniesList(companiesModelsList);
                        }
                    }
                });
                progressBarOnSubmit.setVisibility(View.GONE);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // Without a response body, as on a timeout, no message is shown and only the
                // progress bar is hidden.
                if (networkResponse != null) {
                    String errorString = new String(networkResponse.data);
                    try {
                        JSONObject errorObj = new JSONObject(errorString);
                        String error_message = errorObj.getString("Message");
                        Toast.makeText(Registration.this, error_message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarOnSubmit.setVisibility(View.GONE);
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("imei", imei_no);
                    obj.put("app_name", "protech");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedReq = new AESBase64Wrapper().encryptAndEncode(obj.toString());
                params.put("token", encryptedReq);
                Log.d("JSON", obj.toString());
                Log.d("Encypted JSON", encryptedReq);
                Log.d("Request", params.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarOnSubmit.setVisibility(View.VISIBLE);
                    }
                });
                return params;
            }
        };

        // Same retry policy as getUserDetails: six attempts, with the timeout doubling from 30
        // seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                5, 1.0f));
        MyVolley.getInstance(Registration.this).addToRequestQueue(stringRequest);
    }

    /**
     * Stores the current non-empty contacts under "numbers" before the upload result is known,
     * then sends the introduction SMS only to those not in savedNumbers. With savedNumbers {A, B}
     * and contacts A, C and three blanks, only C is messaged. HashSet iteration gives no fixed
     * order for the messages.
     */
    private void sendSmsToSelectedContact(){
        String message = getString(R.string.contact_mentioned_message_part1);
        editor = preferences.edit();
        Set<String> currentNumbers = new HashSet<String>();

        if (!contact1.equalsIgnoreCase(""))
            currentNumbers.add(contact1);
        if (!contact2.equalsIgnoreCase(""))
            currentNumbers.add(contact2);
        if (!contact3.equalsIgnoreCase(""))
            currentNumbers.add(contact3);
        if (!contact4.equalsIgnoreCase(""))
            currentNumbers.add(contact4);
        if (!contact5.equalsIgnoreCase(""))
            currentNumbers.add(contact5);
        editor.putStringSet("numbers", currentNumbers);
        editor.apply();
        contactsList = new ArrayList<>();
        for(String number : currentNumbers ){
            if(!Registration.this.savedNumbers.contains(number)){
                contactsList.add(number);
            }
        }

        // Reads the value that saveCheckBoxStates just wrote, which is why registerUser calls
        // saveCheckBoxStates first.
        if(preferences.getBoolean("notify_contact", true)) {
            // The thread keeps the list it was given. The upload later assigns a new list to
            // contactsList and does not change this one.
            SMSSender smsSender = new SMSSender(this, message, contactsList);
            smsSender.start();
        }
    }

    // Sends the message to each contact, waiting 30 seconds between messages.
    class SMSSender extends Thread {
        /**
         * Holds the activity context, the message text and the contact list given at construction.
         * None of them changes while the thread runs.
         */
        Context context = null;
        String message =null;
        List<String> contacts = null;
        public SMSSender(Context context, String message, List<String> contacts) {

            this.context = context;
            this.message = message;
            this.contacts = contacts;
        }

        /**
         * Finishing the activity does not stop this thread, and it keeps the activity context
         * until every contact has been handled.
         */
        public void run() {

            try {

                // The 30-second sleep also follows the last message. An interrupt during a sleep
                // ends the loop and skips the remaining contacts, but a failed send does not,
                // since sendSMS catches its own exceptions.
                for (int index = 0; index < contacts.size(); index++) {
                    sendSMS(contacts.get(index).trim(), message);
                    Thread.sleep(30000);
                    System.out.println(contacts.get(index));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}

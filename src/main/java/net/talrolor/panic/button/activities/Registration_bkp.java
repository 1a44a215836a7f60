package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Callback;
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
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.talrolor.panic.button.Connectivity;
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
 * The activity is its own callback for the map, the Google API client, focus and click events, and
 * the GetCompaniesList results (processList and processCompaniesList). The lint suppression covers
 * the SimpleDateFormat patterns below, which use the default locale.
 */
@SuppressLint({"SimpleDateFormat"})
public class Registration_bkp extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        View.OnFocusChangeListener, View.OnClickListener, GetCompaniesList {
    // Request code sent with the phone-state and fine-location request in onCreate;
    // onRequestPermissionsResult acts on this code, reading the IMEI and reloading the user
    // details.
    private final int REQUEST_READ_PHONE_STATE = 100;
    // Request code used by onMapReady when it asks for location permission before enabling the
    // my-location layer.
    private final int REQUEST_ACCESS_FINE_LOCATION = 200;
    // Request code used by the upload's onPreExecute when storage permission is missing; that
    // upload then goes without a photo.
    private final int REQUEST_READ_EXTERNAL_STORAGE = 101;


    private String TAG = "Registration";
    private CheckBox sent_notification,  notifyUsersCB, isShakeActivated, shareMyLocation, recieveLocationNotification, notifyResponder;
    private Spinner companySpinner, countrySpinner, spinnerRange;
    // Server companies as "name@number" strings, built in getCompanyListFromServer and split again
    // by processList.
    private ArrayList<String> companyList;
    private EditText company_numberET;
    // True while Picasso fetches the stored profile photo; captureImage refuses to open the
    // cropper until a Picasso callback clears it.
    private boolean isDownloadingImage;
    // Entries of the non-server company spinner built by initializeCompanySpinner; getCompanyIndex
    // searches this list, not the one processList builds.
    private ArrayList<String> companyNameList;
    private EditText fnameET, lnameET, emailET, cemailET, mobileET, cityET, streetET;
    private AutoCompleteTextView contact1ET,contact2ET,contact3ET,contact4ET,contact5ET;
    private ImageView addImage;
    private TextView text_tital;
    private LinearLayout mapLocationLayout, locationLayout;
    // True only while the country dialog from showSelectCountryPopup is open.
    protected boolean isCountryPopupOpened;
    private File mediaStorageDir;
    private Context ctx;
    // Country code (second CSV column) to country name, filled by readCsv.
    private HashMap<String, String> nameHashMap;
    // Country name to emergency number
    private HashMap<String, String> numberHashMap;

    // URI of the last cropped image. It is saved in the instance state, and onResume reloads the
    // thumbnail from it ahead of the server photo URL.
    private Uri mImageCaptureUri;
    private String originalFilePath, thumbnailFilePath, thumbnailSmallFilePath;
    // Bitmap currently shown in the thumbnail; the upload compresses it into a PNG file when
    // photoTaken is set.
    private Bitmap photo;
    // Photo URL from the server's user_info; onResume reloads it when there is no local cropped
    // image.
    public String photo_url;

    private TextView location_text, map_location_text, cancelButton, okButton;
    private ArrayList<String> country;
    // Snapshot of the form taken in register; validate and the upload read these strings rather
    // than the views.
    private String fname, lname, email, cemail, mobile, company_name,
            company_number, contact1, contact2, contact3, contact4, contact5, stret, city;
    private int chooserType;
    private String filePath;
    GoogleApiClient mGoogleApiClient;
    GoogleMap map;
    private UiSettings mapUiSettings;
    private ProgressBar imageBar;
    private boolean flagCompanySpinner;
    private String[] countryNumber;
    // 0/1 copies of four checkboxes, set by saveCheckBoxStates (or from the server reply) and sent
    // as strings in the upload JSON.
    private int sendNotificationInt, shareMyLocationInt, recieveLocationNotificationInt, notifyResponderNotificationInt;
    // Set by the Picasso success callbacks once an image is in the thumbnail; it gates the PNG
    // write and the "file" part of the upload.
    private boolean photoTaken;

    // Spinner positions that onResume reapplies when they are non-zero; the company listener keeps
    // companySpinnerPosition current.
    private int companySpinnerPosition, countrySpinnerPosition;
    private CheckBox sound_notification;


    // countrySelected is sent and saved as the user's country, while countryName is replaced by
    // the server's country_name; comparisons with "Namibia" pick the server-fed company list and
    // its number lookup.
    private String countrySelected ="Namibia", countryName ="Namibia";
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor= null;

    private ProgressBar progressBar1= null, progressBarSmall;
    Dialog dialog = null;
    SupportMapFragment mySupportMapFragment;
    FragmentManager myFragmentManager;

    // Radius choices in kilometres; entry 0 is a prompt, which the radius listener maps to "5".
    private ArrayList<String> radiusList;
    // Stays empty until the radius spinner reports a selection, and is sent as is.
    private String radius ="";
    // latitude and longitude are decimal strings, null until a location is chosen or loaded;
    // validate rejects the form only when both are null.
    private String device_name =null, network_provider =null, registration_date =null, userID, latitude=null,longitude=null;

    // Filled by gcm_id from a separate preferences file, and sent as device_token only when
    // non-empty.
    private String regId ="";
    // check_location decides whether map taps and location fixes are stored in latitude/longitude.
    // my_location_check flips on each tap of the GPS row.
    private boolean check_location = false, my_location_check = true, check_emegrgeny_number = true,isActivityResultOver=false;
    // Cancelled in onDestroy when set.
    AsyncTask<Void, Void, Void> mRegisterTask;
    // Null until READ_PHONE_STATE is granted; every server request puts it in its JSON.
    private String imei_no=null;
    // Contacts stored by the last successful upload under "numbers"; the upload texts only
    // contacts missing from this set.
    private Set<String> savedNumbers=null;
    // New contacts picked by doInBackground and handed to SMSSender in onPostExecute.
    private List<String> contactsList=null;
    private ArrayList<String> countryAlpha=new ArrayList<>();
    private ArrayList<CompaniesModel> companiesModelsList=new ArrayList<CompaniesModel>();


    // Builds the screen in a fixed order: action bar, IMEI or permission request, API client,
    // lookup maps, device info, preferences, views, the map dialog, then the first server request.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Showing only the custom display option replaces the default title with the custom action
        // bar layout set next.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_activity);
        setContentView(R.layout.activity_registration);
        text_tital = (TextView) findViewById(R.id.ab_title);
        text_tital.setVisibility(View.VISIBLE);
        text_tital.setText(R.string.activation);
        text_tital.setTextColor(ContextCompat.getColor(this, R.color.header_bar_registration));

        addImage = (ImageView) findViewById(R.id.thumbnail);

        // Getting IMEI no.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both grants are needed before reading the IMEI here; with either one missing the
            // request below is made instead.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                imei_no = ScreenSupport.getIMEI(this);
            } else {
                // The answer arrives in onRequestPermissionsResult, which then reads the IMEI and
                // loads the user details.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_READ_PHONE_STATE);
            }
        } else {
            imei_no = ScreenSupport.getIMEI(this);
        }

        // enableAutoManage ties the client to this activity's lifecycle under client id 34992 and
        // routes unresolved connection failures to onConnectionFailed; the client is used for the
        // location settings check in locationChecker.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */,
                        34992 /* clientId */, this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();




        // The maps and lists are created before initializeUi, because initializeCompanySpinner
        // reads numberHashMap and the company listener reads companyNumbersList.
        nameHashMap = new HashMap<String, String>();
        numberHashMap = new HashMap<String, String>();
        companyNumbersList = new ArrayList<>();
        radiusList = new ArrayList<>();
        radiusList.add("Select Radius (KM)");
        radiusList.add("1");
        radiusList.add("3");
        radiusList.add("5");
        radiusList.add("10");
        radiusList.add("20");
        radiusList.add("50");
        radiusList.add("100");


        // ctx is passed to the company-name helpers and to gcm_id, which opens its own preferences
        // file through it.
        ctx = this;
        device_name = getDeviceName();
        network_provider = getNetwork();
        registration_date = getRegistrationDate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Loaded before any upload so doInBackground can compare the new contacts against it; a
        // missing set becomes empty, so every contact then counts as new.
        savedNumbers = preferences.getStringSet("numbers", null);
        if(savedNumbers==null){
            savedNumbers = new HashSet<>();
        }

       // Runs after preferences is assigned, since it restores checkbox states from them.
       initializeUi();

        /*
        * Initialize dialogue map
        * */
        dialog_map();

        // Default partner flag until getCurrentCompanyDetails writes the real value for the chosen
        // company.
        preferences.edit().putString("isResponderPartner", "1").apply();
        if (new Connectivity(Registration_bkp.this).isAvailable()) {
            // Without the permission on Android 6 and later, this first request goes out with a
            // null IMEI; onRequestPermissionsResult repeats it after the grant.
            getUserDetails();
        } else {
            ScreenSupport.showInternetErrorPopup(Registration_bkp.this);
        }


        // The token is only logged here; any exception from the Firebase call is printed and
        // ignored.
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d("Firbase id login", "Refreshed token: " + refreshedToken);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // Binds the views, restores checkbox states from preferences, installs the checkbox and
    // spinner listeners, and builds the radius and company spinners.
    private void initializeUi() {
        notifyUsersCB = (CheckBox) findViewById(R.id.notify_contact);
        sent_notification = (CheckBox) findViewById(R.id.send_notification);
        sound_notification = (CheckBox) findViewById(R.id.sound_notification);
        isShakeActivated = (CheckBox) findViewById(R.id.isShakeActivated);
        shareMyLocation = (CheckBox) findViewById(R.id.share_my_location);
        notifyResponder = (CheckBox) findViewById(R.id.send_responder_notification);
        recieveLocationNotification = (CheckBox) findViewById(R.id.recieve_panic_notification);

        // notify_contact and send_notification default to checked, notify_responder to unchecked,
        // when nothing is stored yet.
        notifyUsersCB.setChecked(preferences.getBoolean("notify_contact", true));
        sent_notification.setChecked(preferences.getBoolean("send_notification", true));
        notifyResponder.setChecked(preferences.getBoolean("notify_responder", false));


        location_text = ((TextView) findViewById(R.id.location_text));
        map_location_text = ((TextView) findViewById(R.id.map_location_text));
        locationLayout = (LinearLayout) findViewById(R.id.ll_location_bygps);
        mapLocationLayout = (LinearLayout) findViewById(R.id.ll_location_bymap);


        imageBar = (ProgressBar) findViewById(R.id.progbar_add_image);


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

        progressBarSmall = (ProgressBar) findViewById(R.id.progressBarSmall);
        progressBar1 = (ProgressBar) findViewById(R.id.probar_onsubmit);
        companySpinner = (Spinner) findViewById(R.id.spinner);
        company_numberET = (EditText) findViewById(R.id.emergency_number);
        countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
        spinnerRange = (Spinner) findViewById(R.id.spinnerRange);

        // map_text and current_text remember which of the two location rows was used last, so the
        // highlight colour survives a restart.
        if (preferences.getBoolean("map_text", false))
            map_location_text.setTextColor(getResources().getColor(R.color.header_bar_registration));
        if (preferences.getBoolean("current_text", false)) {
            location_text.setTextColor(getResources().getColor(R.color.header_bar_registration));
        }
        locationLayout.setOnClickListener(this);
        mapLocationLayout.setOnClickListener(this);


       ArrayAdapter<String> radius_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, radiusList);
        spinnerRange.setAdapter(radius_adapter);

        // These two toggles are saved immediately. The other boxes are saved only when
        // saveCheckBoxStates runs at submit.
        sound_notification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("muteAlerts", isChecked).commit();
            }
        });
        isShakeActivated.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("isShakeActivated", isChecked).commit();
            }
        });

        shareMyLocation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The dialog opens only when the box is turned on while the stored preference is
                // still false; setValuesToForm commits the server value first, so loading a saved
                // "on" skips the dialog.
                if (isChecked && !preferences.getBoolean("shareMyLocation", false)) {
                    showShareLocationConfirmationDialog();
                }
            }
        });
        notifyResponder.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("notify_responder", isChecked).commit();
            }
        });

        // These run after the listeners are attached, so each listener fires and commits the value
        // it just read.
        sound_notification.setChecked(preferences.getBoolean("muteAlerts", false));
        isShakeActivated.setChecked(preferences.getBoolean("isShakeActivated", false));

        spinnerRange.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the prompt row, so it yields the default of 5 km; picking "20"
                // stores "20".
                if (position == 0) {
                    radius = "5";
                } else {
                    radius = spinnerRange.getSelectedItem().toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // With the default country, this starts the server company request; other countries get a
        // local list.
        initializeCompanySpinner(1);


        companySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Log.e("Tag", "Position:     " + position);
                companySpinnerPosition = position;
                // Position 0 is the prompt, so the emergency number is cleared.
                if (position == 0) {
                    company_numberET.setText("");
                } else {
                    String tmp = parent.getItemAtPosition(position).toString().trim();

                    // The "Other" row stores its position under OTHER_POSITION, looks up company
                    // details under the literal name "Other", and clears the fifth contact if it
                    // holds a preset branch number.
                    if (tmp.equalsIgnoreCase("Other")) {
                        editor = preferences.edit();
                        editor.putInt("OTHER_POSITION", position);
                        editor.commit();
                        getCurrentCompanyDetails(tmp);
                        clearContact();
                    } else {

                        // Keeps the text before " @"; server rows from processList contain no "@",
                        // so the whole trimmed row is kept, e.g. "Company A" stays "Company A".
                        company_name = tmp.split(" @")[0];
                        Log.i("Valuec", "Company Name1:       " + company_name);

                        Log.e(TAG, "onItemSelected: " + company_name);
                        // The name is stored and read back so getCurrentCompanyDetails sees it;
                        // that lookup writes isResponderPartner and company_image for the chosen
                        // company.
                        setCompanyName(ctx,"company_name",company_name);
                        getCurrentCompanyDetails(getCompanyName(ctx,"company_name"));
                        if (companyNumbersList != null && countryName.equalsIgnoreCase("Namibia")) {
                           // companyNumbersList has no prompt entry, so spinner position 3 reads
                           // companyNumbersList.get(2).
                           company_numberET.setText(companyNumbersList.get(position - 1));
                        } else {
                            // Get the number from the selected item, formatted as name-number
                            Adapter myAdapter = companySpinner.getAdapter();
                            int count = myAdapter.getCount();
                            List<String> myStrings = new ArrayList<String>(count);
                            for (int i = 0; i < count; i++) {

                                String item = (String) myAdapter.getItem(i);
                                myStrings.add(item);

                            }
                            String number = myStrings.get(position);
                            // For a row such as "Country Emergency Services-N", the part after the
                            // first "-" (here "N") becomes the emergency number; rows with no "-"
                            // leave the field unchanged.
                            String[] arrNumber = number.split("-");
                            if (arrNumber.length > 1) {
                               company_numberET.setText(arrNumber[1]);
                        }
                        }


                        // Two company names fill the fifth contact with an SMS number from string
                        // resources; any other company runs clearContact, which removes such a
                        // preset but keeps a number the user typed.
                        if (company_name.contains("Pro-Tech Walvis Bay")) {
                            contact5ET.setText(getString(R.string.sms_number_walvis_bay));
                        } else if (company_name.contains("Pro-Tech Swakopmund")) {
                            contact5ET.setText(getString(R.string.sms_number_swakopmund));
                        } else {
                            clearContact();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    // Type 0 shows only a prompt. Any other type builds the list for countrySelected: a local
    // prompt, emergency-services and "Other" list outside Namibia, or a server request for
    // Namibia. It then reselects the stored company when countryName matches the saved country.
    protected void initializeCompanySpinner(int _type) {
        if (_type == 0) {

            companyNameList = new ArrayList<>();
            companyNameList.add(0, "Select from list*");
            companySpinner.setAdapter(new ArrayAdapter<String>(Registration_bkp.this, android.R.layout.simple_list_item_1, companyNameList));
            Log.i("value", "Adapter Called");
        } else {
            // An empty country leaves the spinner unchanged.
            if(countrySelected.equals(""))return;
            if(!countrySelected.equalsIgnoreCase("Namibia")){
                companyNameList = new ArrayList<>();
                companyNameList.add(0, "Select from list*");
                if(numberHashMap.get(countrySelected) != null){
                    // Added only when the CSV gave this country a number, e.g. "Country Emergency
                    // Services-N"; the company listener later reads N after the "-".
                    companyNameList.add(countrySelected+" Emergency Services-"+numberHashMap.get(countrySelected));
                }
                companyNameList.add("Other");
                companySpinner.setAdapter(new ArrayAdapter<String>(Registration_bkp.this, android.R.layout.simple_list_item_1, companyNameList));
                Log.i("value", "Adapter Called0");
            } else {
                // For Namibia the adapter is replaced later, when the server reply reaches
                // processList; the reselection below therefore still sees the previous adapter.
                if (new Connectivity(Registration_bkp.this).isAvailable()) {
                    getCompanyListFromServer();
                } else {
                    ScreenSupport.showInternetErrorPopup(Registration_bkp.this);
                }
            }

            // Reselection happens only when the current country equals the country saved by the
            // last successful upload.
            if(countryName.equalsIgnoreCase(preferences.getString("countryName","")))  {
                if(!countryName.equalsIgnoreCase("Namibia")){

                    if(company_name!=null){
                        // getCompanyIndex returns the first row containing company_name, or 0 for
                        // the prompt when none matches.
                        int index = getCompanyIndex();
                        companySpinner.setSelection(index);
                    }else{
                        companySpinner.setSelection(0);
                    }

                    if (_type != 0 && company_name != null) {
                        int index = getCompanyIndex();
                        companySpinner.setSelection(index);
                    }
                }else {


                    Adapter myAdapter = companySpinner.getAdapter();
                    int count = myAdapter.getCount();
                    List<String> myStrings = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {

                        String item = (String) myAdapter.getItem(i);
                        myStrings.add(item);
                        Log.i("value", ":" + item);
                    }

                    // Looks for an exact match of company_name among the current adapter rows;
                    // indexOf returns -1 when there is none.
                    int _position = myStrings.indexOf(company_name);


                    companySpinner.setSelection(_position);

                }
            }

        }
    }

    // Clears the fifth contact only when it equals one of the two preset branch numbers, so a
    // number the user typed survives a company change.
    private void clearContact() {
        if (contact5ET.getText().toString().equals(getString(R.string.sms_number_walvis_bay)) || contact5ET.getText().toString().equals(getString(R.string.sms_number_swakopmund))) {
             contact5ET.setText("");
        }

    }


    // Reads the push token from the "successive_firebase" preferences file; regId becomes null
    // when none is stored, and the upload then leaves device_token out.
    public void gcm_id() {
        SharedPreferences prefs = ctx.getSharedPreferences("successive_firebase", Context.MODE_PRIVATE);
        regId = prefs.getString("regId", null);
    }


    // POSTs the encrypted {imei, security_company_name} token to the user-details URL. On reply it
    // starts the company list request, fills the form when data.success is "1" and otherwise shows
    // the information popup. The progress bar is hidden on both success and error.
    private void getUserDetails() {

        StringRequest REQUEST = new StringRequest(Request.Method.POST, Constants.GET_USER_DETAILS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String result = null;
                        Log.e(TAG, "EncryptedResponse: " + response);

                        try {
                            AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                            // If decrypting fails, result stays null, the JSON parse below throws
                            // into the catch blocks, and the form stays empty.
                            result = aesBase64Wrapper.decodeAndDecrypt(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e(TAG, "GETDetails:onResponse: " + result);

                        try {
                            JSONObject json = new JSONObject(result);
                            JSONObject mainobj = json.getJSONObject("data");

                            String success = mainobj.getString("success");
                            // The company list is requested before success is checked, so new
                            // users also get a filled spinner.
                            if (new Connectivity(Registration_bkp.this).isAvailable()) {
                                 getCompanyListFromServer();
                            } else {
                                Toast.makeText(Registration_bkp.this, "Internet connection not available", Toast.LENGTH_LONG).show();
                            }
                            if (success.equalsIgnoreCase("1")) {
                                setValuesToForm(mainobj);


                            } else {
                                showInformationPopup();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        progressBar1.setVisibility(View.GONE);

                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        // Timeouts and connection errors carry no response
                        if (response != null && response.data != null) {
                            // An error body is expected to be JSON with a "Message" field, shown
                            // as a toast; any other body is only printed.
                            String responseBody = new String(response.data);
                            String message;
                            try {
                                JSONObject responseObject = new JSONObject(responseBody);
                                message = responseObject.getString("Message");
                                Toast.makeText(Registration_bkp.this, message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        progressBar1.setVisibility(View.GONE);

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //Creating a JSONObject and adding the values to it
                JSONObject json = new JSONObject();
                try {
                    json.put("imei",imei_no);
                    // The field value is the first choice; a non-blank name saved in preferences
                    // then replaces it. A null field value puts no key at all under the org.json
                    // rules.
                    json.put("security_company_name",company_name);
                    if (!getCompanyName(ctx, "company_name").trim().equals("")) {
                        json.put("security_company_name", getCompanyName(ctx, "company_name").trim());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String jsonInfo = json.toString();
                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                String encryptedTokken = aesBase64Wrapper.encryptAndEncode(jsonInfo);
                params.put("token", encryptedTokken);

                Log.e("JSON", json.toString());
                Log.e("Encypted JSON", encryptedTokken);
                Log.e("Request", params.toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar1.setVisibility(View.VISIBLE);
                    }
                });
                return params;
            }
        };

        // 30 s first timeout and up to 5 retries; Volley adds timeout × multiplier on each retry,
        // so with 1 the timeout doubles: 30 s, 60 s, 120 s and so on.
        REQUEST.setRetryPolicy(new DefaultRetryPolicy(30000, 5, 1f));
        // Adding request to request queue
        MyVolley.getInstance(this).addToRequestQueue(REQUEST);


    }


    /* Get Registration Date*/
    private String getRegistrationDate() {
        // Day-month-year with zero padding, two digits each for day and month and four for the
        // year.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy");
        return postFormater.format(c.getTime());//date
    }

    private String getNetwork() {
        // SIM operator name; empty when no SIM is present.
        TelephonyManager manager = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
        return manager.getSimOperatorName();
    }

    private String getCountryAlpha()
    {
        // ISO country code of the SIM, as the platform reports it.
        TelephonyManager manager = (TelephonyManager)this.getSystemService(this.TELEPHONY_SERVICE);
        return   manager.getSimCountryIso();
    }

    private String getDeviceName() {
        // Capitalises the first letter of the manufacturer and appends the model, e.g. "samsung"
        // becomes "Samsung" followed by the model; an empty manufacturer would make substring(0,
        // 1) throw.
        String manufacturer = Build.MANUFACTURER;
        return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + Build.MODEL;
    }


    // Submit handler: takes a snapshot of every field, runs validate, saves the checkbox states,
    // reads the push token, and starts the upload when a connection is available.
    public void register(View v) {
       
        fname = fnameET.getText().toString().trim();
        lname = lnameET.getText().toString().trim();
        email = emailET.getText().toString().trim();
        cemail = cemailET.getText().toString().trim();
        mobile = mobileET.getText().toString().trim();
        company_number = company_numberET.getText().toString().trim();
         // The full spinner row is taken untrimmed, so outside Namibia the name includes the
         // "-number" suffix; this replaces the value the company listener set.
         company_name = companySpinner.getSelectedItem().toString();
        Log.e(TAG, "register: "+ company_name);
         contact1 = contact1ET.getText().toString().trim();
         contact2 = contact2ET.getText().toString().trim();
         contact3 = contact3ET.getText().toString().trim();
         contact4 = contact4ET.getText().toString().trim();
         contact5 = contact5ET.getText().toString().trim();

        if (validate()) {
            // saveCheckBoxStates saves the checkbox states and always returns true, so this call only
            // makes the save happen before the upload.
            if (saveCheckBoxStates()) {
                gcm_id();
                Log.e(TAG,latitude+":"+longitude+" regid:"+regId);
                // The upload task makes no connectivity check of its own, so it is checked here.
                if (new Connectivity(this).isAvailable()) {
                    new UploadDataToURl().execute();
                } else {
                    ScreenSupport.showInternetErrorPopup(Registration_bkp.this);

                }
            }
        }
    }

    // Gives the view focus so its error bubble shows, and scrolls it to its own top.
    private final void focusOnView(final View tempView) {
        tempView.requestFocus();
                tempView.scrollTo(0, tempView.getTop());
    }

    // Checks run in a fixed order and stop at the first failure, which sets an error on that field
    // (or shows a popup for the company) and returns false. Contact 1 is required; contacts 2 to 5
    // may be empty because validPhoneNumber accepts empty text.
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
        } else if (!validEmail(email)) {
            emailET.setError("Email not vaild!");
            focusOnView(emailET);
            return false;
        } else if (cemail.length() == 0) {
            cemailET.setError("Confirm email!");
            focusOnView(cemailET);
            return false;
        } else if (!validEmail(cemail)) {
            cemailET.setError("Email not vaild!");
            focusOnView(cemailET);
            return false;
        } else if (!cemail.equals(email)) {
            // The mismatch error is set without moving focus to the field.
            cemailET.setError("Confirm email not matched!");
            return false;
        } else if (mobile.length() == 0) {
            mobileET.setError("Mobile number required!");
            focusOnView(mobileET);
            return false;
        } else if (!validPhoneNumber(mobile)) {
            mobileET.setError("Please enter correct Mobile number required!");
            focusOnView(mobileET);
            return false;

        } else if (company_name == null || company_name.equalsIgnoreCase("Select the security company from list*")) {
            showErrorPopup("Please select a security company.");
            return false;
        } else if (company_number.length() == 0) {
            company_numberET.setError("Emergency number required!");
            focusOnView(company_numberET);
            return false;

        } else if (contact1.length() == 0) {
            contact1ET.setError("Required!");
            focusOnView(contact1ET);
            return false;
        }else if (!validPhoneNumber(contact1)) {
            contact1ET.setError("Please enter correct contact number!");
            focusOnView(contact1ET);
            return false;

        } else if (!validPhoneNumber(contact2)) {
            contact2ET.setError("Please enter correct contact number!");
            focusOnView(contact2ET);
            return false;

        } else if (!validPhoneNumber(contact3)) {
            contact3ET.setError("Please enter correct contact number!");
            focusOnView(contact3ET);
            return false;

        } else if (!validPhoneNumber(contact4)) {
            contact4ET.setError("Please enter correct contact number!");
            focusOnView(contact4ET);
            return false;

        } else if (!validPhoneNumber(contact5)) {
            contact5ET.setError("Please enter correct contact number!");
            focusOnView(contact5ET);
            return false;

        } else if (latitude == null && longitude == null) {
            location_text.setError("Please Select Location");
            focusOnView(location_text);
            return false;
        }
        return true;
    }
    // Empty text passes; otherwise the result is the check for the first character that is not
    // '0'. "000" gives false, "0812" true; other characters are not checked, so "abc" gives true.
    public boolean validPhoneNumber(String phoneNumber) {
        boolean check = true;
        if(phoneNumber.length() == 0) {
            return true;
        }
        // A number made only of zeros is invalid
        for(int i=0; i<phoneNumber.length(); i++) {
            if(phoneNumber.charAt(i)=='0'){
                check = false;
            }else {
                check = true;
                break;
            }
        }
        return check;
    }


    private boolean validEmail(String email) {
        // Uses the platform's built-in email pattern and requires the whole string to match.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    // Each "add" button opens ContactList with request code 1 to 5; onActivityResult puts the
    // returned "number" extra into the matching contact field.
    public void openContactList(View v) {
        switch (v.getId()) {
            case R.id.add_cont1:

                startActivityForResult(new Intent(this,ContactList.class),1);

                break;
            case R.id.add_cont2:

                startActivityForResult(new Intent(this,ContactList.class),2);
                break;
            case R.id.add_cont3:

                startActivityForResult(new Intent(this,ContactList.class),3);
                break;
            case R.id.add_cont4:

                startActivityForResult(new Intent(this,ContactList.class),4);
                break;
            case R.id.add_cont5:

                startActivityForResult(new Intent(this,ContactList.class),5);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, "OnActivityResult");

        String value="";
        // Without data the value stays empty; a result with data but no "number" extra gives null.
        if(data!=null) {
            value = data.getStringExtra("number");
        }


        switch (requestCode) {
            // Each contact code fills its field and puts the cursor after the last character.
            case 1:if (resultCode == RESULT_OK) {
                contact1ET.setText(value);
                contact1ET.requestFocus();
                contact1ET.setSelection(contact1ET.getText().length());
            }
                break;
            case 2:if (resultCode == RESULT_OK) {
                contact2ET.setText(value);
                contact2ET.requestFocus();
                contact2ET.setSelection(contact2ET.getText().length());
            }
                break;
            case 3:if (resultCode == RESULT_OK) {
                contact3ET.setText(value);
                contact3ET.requestFocus();
                contact3ET.setSelection(contact3ET.getText().length());
            }
                break;
            case 4:if (resultCode == RESULT_OK) {
                contact4ET.setText(value);
                contact4ET.requestFocus();
                contact4ET.setSelection(contact4ET.getText().length());
            }
                break;
            case 5:if (resultCode == RESULT_OK) {
                contact5ET.setText(value);
                contact5ET.requestFocus();
                contact5ET.setSelection(contact5ET.getText().length());
            }
                break;
            // 1000 is the code locationChecker passes to the location-settings dialog; once the
            // user agrees, the GPS pick starts.
            case 1000:if (resultCode == RESULT_OK) {
                progressBarSmall.setVisibility(View.VISIBLE);
                currentLocationPicker();
            }
                break;
            default:
                break;
        }


        Log.i(TAG, "OnActivityResult");
        Log.i(TAG, "File Path : " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);
        // CropImage's crop activity answers with this request code, so this catches results from
        // captureImage.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                mImageCaptureUri = result.getUri();
                // loadImage sets photoTaken and photo when Picasso succeeds, so the crop becomes
                // the upload image.
                loadImage(addImage,mImageCaptureUri,imageBar);
                Log.d(TAG, "onActivityResult: Cropping Successful");
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // contact2 to contact4 fall through to the following cases
        switch (v.getId()) {
            case R.id.contact1:
                if (!hasFocus) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.contact2:
                if (!hasFocus) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }


            case R.id.contact3:
                if (!hasFocus) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }


            case R.id.contact4:
                if (!hasFocus) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }

            case R.id.contact5:
                if (hasFocus) {
                    Toast.makeText(this, "hasFocus", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    // The GPS row toggles through my_location_check: the first tap takes a location fix (or asks
    // to turn location on), the next tap only resets its colour and rearms the toggle. The map row
    // opens the map dialog.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            
            case R.id.ll_location_bygps:
                // Either row sets check_location, so map taps and fixes from then on write
                // latitude and longitude.
                check_location = true;
                if (my_location_check) {
                    // With no provider on, locationChecker shows the settings dialog, and
                    // onActivityResult code 1000 starts the fix after the user agrees.
                    if (checkLocationOnOFF()) {
                        progressBarSmall.setVisibility(View.VISIBLE);
                        currentLocationPicker();
                    } else {
                        locationChecker(mGoogleApiClient, this);
                    }
                    my_location_check = false;
                } else {
                    location_text.setTextColor(getResources().getColor(R.color.white));
                   
                    my_location_check = true;
                }
                break;
            case R.id.ll_location_bymap:
                check_location = true;
                location_picker();
                break;
        }
    }


    /*all check box*/
    public boolean saveCheckBoxStates() {
        editor = preferences.edit();

        sendNotificationInt = sent_notification.isChecked() ? 1 : 0;
        shareMyLocationInt = shareMyLocation.isChecked() ? 1 : 0;
        recieveLocationNotificationInt = recieveLocationNotification.isChecked() ? 1 : 0;
        notifyResponderNotificationInt = notifyResponder.isChecked() ? 1 : 0;

        Log.e(TAG, "checkBox: " + "sendNotificationInt:"+ sendNotificationInt + "-" +
                "shareMyLocationInt:"+ shareMyLocationInt + "-" +
                "recieveLocationNotificationInt:"+  recieveLocationNotificationInt +":");
        editor.putBoolean("send_notification", sent_notification.isChecked());
        editor.putBoolean("muteAlert", sound_notification.isChecked());
        editor.putBoolean("isShakeActivated", isShakeActivated.isChecked());

        editor.putBoolean("notify_contact", notifyUsersCB.isChecked());
        editor.putBoolean("shareMyLocation", shareMyLocation.isChecked());
        editor.putBoolean("recieveLocationNotification", recieveLocationNotification.isChecked());
        editor.putBoolean("notifyResponder", notifyResponder.isChecked());

       

        // commit writes synchronously, so the states are stored before the upload task starts.
        editor.commit();
        
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.exit) {
            finish();
        }
        return true;

    }

    // On each return: reconnects the client, marks the screen as in front, logs app activation,
    // reapplies non-zero spinner positions and reloads the thumbnail. The thumbnail comes from the
    // cropped file first, then the server URL, then the placeholder.
    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Any exception from connect is dropped.
            mGoogleApiClient.connect();
        } catch (Exception excep) {
        }
        // Stays true until onPause writes false.
        preferences.edit().putBoolean("in_front", true).commit();

        AppEventsLogger.activateApp(this);

        if(countrySpinnerPosition!=0) {
            countrySpinner.setSelection(countrySpinnerPosition);
        }
        if(companySpinnerPosition!=0) {
            companySpinner.setSelection(companySpinnerPosition);

        }
        if (mImageCaptureUri != null) {
            Log.e(TAG, "onResume: "+mImageCaptureUri.getPath() );
            // decodeMyFile shows a scaled, EXIF-rotated bitmap at once; loadImage then replaces it
            // through Picasso and sets photo from the result.
            photo = decodeMyFile(new File(mImageCaptureUri.getPath()));
            addImage.setImageBitmap(photo);
            loadImage(addImage,mImageCaptureUri,imageBar);
        }else if(photo_url!=null){
            Log.e(TAG, "onResume: "+photo_url);

            imageBar.setVisibility(View.VISIBLE);
            // Same callbacks as in setValuesToForm, without the isDownloadingImage flag, so
            // capture is not blocked during this reload.
            Picasso.with(this).load(photo_url).fit()
                    .placeholder(R.drawable.notavailable)
                    .centerInside()
                    .into(addImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageBar.setVisibility(View.GONE);
                            photoTaken = true;
                            photo = ((BitmapDrawable)addImage.getDrawable()).getBitmap();
                            Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                        }

                        @Override
                        public void onError() {
                            imageBar.setVisibility(View.GONE);
                            Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                        }
                    });
        }else{
            addImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.notavailable));

        }


    }

    @Override
    protected void onPause() {
        // Writes a fixed value into the shared Constants.APP_SECURITY_ID each time the screen
        // pauses.
        Constants.APP_SECURITY_ID ="2131689518";

        super.onPause();

        preferences.edit().putBoolean("in_front", false).commit();
    }

    @Override
    protected void onStop() {

        super.onStop();

        try {
            // Any exception from disconnect is dropped.
            mGoogleApiClient.disconnect();
        } catch (Exception excep) {
        }
        // cancelDownload is public state set on every stop.
        cancelDownload = true;

    }

    @Override
    protected void onDestroy() {
        if (mRegisterTask != null)
            mRegisterTask.cancel(true);
        super.onDestroy();

    }

    // Reads the key from the default preferences, giving "" when absent; the context argument is
    // not used.
    public String getCompanyName(Context contex, String key) {
        return preferences.getString(key,"");
    }

    public void setCompanyName(Context contex, String key, String value) {
        // apply writes asynchronously, but the in-memory value is visible to the next
        // getCompanyName at once.
        preferences.edit().putString(key, value).apply();

    }

    // Fills the form from data.user_info in the server reply: radius, company spinner, names,
    // email (into both email fields), contacts, three checkboxes, home coordinates, photo and
    // emergency number. A missing required key throws JSONException, which stops the fill at that
    // key.
    public void setValuesToForm(JSONObject object) {
        if (object != null) {
            try {
                JSONObject userInfo = object.getJSONObject("user_info");

                // The trimmed server radius is looked up in radiusList: "10" selects position 4,
                // while an unknown value such as "7" selects the prompt, which the listener turns
                // into "5".
                int position = radiusList.indexOf(userInfo.getString("radius").trim());
                if (position != -1) {
                    spinnerRange.setSelection(position);
                } else {
                    spinnerRange.setSelection(0);
                }
                // Runs before company_name and countryName are read from the reply, so the spinner
                // is built from their previous values.
                initializeCompanySpinner(1);


                company_name = userInfo.getString("security_company_name");

                Log.i("Valuec", "Company Name5:       " + company_name);
                countryName = userInfo.getString("country_name");
                String companyName = preferences.getString("COMPANY_NAME", "");
                int index_other = preferences.getInt("OTHER_POSITION", 0);

                // Both branches only read and log the adapter rows; nothing is selected here.
                if (company_name != null && !company_name.equalsIgnoreCase("Other")) {

                    Adapter myAdapter = companySpinner.getAdapter();
                    int count = myAdapter.getCount();
                    List<String> myStrings = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {

                        String item = (String) myAdapter.getItem(i);
                        myStrings.add(item);
                        Log.i("value", ":" + item);
                    }


                } else if (company_name != null && company_name.equalsIgnoreCase("Other")) {
                    Adapter myAdapter = companySpinner.getAdapter();
                    int count = myAdapter.getCount();
                    List<String> myStrings = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {

                        String item = (String) myAdapter.getItem(i);
                        myStrings.add(item);
                        Log.i("value", "::" + item);
                    }

                }
                fnameET.setText(userInfo.getString("user_fname"));
                lnameET.setText(userInfo.getString("user_lname"));
                emailET.setText(userInfo.getString("user_email"));
                cemailET.setText(userInfo.getString("user_email"));
                mobileET.setText(userInfo.getString("user_mobile_no"));

                contact1ET.setText(userInfo.getString("first_contact"));
                contact2ET.setText(userInfo.getString("second_contact"));
                contact3ET.setText(userInfo.getString("third_contact"));
                contact4ET.setText(userInfo.getString("fourth_contact"));
                contact5ET.setText(userInfo.getString("fifth_contact"));

                if (userInfo.has("share_my_location")) {
                    // The preference is committed before setChecked so the shareMyLocation
                    // listener sees true and skips the confirmation dialog.
                    preferences.edit().putBoolean("shareMyLocation", !(userInfo.getString("share_my_location").equals("0"))).commit();
                    shareMyLocation.setChecked(!(userInfo.getString("share_my_location").equals("0")));
                }
                if (userInfo.has("receive_ppp_notification")) {
                    recieveLocationNotificationInt = Integer.parseInt(userInfo.getString("receive_ppp_notification"));
                    preferences.edit().putBoolean("recieveLocationNotification", (recieveLocationNotificationInt != 0)).commit();
                    recieveLocationNotification.setChecked(recieveLocationNotificationInt != 0);
                }
                if (userInfo.has("notify_responder")) {
                    notifyResponderNotificationInt = Integer.parseInt(userInfo.getString("notify_responder"));
                    preferences.edit().putBoolean("notifyResponder", (notifyResponderNotificationInt != 0)).commit();
                    notifyResponder.setChecked(notifyResponderNotificationInt != 0);
                }

                // An empty latitude or longitude clears both, so validate demands a new location
                // before submit.
                if(userInfo.getString("home_latitude").equals("") || userInfo.getString("home_longitude").equals("")){
                    latitude = null;
                    longitude=null;
                }else {
                    latitude = userInfo.getString("home_latitude");
                    longitude = userInfo.getString("home_longitude");
                }

                if(userInfo.has("user_photo")) {
                    photo_url = userInfo.getString("user_photo");
                    imageBar.setVisibility(View.VISIBLE);
                    // Blocks captureImage until one of the two callbacks below clears the flag.
                    isDownloadingImage = true;
                    Picasso.with(this).load(photo_url).fit()
                            .placeholder(R.drawable.notavailable)
                            .centerInside()
                            .into(addImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    isDownloadingImage = false;
                                    imageBar.setVisibility(View.GONE);
                                    photoTaken = true;
                                    photo = ((BitmapDrawable)addImage.getDrawable()).getBitmap();
                                    Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                                }

                                @Override
                                public void onError() {
                                    isDownloadingImage = false;
                                    imageBar.setVisibility(View.GONE);
                                    Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                                }
                            });
                }else{
                    imageBar.setVisibility(View.INVISIBLE);
                }
                // Set last, so the stored emergency number replaces any number the company
                // listener filled in.
                company_numberET.setText(userInfo.getString("emergency_no"));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    // Declining unchecks the box, and agreeing leaves it checked. Neither choice writes the
    // preference; saveCheckBoxStates saves it at submit.
    public void showShareLocationConfirmationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.shareLocationConfirm));
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.i_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.not_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareMyLocation.setChecked(false);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showErrorPopup(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Prefixing "" turns a null message into the text "null" instead of failing.
        builder.setMessage("" + message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Returns the first row of companyNameList that contains company_name, so "Other" finds the
    // "Other" row; with no match it returns 0, the prompt. company_name must be non-null; both
    // callers check that.
    public int getCompanyIndex() {
        for (int i = 0; i < companyNameList.size(); i++) {
            if (companyNameList.get(i).contains(company_name)) {
                return i;
            }
        }
        return 0;
    }

    public void showInformationPopup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shown when the server reports no profile for this device.
        builder.setMessage("Please add your details and the details of your emergency contacts to activate your panic button. We keep your information private and we do not spam.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void showSelectCountryPopup() {
        // The flag stays set until OK is pressed.
        isCountryPopupOpened = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You must select your country so we can provide emergency numbers in your country.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isCountryPopupOpened = false;
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Texts each contact in list order on a background thread, waiting 30 s after each message:
    // with three contacts, the last goes out about 60 s after the first. Any exception, including
    // a null list, ends the loop without a report.
    class SMSSender extends Thread {
        Context context = null;
        String message = null;
        List<String> contacts = null;

        public SMSSender(Context context, String message, List<String> contacts) {
            this.context = context;
            this.message = message;
            this.contacts = contacts;
        }

        public void run() {
            try {
                for (int i = 0; i < contacts.size(); i++) {
                    sendSMS(contacts.get(i).toString().trim(), message);
                    // The wait also follows the last message, so the thread lives about 30 s per
                    // contact.
                    Thread.sleep(30000L);
                    System.out.println(contacts.get(i));
                }
            } catch (Exception e) {
            }
        }
    }

    // Splits the text into SMS parts and sends them as one multipart message, with the same sent
    // and delivered broadcasts for every part. It then inserts a row into the sent-messages
    // provider; any exception from sending or inserting is printed only.
    private void sendSMS(String phoneNumber, String message) {
        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();
        // Request code 0 and flags 0 make getBroadcast return the same pending intent for the same
        // receiver on every call.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SmsSentReceiver.class), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SmsDeliveredReceiver.class), 0);
        try {
            SmsManager sms = SmsManager.getDefault();
            ArrayList<String> messageParts = sms.divideMessage(message);
            for (int i = 0; i < messageParts.size(); i++) {
                sentPendingIntents.add(i, sentPI);
                deliveredPendingIntents.add(i, deliveredPI);
            }
            sms.sendMultipartTextMessage(phoneNumber, null, messageParts,
                    sentPendingIntents, deliveredPendingIntents);
            ContentValues values = new ContentValues();
            values.put("address", phoneNumber);
            values.put("body", message);
            getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Uploads the registration. onPreExecute writes the photo to a PNG in the cache directory.
    // doInBackground builds the multipart request with the encrypted JSON in "token", and on
    // success "1" it saves the profile and picks the contacts to text, and returns true. Then
    // onPostExecute sends the SMS and leaves the screen; on a failure it shows why and stays.
    public class UploadDataToURl extends AsyncTask<Context, Integer, Boolean> {
        MultipartUtility multipartUtility;
        Uri imageToSendUri;
        // Shown when the upload fails; a server's error reply {"Message": ...} replaces it.
        String errorMessage = "Please try again!";

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground: shows the progress bar and writes the
            // current photo as a PNG into the cache directory, so the background step can attach
            // it as a file.
            progressBar1.setVisibility(View.VISIBLE);
            String root = getCacheDir().getAbsolutePath();
            OutputStream fOutputStream = null;
            try {
                // On Android 6 and later the file is opened only with write-storage permission;
                // without it the permission is requested and no file is written, so imageToSendUri
                // stays null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] PERMISSIONS_STORAGE = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                    if (checkSelfPermission(PERMISSIONS_STORAGE[0]) == PackageManager.PERMISSION_GRANTED) {
                        fOutputStream = new FileOutputStream(root + "/myBitamp.png");
                    } else {
                        ActivityCompat.requestPermissions(Registration_bkp.this, PERMISSIONS_STORAGE,
                                REQUEST_READ_EXTERNAL_STORAGE);
                    }
                } else {
                    fOutputStream = new FileOutputStream(root + "/myBitamp.png");
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (photoTaken && fOutputStream != null) {
                // PNG is lossless, so the quality value of 100 has no effect; the whole bitmap is
                // written.
                photo.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
                // The URI holds a plain path, which getPath returns unchanged when the file is
                // attached and deleted.
                imageToSendUri = Uri.parse(root + "/myBitamp.png");

            }
            try {
                if (fOutputStream != null) fOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            // Builds and sends the multipart request, decrypts the reply and reads data.success.
            // On "1" it stores the profile and picks the new contacts. Every failure is caught and
            // printed, which leaves success null, so the task returns false.
            String response = null;
            String success = null;
            try {
                // If this constructor fails, multipartUtility stays null; finish then throws,
                // response stays null and the upload counts as failed.
                multipartUtility = new MultipartUtility(Constants.REGISTRATION_URL, "UTF-8");


                if (photoTaken) {

                    Log.d("Photo found----", "yes");
                    try {
                        if (imageToSendUri != null) {
                            // The photo goes in a part named "file", before the "token" field.
                            multipartUtility.addFilePart("file", new File(imageToSendUri.getPath()));
                            Log.e("imageToSendUri", "" + imageToSendUri.getPath());
                        }


                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    System.gc();
                }


                JSONObject info = new JSONObject();
                info.put("imei", imei_no);
                info.put("device_name", device_name);

                info.put("network_provider", network_provider);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The upload sends its own timestamp, year-month-day with a 24-hour time, rather
                // than registration_date.
                info.put("registration_date", dateFormat.format(new Date()));

                info.put("user_fname", fname);
                info.put("user_lname", lname);

                info.put("user_mobile_no", mobile);
                info.put("user_email", email);

                // Street and city are always sent empty.
                info.put("user_street", "");
                info.put("user_city", "");

                info.put("emergency_no", company_number);

                info.put("first_contact", contact1);
                info.put("second_contact", contact2);
                info.put("third_contact", contact3);
                info.put("fourth_contact", contact4);
                info.put("fifth_contact", contact5);
                info.put("country_name", countrySelected);
                // A null coordinate is sent as the text "null", since validate lets through a form
                // with only one coordinate set.
                info.put("home_latitude", "" + latitude);
                info.put("home_longitude", "" + longitude);


                info.put("crime_notification", "" + sendNotificationInt);
                info.put("share_my_location", "" + shareMyLocationInt);
                info.put("receive_ppp_notification", "" + recieveLocationNotificationInt);
                info.put("notify_responder", "" + notifyResponderNotificationInt);

                if(regId!=null &&  !regId.equals(""))
                info.put("device_token", regId);

               // Stays "" when the radius spinner never reported a selection.
               info.put("radius", radius);

                if (company_name != null) {
                    info.put("security_company_name", company_name.trim());
                    Log.e("security_company_name", company_name);
                }

                Log.e(TAG, "doInBackground: "+info.toString());
                String jsonInfo = info.toString();
               
                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                // The encrypted JSON is the only form field; the server reads every user value
                // from it.
                String encryptedTokken = aesBase64Wrapper.encryptAndEncode(jsonInfo);
                
                multipartUtility.addFormField("token", encryptedTokken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // The reply body is returned here. An IOException whose message is a JSON object
                // with a "Message" field replaces errorMessage with that text.
                response = multipartUtility.finish();
                Log.e(TAG, "response::>> " + response);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                try {
                    errorMessage = new JSONObject(ioe.getMessage()).getString("Message");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                // When decryption fails, response keeps its earlier value, the parse below fails,
                // and success stays null.
                response = aesBase64Wrapper.decodeAndDecrypt(response);
                Log.e(TAG, "response::>> " + response);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                JSONObject jsonObject = new JSONObject(response);

                JSONObject mainobj = jsonObject.getJSONObject("data");

                success = mainobj.getString("success");
                // success is set before the number check, so the later string comparison decides
                // the result even if parseInt fails.
                if (Integer.parseInt(success) == 1) {
                    userID = jsonObject.getJSONObject("data").getString("user_id");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The profile is saved only on success. A failed upload returns false, and
            // onPostExecute keeps the form.
            if (success != null && success.equalsIgnoreCase("1")) {

                // Stores the profile for other screens. company_name is also written through
                // setCompanyName, and countryName is the country that initializeCompanySpinner and
                // processList compare against.
                editor = preferences.edit();

                editor.putBoolean("valid_user", true);
                editor.putString("company_number", company_number);
                editor.putString("company_name", company_name);
                editor.putString("company_name", company_name);
                editor.putString("countryName",countrySelected);
                setCompanyName(ctx,"company_name",company_name);

                editor.putString("contact1", contact1);
                editor.putString("contact2", contact2);
                editor.putString("contact3", contact3);
                editor.putString("contact4", contact4);
                editor.putString("contact5", contact5);


                editor.putString("fname",fname);
                editor.putString("lname",lname);
                editor.putString("lat",latitude);
                editor.putString("log",longitude);

               // Empty fields are skipped and repeated numbers collapse: the same number in
               // contact1 and contact3 is stored once and texted once.
               Set<String> currentNumbers =new HashSet<>();
                if(!contact1.equalsIgnoreCase(""))currentNumbers.add(contact1);
                if(!contact2.equalsIgnoreCase(""))currentNumbers.add(contact2);
                if(!contact3.equalsIgnoreCase(""))currentNumbers.add(contact3);
                if(!contact4.equalsIgnoreCase(""))currentNumbers.add(contact4);
                if(!contact5.equalsIgnoreCase(""))currentNumbers.add(contact5);
                editor.putStringSet("numbers",currentNumbers);
                editor.putString("user_id",userID);
                Log.e(TAG, "doInBackground: userID:"+userID);
                editor.commit();


                // Only contacts not saved before get the SMS
                contactsList = new ArrayList<>();
                for(String contact: currentNumbers){
                    if (savedNumbers.contains(contact)){
                        System.out.print("Saved");
                        System.out.println(contact);
                    }else {
                        contactsList.add(contact);
                        System.out.print("New");
                        System.out.println(contact);
                    }
                }

            }

            // true only when the server answered with success "1".
            return success != null && success.equalsIgnoreCase("1");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread. It deletes the temporary PNG whatever the outcome, then on
            // success logs the completed registration, texts the new contacts when notify_contact
            // is set and leaves the screen.
            progressBar1.setVisibility(View.INVISIBLE);

            String message = getString(R.string.contact_mentioned_message_part1);


            if(photoTaken && imageToSendUri!=null) {
                File file = new File(imageToSendUri.getPath());
                file.delete();
            }
            // A failed upload keeps the user on the form and shows why.
            if (!aBoolean) {
                Toast.makeText(Registration_bkp.this, errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            AppEventsLogger logger = AppEventsLogger.newLogger(Registration_bkp.this);
            logger.logEvent("fb_mobile_complete_registration");
            if (preferences.getBoolean("notify_contact", true)) {
                // contactsList holds only numbers not saved before; when all were saved, the
                // thread runs with an empty list and sends nothing.
                SMSSender smsSender = new SMSSender(Registration_bkp.this, message, contactsList);
                smsSender.start();
            }
            // check_load marks that activation already happened: the first success opens
            // PressButton with FROM_REGISTRATION and sets the flag; later successes only finish.
            if (!preferences.getBoolean("check_load", false)) {

                editor = preferences.edit();
                Intent pressButtonIntent = new Intent(Registration_bkp.this, PressButton.class);
                pressButtonIntent.putExtra("FROM_REGISTRATION", true);
                startActivity(pressButtonIntent);
                editor.putBoolean("check_load", true).commit();
                finish();

            } else {

                finish();
            }
            super.onPostExecute(aBoolean);

        }
    }
    // Opens the cropper with no preset image, so the library offers its own source chooser, with a
    // square crop and guidelines shown while touching. The result comes back in onActivityResult
    // under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
    public void captureImage(View v) {

        if (!isDownloadingImage) {
        CropImage.activity(null)
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .setAspectRatio(1, 1)
                .start(this);}else{
            Toast.makeText(this,"Please wait!Image downloading in progress.",Toast.LENGTH_LONG).show();
        }

    }
    // Decodes the file scaled down by a power of two and rotated to match its EXIF orientation. A
    // missing file returns null without a report; other read errors are printed and also return
    // null.
    private Bitmap decodeMyFile(File f) {
        try {
            // decodes image and scales it to reduce memory consumption
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);

            final int REQUIRED_SIZE = 300;

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;

            // Doubles the scale while both halves stay at least 300 px and the scale is at most 8,
            // so it never goes past 16. For 4000×3000: 1→2→4→8, then 4000/8/2 = 250 < 300 stops
            // it, and the image decodes at 500×375.
            while (width_tmp / scale / 2 >= REQUIRED_SIZE
                    && height_tmp / scale / 2 >= REQUIRED_SIZE && scale <= 8) {
                scale *= 2;
            }

            Matrix matrix = new Matrix();

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            ExifInterface exif;

            exif = new ExifInterface(f.toString());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            // Only the three rotation tags are applied; every other orientation value, mirrored
            // ones included, decodes unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getPath(), o2);
                    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);


                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    Bitmap bitmap1 = BitmapFactory.decodeFile(f.getPath(), o2);
                    return Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    Bitmap bitmap2 = BitmapFactory.decodeFile(f.getPath(), o2);
                    return Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
                default:
                    matrix.postRotate(0);
                    Bitmap bitmap3 = BitmapFactory.decodeFile(f.getPath(), o2);
                    return Bitmap.createBitmap(bitmap3, 0, 0, bitmap3.getWidth(), bitmap3.getHeight(), matrix, true);

            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }
    // Reloads the cropped image into the thumbnail; called after a restore when
    // isActivityResultOver is set.
    private void populateData() {
        Log.i(TAG, "Populating Data");

        loadImage(addImage,mImageCaptureUri,imageBar);

    }

    // Loads the URI into the view through Picasso, fitted and centred, with the placeholder while
    // loading. On success it sets photoTaken and takes photo from the view's drawable, which the
    // upload then compresses. Every caller passes imageBar as the progress bar.
    private void loadImage(ImageView imageView, Uri photoUri, final ProgressBar progressBar) {
        imageBar.setVisibility(View.VISIBLE);
        Picasso.with(this).load(photoUri).fit()
                .placeholder(R.drawable.notavailable)
                .centerInside()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        photoTaken = true;
                        photo = ((BitmapDrawable)addImage.getDrawable()).getBitmap();
                        Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                    }
                });
    }


    /*
    * Initialize dialogue google Map
    * */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once the map is ready. With Play services present it enables zoom, compass and the
        // location button, turns on the my-location layer when permitted, centres on the saved
        // home, and records taps as the home location. Otherwise it shows the Play services error
        // dialog.
        map = googleMap;
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getBaseContext());

        if (status == ConnectionResult.SUCCESS) {

            if (map != null) {

                mapUiSettings = map.getUiSettings();
                mapUiSettings.setZoomControlsEnabled(true);
                mapUiSettings.setCompassEnabled(true);
                mapUiSettings.setMyLocationButtonEnabled(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String []PERMISSIONS_LOCATION = {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION };
                    // Only fine location is checked; without it the layer stays off until
                    // permission is granted and the map is set up again.
                    if (checkSelfPermission(PERMISSIONS_LOCATION[0]) == PackageManager.PERMISSION_GRANTED){
                        map.setMyLocationEnabled(true);
                    } else {
                        ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION,
                                REQUEST_ACCESS_FINE_LOCATION );
                    }
                }else {
                    map.setMyLocationEnabled(true);
                }
                // The first location event centres the map on the saved home, or hands over to
                // myLocationChangeListener when there is none.
                map.setOnMyLocationChangeListener(homeLocationChangeListener);
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                        // Clearing first leaves at most one marker, the latest tap.
                        map.clear();
                        MarkerOptions marker = new MarkerOptions().position(latLng);
                        // adding marker
                        map.addMarker(marker);
                        // Before either location row is tapped, taps only move the marker and
                        // store nothing.
                        if (check_location) {
                            latitude = "" + latLng.latitude;
                            longitude = "" + latLng.longitude;
                        }
                        map.getMaxZoomLevel();

            }
                });

        }

        }else {
            int requestCode = 10;
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, status, requestCode);
            dialog.show();
        }
    }


    // Arms the one-shot listener so the next my-location event becomes the home fix; before
    // onMapReady, map is null and the exception is printed.
    public void currentLocationPicker() {

        try {
            map.setOnMyLocationChangeListener(myLocationChangeListener);
        } catch (Exception excep) {
            excep.printStackTrace();
        }
    }


    // Handles one location fix. It drops a marker, stores the coordinates when check_location is
    // set, marks the GPS row as the chosen source after a GPS-row tap, zooms to level 16 and
    // removes itself, so each fix needs a new currentLocationPicker call.
    private OnMyLocationChangeListener myLocationChangeListener = new OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {

            LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
            MarkerOptions marker = new MarkerOptions().position(loc);
            // adding marker
            map.addMarker(marker);
            if (map != null) {
                if (check_location) {

                    // my_location_check is false right after a GPS-row tap; only then is the row
                    // highlighted and the choice stored for the next launch.
                    if (!my_location_check) {
                        progressBarSmall.setVisibility(View.GONE);
                        locationLayout.setVisibility(View.VISIBLE);
                        editor = preferences.edit();

                        editor.putBoolean("current_text", true);
                        editor.putBoolean("map_text", false);
                        editor.commit();
                        map_location_text.setTextColor(getResources().getColor(R.color.white));
                        location_text.setTextColor(getResources().getColor(R.color.header_bar_registration));
                    }
                    latitude = "" + location.getLatitude();
                    longitude = "" + location.getLongitude();
                }
                Log.e("location", latitude + longitude);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 16.0f));
                map.setOnMyLocationChangeListener(null);
            }
        }
    };

    // Uses the first my-location event as a trigger. With saved coordinates it parses them, marks
    // and centres the map on them, then detaches. Without them it installs
    // myLocationChangeListener, which takes the next fix.
    private OnMyLocationChangeListener homeLocationChangeListener = new OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            if (latitude != null && longitude != null) {

                LatLng loc = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                MarkerOptions marker = new MarkerOptions().position(loc);
                // adding marker
                map.addMarker(marker);
                if (map != null) {
                    Log.e("location", latitude + longitude);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 16.0f));
                    map.setOnMyLocationChangeListener(null);
                }
            } else {
                map.setOnMyLocationChangeListener(myLocationChangeListener);
            }
        }
    };

    // Shows the map dialog and marks the saved home if there is one. Taps inside already write the
    // coordinates, so OK only records the map as the chosen source and fixes the row colours, and
    // Cancel just closes, keeping any tapped position. The button listeners are set again on each
    // call, replacing the previous ones.
    public void location_picker() {
       
        dialog.show();
        if (latitude != null && longitude != null) {

            LatLng loc = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            MarkerOptions marker = new MarkerOptions().position(loc);
            // adding marker
            map.addMarker(marker);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 16.0f));

        }


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog.isShowing()) {

                    editor = preferences.edit();
                    editor.putBoolean("map_text", true);
                    editor.putBoolean("current_text", false);
                    editor.commit();
                    map_location_text.setTextColor(getResources().getColor(R.color.header_bar_registration));
                    location_text.setTextColor(getResources().getColor(R.color.white));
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


    // Builds the titleless map dialog once and keeps its OK and Cancel views for location_picker;
    // getMapAsync leads to onMapReady.
    public void dialog_map() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.map_dialog);
        okButton = (TextView) dialog.findViewById(R.id.ok);
        cancelButton = (TextView) dialog.findViewById(R.id.cancel);
        myFragmentManager = getSupportFragmentManager();
        mySupportMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map_id);
        mySupportMapFragment.getMapAsync(this);

    }


    // true when either the GPS or the network provider is on; a provider that throws when queried
    // counts as off.
    private boolean checkLocationOnOFF() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (gps_enabled == true || network_enabled == true) {
            return true;
        } else {
            return false;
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

    // Asks Play services whether high-accuracy settings (30 s interval, 5 s fastest) are met. When
    // a fix needs the user, it shows the system dialog with code 1000, whose answer reaches
    // onActivityResult. A SUCCESS result is only logged, and any other status is ignored.
    private void locationChecker(GoogleApiClient mGoogleApiClient, final Activity activity) {

        // Creating location request object
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        // Creating location settings request object
        LocationSettingsRequest.Builder mLocationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        // Always shows the dialog, rather than letting the user suppress it.
        mLocationSettingsRequest.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                mLocationSettingsRequest.build()
        );
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        Log.d("onlocation", "yes");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });

    }
    // Reads the country CSV asset line by line: column 0 is the country name, column 1 the country
    // code, and when a line has more than two columns its last one is the emergency number. For
    // "Country,CC,N1,N2", numberHashMap maps Country to N2. Each line needs at least two columns,
    // and the results go into the fields.
    public final List<String[]> readCsv(Context context) {
        List<String[]> countryList = new ArrayList<String[]>();
        AssetManager assetManager = context.getAssets();

        BufferedReader reader = null;

        try {
            InputStream csvStream = assetManager.open("emergency_number_list_tidied.csv");
            InputStreamReader csvStreamReader = new InputStreamReader(csvStream);
            reader = new BufferedReader(csvStreamReader);

            String line = "";
            while ((line = reader.readLine()) != null) {
                String[] lineArray = line.split(",");
                country.add(lineArray[0].trim());
                countryAlpha.add(lineArray[1].trim());
                nameHashMap.put(lineArray[1].trim(), lineArray[0].trim());

                if(lineArray.length > 2 ) {
                    numberHashMap.put(lineArray[0].trim(),lineArray[lineArray.length-1].trim());
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // The reader is closed even when reading fails; an error while closing is ignored.
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        return countryList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant, phone state, is checked; with it the IMEI is read and the user
        // details are requested again, now carrying the IMEI.
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_READ_PHONE_STATE){
            Log.v(TAG,"RC_PERMISSION_WRITE_EXTERNAL_STORAGE: "+permissions[0]+"was "+grantResults[0]);
            imei_no = ScreenSupport.getIMEI(this);
            if (new Connectivity(this).isAvailable()) {
                getUserDetails();
            } else {
                ScreenSupport.showInternetErrorPopup(Registration_bkp.this);
            }
        }
    }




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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the fields written by onSaveInstanceState and reloads the thumbnail when
        // isActivityResultOver was saved as true.
        super.onRestoreInstanceState(savedInstanceState);
        mImageCaptureUri = savedInstanceState.getParcelable("uri");
        photoTaken = savedInstanceState.getBoolean("photoTaken");
        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey("chooser_type")){
                chooserType = savedInstanceState.getInt("chooser_type");}
            if(savedInstanceState.containsKey("media_path")){
                filePath = savedInstanceState.getString("media_path");
            }if (savedInstanceState.containsKey("activity_result_over")) {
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
       if(isActivityResultOver){
           populateData();
       }
    }

    public boolean cancelDownload;
    // Numbers parallel to the server company list, with no prompt entry, so spinner position p
    // reads index p − 1.
    private ArrayList<String> companyNumbersList;

    /*Get company list from the server*/
    private void getCompanyListFromServer() {

        StringRequest REQUEST = new StringRequest(Request.Method.POST, Constants.RESPONDER_GET_COMPANIES_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String result = null;
                        Log.e(TAG, "EncryptedResponse: " + response);

                        try {
                            AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                            result = aesBase64Wrapper.decodeAndDecrypt(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e(TAG, "GETDetails:onResponse: " + result);

                        // Both lists are replaced before parsing, so a failed reply leaves them
                        // empty and the spinner unchanged.
                        companyList = new ArrayList<>();
                        companiesModelsList = new ArrayList<>();
                        try {

                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray array = jsonObject.getJSONObject("data").getJSONArray("response");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject companyDetails = new JSONObject(String.valueOf(array.getJSONObject(i)));
                                String companyName = companyDetails.getString("company_name");
                                String companyNumber = companyDetails.getString("security_number");
                                String companyImage = companyDetails.getString("company_image");
                                String companyCountry = companyDetails.getString("country");
                                String isResponderPartner = companyDetails.getString("is_responder_partner");

                                // Only the name is trimmed: "Name " with number N becomes
                                // "Name@N".
                                companyList.add(companyName.trim() +"@"+ companyNumber);
                                Log.e(TAG, "doInBackground: " + companyName);

                                companiesModelsList.add(new CompaniesModel(companyName, isResponderPartner, companyImage,companyCountry,companyNumber));

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < companyList.size(); i++) {
                                    Log.e(TAG, "onPostExecute: COMPANIES " + companyList.get(i));
                                }
                                if (companyList.size() > 0) {
                                    processList(companyList);
                                    processCompaniesList(companiesModelsList);
                                }
                            }
                        });
                        progressBar1.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        // Timeouts and connection errors carry no response
                        if (response != null && response.data != null) {
                            String responseBody = new String(response.data);
                            String message;
                            try {
                                JSONObject responseObject = new JSONObject(responseBody);
                                message = responseObject.getString("Message");
                                Toast.makeText(Registration_bkp.this, message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar1.setVisibility(View.GONE);
                            }
                        });
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //Creating a JSONObject and adding the values to it
                JSONObject json = new JSONObject();
                try {
                    json.put("imei", imei_no);
                    // Besides the IMEI, the request sends a fixed app_name.
                    json.put("app_name", "protech");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String jsonInfo = json.toString();
                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                String encryptedTokkent = aesBase64Wrapper.encryptAndEncode(jsonInfo);
                params.put("token", encryptedTokkent);

                Log.e("JSON", json.toString());
                Log.e("Encypted JSON", encryptedTokkent);
                Log.e("Request", params.toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar1.setVisibility(View.VISIBLE);
                    }
                });
                return params;
            }
        };

        // Same schedule as getUserDetails: 30 s, then doubling over up to 5 retries.
        REQUEST.setRetryPolicy(new DefaultRetryPolicy(30000, 5, 1f));
        // Adding request to request queue
        MyVolley.getInstance(this).addToRequestQueue(REQUEST);


    }

    @Override
    public void processList(ArrayList<String> companyList) {
        ArrayList<String> companyNameList = new ArrayList<>();
        this.companyList = companyList;
        companyNumbersList = new ArrayList<>();

        for (int i = 0; i < this.companyList.size(); i++) {
            String company = this.companyList.get(i).split("@")[0];
            // The -1 limit keeps the trailing empty part, so "Name@" gives the number "" instead
            // of an out-of-range index.
            String numbers = this.companyList.get(i).split("@", -1)[1];

            companyNameList.add(company);
            companyNumbersList.add(numbers);


        }
        // The prompt shifts every spinner position one past its index in companyNumbersList.
        companyNameList.add(0,"Select the security company from list*");
        // Other countries keep the local list from initializeCompanySpinner.
        if(countryName.equalsIgnoreCase("Namibia")) {
            companySpinner.setAdapter(new ArrayAdapter<String>(Registration_bkp.this, android.R.layout.simple_list_item_1, companyNameList));

        }

        String companyName = preferences.getString("COMPANY_NAME", "");


        String countryNameSaved = preferences.getString("countryName","");
        // Same country: select company_name's exact row, or "Other" when company_name equals the
        // stored COMPANY_NAME. Different country: both cases reset to the prompt.
        if(countryName.equalsIgnoreCase(countryNameSaved))  {
        if (company_name != null && !(company_name.equalsIgnoreCase(companyName))) {

            int _position = companyNameList.indexOf(company_name);

            companySpinner.setSelection(_position);

        } else if (company_name != null && company_name.equalsIgnoreCase(companyName)) {
            int _position = companyNameList.indexOf("Other");
            companySpinner.setSelection(_position);
        }
        }else {
            if (company_name != null && !(company_name.equalsIgnoreCase(companyName))) {
                    companySpinner.setSelection(0);

            } else if (company_name != null && company_name.equalsIgnoreCase(companyName)) {
                companySpinner.setSelection(0);
            }
        }

        int count = companyNameList.size();
        for (int i = 0; i < count; i++) {
            Log.i("value", "::"+ companyNameList.get(i));
        }


    }



    @Override
    public void processCompaniesList(ArrayList<CompaniesModel> companiesModelsList) {
        this.companiesModelsList = companiesModelsList;

        getCurrentCompanyDetails(getCompanyName(ctx,"company_name"));
    }

    // For Namibia with a real name, it scans the models case-insensitively. A match stores its
    // isResponderPartner flag and image, selects spinner row i + 1 (after the prompt) and stops.
    // Otherwise the flag is reset to "0" and the image to "".
    private void getCurrentCompanyDetails(String companyName) {

        Log.e(TAG, "getCurrentCompanyDetails: COMPANY NAME= "+companyName);

        if(companyName!=null && !companyName.isEmpty() && !companyName.equals("null") && countryName.equalsIgnoreCase("Namibia")) {
            if (companiesModelsList.size() > 0) {
                for (int i = 0; i < companiesModelsList.size(); i++) {

                    // A model named "Other" met before the match writes "0" and its image; the
                    // match overwrites them. With models [A, Other, B] and name "B", i = 1 writes
                    // "0", then i = 2 writes B's values and selects row 3.
                    if (companiesModelsList.get(i).getCompanyName().equalsIgnoreCase(companyName)) {
                        preferences.edit().putString("isResponderPartner", companiesModelsList.get(i).getIsResponderPartner()).apply();
                        preferences.edit().putString("company_image", companiesModelsList.get(i).getCompanyImage()).apply();
                        Log.e(TAG, "isResponderPartner: " + companiesModelsList.get(i).getIsResponderPartner());
                        this.companySpinner.setSelection(i+1);
                        break;
                    } else if (companiesModelsList.get(i).getCompanyName().equalsIgnoreCase("Other")) {
                        preferences.edit().putString("isResponderPartner", "0").apply();
                        preferences.edit().putString("company_image", companiesModelsList.get(i).getCompanyImage()).apply();
                    }

                }
            }
        }else{
            // Also taken for an empty name, the text "null", or any country other than Namibia.
            preferences.edit().putString("isResponderPartner", "0").apply();
            preferences.edit().putString("company_image", "").apply();
        }
    }

}

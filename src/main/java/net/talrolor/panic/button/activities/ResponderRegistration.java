/*
 * Runs a responder sign-up screen: it prefills the form from the server, loads a list of partner
 * companies, and submits the completed form. onCreate finds the widgets, reads the push token,
 * device IMEI and a GPS fix, then calls getUserDetails. That response starts
 * getCompanyListFromServer and, when the profile exists, setValuesToForm, which may start
 * DownloadImageTask for the profile photo. The company list fills the spinner and sets
 * isCompnayParterner, which later decides whether validateDetails takes the company from the
 * spinner or from the employer text field. The submit click refreshes the location, validates the
 * fields, and passes every field, with the password as MD5 hex, to ResponderRegisterAsync; the
 * shared isDownloadingImage flag blocks submitting and cropping while the photo is downloading.
 */
package net.talrolor.panic.button.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.ads.protech.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.async.ResponderRegisterAsync;
import net.talrolor.panic.button.beanclass.CompaniesModel;
import net.talrolor.panic.button.interfaces.GetCompaniesList;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetCompaniesList so processList and processCompaniesList can take the parsed company
 * data. Here both are called directly from the companies response handler.
 */
public class ResponderRegistration extends AppCompatActivity implements GetCompaniesList {
    private static final String TAG = ResponderRegistration.class.getSimpleName();
    private EditText resPassword;
    private EditText resConfirmPass;
    private Button resSubmitBtn;
    private Spinner resCompanySpinner;
    private EditText resIdNumber;
    private EditText resSecurityCompanyEmployer;
    private EditText resCPFNumber;
    private EditText resPSIRANumber;
    private EditText resOtherRelevantInformation;
    private EditText nicknameTxt;
    private Spinner resTransport;
    private RadioGroup radioGroupPSIRACertified;
    private RadioGroup radioGroupCarryFireArm;
    private RadioButton radioButtonPSIRACertified;
    private RadioButton radioButtonCarryFireArm;
    private ProgressBar progressBar;
    /**
     * Starts with a fixed default so that the partner match and validation have a value before the
     * server answers. It is later overwritten by the spinner listener, by setValuesToForm, and by
     * validateDetails when the user is not a partner.
     */
    private String companyName = "Protech";
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String confirmPass;
    private String contact;
    private String idNumber;
    private String securityEmployer;
    private String cpfMember;
    /**
     * Holds "1" or "0", set by validateDetails from the yes radio button. carryFirearm below
     * follows the same rule.
     */
    private String psiraCertified;
    private String psiraNumber;
    private String carryFirearm;
    private String tranport;
    private String releventInfo;
    private String nickName;
    private Location location;
    private GPSLocationService gpsLocationService;
    /**
     * String forms of the last GPS fix. The submit click refreshes them before every registration
     * attempt.
     */
    private String latitude;
    private String longitude;
    /**
     * Holds only the trimmed names whose is_responder_partner is "1". It stays null until the
     * companies response arrives.
     */
    private ArrayList<String> companyList;
    /**
     * True when the current companyName occurs inside any partner name. When false,
     * validateDetails takes the company from the free-text employer field instead.
     */
    private boolean isCompnayParterner;
    private String image;
    private String imageUrl;
    private ProgressBar imageBar;
    /**
     * Set while the profile photo is downloading and cleared in onPostExecute. Both submitting and
     * captureImage are refused while it is true.
     */
    private boolean isDownloadingImage;
    private String token;
    private String imei;

    private int chooserType;
    private String filePath;
    private Uri mImageCaptureUri;
    private boolean isCarryFirearm;
    private boolean isCPFCertified;
    private ArrayList<CompaniesModel> companiesModelsList;

    /**
     * Setup order matters: initView must run first because the listeners and the location code
     * below use the widgets it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_registration);
        initView();

        // Uses the push token saved under "regId" when one exists; an empty or missing value falls
        // back to asking Firebase directly.
        token = SplashScreen.preferences.getString("regId", "");
        if (token == null || token.equalsIgnoreCase("")) {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        // The IMEI is sent in every request body and identifies the device to the server.
        imei = ScreenSupport.getIMEI(this);

        //finding current latitude & longitude
        gpsLocationService = new GPSLocationService(this);
        // Takes an initial fix so that latitude and longitude have values early; the submit
        // handler takes a fresh one anyway.
        location = gpsLocationService.getLocation();
        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            latitude = String.valueOf(lat);
            longitude = String.valueOf(lng);
        } else {
            location = gpsLocationService.getLocation();
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            latitude = String.valueOf(lat);
            longitude = String.valueOf(lng);
        }

        // Runs on each submit. A fresh location is read because the one from onCreate may be
        // stale. It is tried twice before giving up with a "try again" toast.
        resSubmitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nickName = nicknameTxt.getText().toString().trim();
                location = gpsLocationService.getLocation();
                // A latitude of exactly 0 is treated the same as having no fix at all.
                if (location != null && location.getLatitude() != 0) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    latitude = String.valueOf(lat);
                    longitude = String.valueOf(lng);
                } else {
                    location = gpsLocationService.getLocation();
                    if (location == null || location.getLatitude() == 0) {
                        Toast.makeText(ResponderRegistration.this, "Please try again!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    latitude = String.valueOf(lat);
                    longitude = String.valueOf(lng);
                }

                Log.e(TAG, "onClick: " + latitude + "::" + longitude);

                // validateDetails runs first and also copies the form into the fields, so field
                // errors still appear during a photo download. However, no request is sent until
                // the download flag clears.
                if (validateDetails() && !isDownloadingImage) {
                    if (new Connectivity(ResponderRegistration.this).isAvailable()) {
                        // Only the MD5 hex of the password is sent. imageUrl is the server photo
                        // URL from setValuesToForm, or null if the profile had none.
                        ResponderRegisterAsync responderRegisterAsync = new ResponderRegisterAsync(ResponderRegistration.this, Constants.RESPONDER_REGISTRATION_URL, companyName, contact, md5Password(password), firstName, lastName, imageUrl, token, latitude, longitude, email, progressBar, imei, idNumber,
                                securityEmployer, cpfMember, psiraCertified, psiraNumber, carryFirearm, tranport, releventInfo, nickName);
                        responderRegisterAsync.execute();
                    } else {
                        Toast.makeText(ResponderRegistration.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Keeps companyName and the employer text field in step with whatever partner company is
        // picked in the spinner.
        resCompanySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                companyName = resCompanySpinner.getSelectedItem().toString();
                Log.e(TAG, "onItemClick: Company= " + companyName);
                resSecurityCompanyEmployer.setText(companyName);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Prefilling needs the network. When offline, a popup is shown and the form stays empty
        // with the default company name.
        if (new Connectivity(this).isAvailable()) {
            getUserDetails();
        } else {
            ScreenSupport.showInternetErrorPopup(ResponderRegistration.this);
        }
    }

    /**
     * POSTs an encrypted JSON body holding the IMEI and, if one is stored, the company name. The
     * decrypted reply drives both the company list request and the form prefill. The progress bar
     * is shown while the body is built and hidden when a response or error arrives.
     */
    private void getUserDetails() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.GET_USER_DETAILS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "EncryptedResponse: " + response);
                // If decryption throws, this stays null. Parsing it below then fails and is caught
                // by the outer handlers, so only the progress bar is hidden.
                String decryptedResponse = null;
                try {
                    decryptedResponse = new AESBase64Wrapper().decodeAndDecrypt(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e(TAG, "GETDetails:onResponse: " + decryptedResponse);
                try {
                    JSONObject jsonObject = new JSONObject(decryptedResponse);
                    JSONObject data = jsonObject.getJSONObject("data");
                    String success = data.getString("success");

                    // The company list is requested whatever the success flag says, using
                    // user_info's company name. If user_info or that key is missing, the inner
                    // catch swallows the error so the success check below still runs.
                    try {
                        if (new Connectivity(ResponderRegistration.this).isAvailable()) {
                            JSONObject userInfo = data.getJSONObject("user_info");
                            String companyName = userInfo.getString("security_company_name");
                            getCompanyListFromServer(companyName);
                        } else {
                            Toast.makeText(ResponderRegistration.this, "Internet connection not available", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // "1" means a profile exists and its values are loaded. Any other value asks
                    // the user to add their details.
                    if (success.equalsIgnoreCase("1")) {
                        setValuesToForm(data);
                    } else {
                        showInformationPopup();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            // Shows the server's "Message" text when the error has a JSON body. Errors without a
            // body only hide the progress bar.
            @Override public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // timeouts and connection failures carry no response body
                if (response != null && response.data != null) {
                    String jsonError = new String(response.data);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonError);
                        String message = jsonObject.getString("Message");
                        Toast.makeText(ResponderRegistration.this, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                progressBar.setVisibility(View.GONE);
            }
        }) {
            // Volley calls this when it builds the request body, off the main thread. That is why
            // the progress bar is shown through runOnUiThread.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei);
                    // security_company_name is added only when the "company_name" preference holds
                    // something other than blanks.
                    if (!getCompanyName("company_name").trim().equals(""))
                        jsonObject.put("security_company_name", getCompanyName("company_name").trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The whole JSON is AES-encrypted and base64-encoded, then sent as one form field
                // named token. The reply comes back in the same encoding and is decoded with
                // decodeAndDecrypt.
                String jsonEncode = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());

                param.put("token", jsonEncode);

                Log.e("JSON", "" + jsonObject.toString());
                Log.e("Encypted JSON", "" + jsonEncode);
                Log.e("Request", "" + param.toString());
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                return param;
            }
        };

        // Allows 30 seconds per attempt with 5 retries. With the default backoff multiplier of 1,
        // each retry doubles the timeout: 30 s, then 60 s, then 120 s, and so on. A failing
        // request can therefore take a long time to reach the error listener.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Reads any string preference by key and returns an empty string when the key is absent. Here
     * it is used with "company_name".
     */
    public String getCompanyName(String PREF_COMPANY_NAME) {
        return SplashScreen.preferences.getString(PREF_COMPANY_NAME, "");
    }

    /**
     * Copies the user_info values into the fields used for submission, not into the widgets. A
     * missing required key throws partway through, leaving later fields unset. If a photo URL is
     * present, the download starts and the submit block is raised.
     */
    private void setValuesToForm(JSONObject data) {
        JSONObject userInfo = null;
        if (data != null) {
            try {
                userInfo = data.getJSONObject("user_info");

                companyName = userInfo.getString("security_company_name");
                firstName = userInfo.getString("user_fname");
                lastName = userInfo.getString("user_lname");
                email = userInfo.getString("user_email");
                contact = userInfo.getString("user_mobile_no");
                if (userInfo.has("user_photo"))
                    imageUrl = userInfo.getString("user_photo");

                if (userInfo.has("user_photo")) {
                    imageUrl = userInfo.getString("user_photo");
                    new DownloadImageTask(imageUrl).execute();
                    imageBar.setVisibility(View.VISIBLE);
                    // The flag is raised here right away. onPostExecute clears it once the
                    // download task finishes, whether it succeeded or failed.
                    isDownloadingImage = true;
                } else {
                    imageBar.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the IMEI, the given company name and a fixed app name. From the reply it builds
     * companyList, holding partner names only, and companiesModelsList, holding every company.
     */
    private void getCompanyListFromServer(final String companyName) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.RESPONDER_GET_COMPANIES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "EncryptedResponse: " + response);
                String decryptedResponse = null;
                try {
                    decryptedResponse = new AESBase64Wrapper().decodeAndDecrypt(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "GETDetails:onResponse: " + decryptedResponse);

                // The lists are recreated on every response, so a repeated call replaces the
                // earlier data instead of adding to it.
                companyList = new ArrayList<String>();
                companiesModelsList = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(decryptedResponse);
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray response_detail = data.getJSONArray("response");

                    for (int i = 0; i < response_detail.length(); i++) {

                        // Each entry must carry all five keys. A missing key throws a
                        // JSONException, which ends the loop and leaves the lists filled only up
                        // to that entry.
                        JSONObject obj = new JSONObject(String.valueOf(response_detail.getJSONObject(i)));

                        String company_name = obj.getString("company_name");
                        String security_number = obj.getString("security_number");
                        String company_image = obj.getString("company_image");
                        String country = obj.getString("country");
                        String is_responder_partner = obj.getString("is_responder_partner");

                        if (obj.getString("is_responder_partner").equals("1")) {
                            companyList.add(company_name.trim());
                            Log.e(TAG, "doInBackground: " + company_name);
                        }
                        Log.e(TAG, "doInBackground: " + company_name);
                        companiesModelsList.add(new CompaniesModel(company_name, is_responder_partner, company_image, country, security_number));
                        // Posted once per entry through runOnUiThread, which runs the block at
                        // once when already on the main thread. processList is re-run with the
                        // list as built so far, and only when it holds at least one partner name.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                for (int i = 0; i < companyList.size(); i++) {
                                    Log.e(TAG, "onPostExecute: COMPANIES " + companyList.get(i));
                                }
                                if (companyList.size() > 0) {
                                    processList(companyList);
                                    processCompaniesList(companiesModelsList);
                                }
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // timeouts and connection failures carry no response body
                if (response != null && response.data != null) {
                    String jsonError = new String(response.data);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonError);
                        String message = jsonObject.getString("Message");
                        Toast.makeText(ResponderRegistration.this, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Hides the progress bar through the main thread, matching how getParams shows it.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei);
                    jsonObject.put("security_company_name", companyName);
                    jsonObject.put("app_name", "protech");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String jsonEncode = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());

                param.put("token", jsonEncode);

                Log.e("JSON", "" + jsonObject.toString());
                Log.e("Encypted JSON", "" + jsonEncode);
                Log.e("Request", "" + param.toString());
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                return param;
            }
        };

        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Returns the index of the first name that contains companyName as a substring, or 0 when none
     * does. For example, with ["Alpha Guard", "Beta"], "Beta" gives 1 and "Gamma" gives 0, the
     * same as a match on the first entry. companyList must already be loaded.
     */
    public int getCompanyIndex() {

        int companyIndex = 0;
        for (int i = 0; i < companyList.size(); i++) {
            if (companyList.get(i).contains(this.companyName)) {
                companyIndex = i;
                break;
            } else {
                continue;
            }
        }
        return companyIndex;
    }

    /**
     * The dialog cannot be cancelled by back or by tapping outside; only its OK button closes it.
     */
    public void showInformationPopup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Please add your details and the details of your emergency contacts to activate your panic button. We keep your information private and we do not spam.");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Must run before any listener or validation touches the widgets. The employer field starts
     * with the same default as companyName, so the two agree until the server answers.
     */
    private void initView() {
        resPassword = (EditText) findViewById(R.id.res_password);
        resConfirmPass = (EditText) findViewById(R.id.res_confirm_password);
        resSubmitBtn = (Button) findViewById(R.id.res_submit_btn);
        resCompanySpinner = (Spinner) findViewById(R.id.res_company_spinner);
        resIdNumber = (EditText) findViewById(R.id.res_id_number);
        resPSIRANumber = (EditText) findViewById(R.id.res_psira_number);
        resCPFNumber = (EditText) findViewById(R.id.res_cpf_member);
        resSecurityCompanyEmployer = (EditText) findViewById(R.id.res_security_employer);
        resOtherRelevantInformation = (EditText) findViewById(R.id.res_relevant_info);
        nicknameTxt = (EditText) findViewById(R.id.tv_nick_name);
        resTransport = (Spinner) findViewById(R.id.res_transport);

        radioGroupPSIRACertified = (RadioGroup) findViewById(R.id.psira_certified);
        radioGroupCarryFireArm = (RadioGroup) findViewById(R.id.responder_firearm);

        radioButtonPSIRACertified = (RadioButton) findViewById(R.id.yes_psira_certified);
        radioButtonCarryFireArm = (RadioButton) findViewById(R.id.yes_responder_firearm);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        resSecurityCompanyEmployer.setText("Protech");
    }

    /**
     * Hashes the bytes of the password in the platform default charset and writes the digest as
     * lowercase hex, always 32 characters. If MD5 is unavailable, it returns an empty string.
     */
    public static final String md5Password(String pass) {
        String res = "";
        try {
            MessageDigest msgDgest = MessageDigest.getInstance("MD5");
            msgDgest.update(pass.getBytes());
            byte[] bytes = msgDgest.digest();
            StringBuilder strbLdr = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and the loop left-pads to
                // two digits. For example, byte -1 becomes 255, giving "ff", and byte 10 becomes
                // "a", which is padded to "0a".
                String conv = Integer.toHexString(b & 0xFF);
                while (conv.length() < 2) conv = "0" + conv;
                strbLdr.append(conv);
            }
            res = strbLdr.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return res;
    }

    @Override
    public void processList(ArrayList<String> companyList) {
        this.companyList = companyList;
        isCompnayParterner = false;
        resCompanySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.companyList));

        Log.e(TAG, "processList: company-name from web" + companyName);
        for (String compName : this.companyList) {
            if (compName.contains(this.companyName)) {
                findViewById(R.id.company_layout).setVisibility(View.GONE);
                isCompnayParterner = true;
            }
        }
        if (!isCompnayParterner) {
            findViewById(R.id.company_layout).setVisibility(View.VISIBLE);
            isCompnayParterner = false;
        }
    }

    @Override
    public void processCompaniesList(ArrayList<CompaniesModel> companiesModelsList) {
    }

    /**
     * Gives the view focus and scrolls the view's own content by its top offset within its parent.
     */
    private final void focusOnView(View view) {
        view.requestFocus();
        view.scrollTo(0, view.getTop());
    }

    /**
     * Copies every form value into the fields that the submit handler sends, then checks them in a
     * fixed order. It returns false at the first failure, with an error on that field and focus
     * moved to it. The order is company, ID presence, ID length, password presence, password
     * length, confirmation presence, then match.
     */
    public boolean validateDetails() {
        password = resPassword.getText().toString();
        confirmPass = resConfirmPass.getText().toString();
        // Partners keep the company chosen in the spinner; everyone else gets the text typed in
        // the employer field.
        if (!isCompnayParterner)
            companyName = resSecurityCompanyEmployer.getText().toString();
        idNumber = resIdNumber.getText().toString();
        securityEmployer = resSecurityCompanyEmployer.getText().toString();
        cpfMember = resCPFNumber.getText().toString();
        if (radioButtonPSIRACertified.isChecked()) {
            psiraCertified = "1";
        } else {
            psiraCertified = "0";
        }
        psiraNumber = resPSIRANumber.getText().toString();
        if (radioButtonCarryFireArm.isChecked()) {
            carryFirearm = "1";
        } else {
            carryFirearm = "0";
        }
        tranport = resTransport.getSelectedItem().toString();
        releventInfo = resOtherRelevantInformation.getText().toString();
        if (companyName != null && companyName.length() == 0) {
            resSecurityCompanyEmployer.setError("Security Company Employer is required");
            resSecurityCompanyEmployer.requestFocus();
            return false;
        } else if (idNumber.length() == 0) {
            resIdNumber.setError("ID number is required!");
            resIdNumber.requestFocus();
            return false;
        } else if (idNumber.length() != 11) {
            resIdNumber.setError(getString(R.string.rsa_id_msg));
            resIdNumber.requestFocus();
            return false;
        } else if (password.length() == 0) {
            resPassword.setError("Password is required!");
            resPassword.requestFocus();
            return false;
        } else if (password.length() < 5) {
            resPassword.setError("Password should contain at least 5 characters!");
            resPassword.requestFocus();
            return false;
        } else if (confirmPass.length() == 0) {
            resConfirmPass.setError("Confirm password is required!");
            resConfirmPass.requestFocus();
            return false;
        } else if (!password.equals(confirmPass)) {
            resPassword.setError("Passwords do not match!");
            resConfirmPass.setError("Passwords do not match!");
            resConfirmPass.requestFocus();
            return false;
        } else return true;
    }

    /**
     * Returns false only for a non-empty string made entirely of '0' characters. For example,
     * "000" gives false, while "010" and "" both give true.
     */
    public boolean validPhoneNumber(String contact_Str) {
        boolean validPhone = true;
        if (contact_Str.length() != 0) {
            for (int e_num = 0; e_num < contact_Str.length(); e_num++) {
                if (contact_Str.charAt(e_num) != '0')
                    return validPhone;
            }
            validPhone = false;
        }
        return validPhone;
    }

    /**
     * Matches the whole string against Android's built-in email address pattern.
     */
    private boolean validEmail(String email_Str) {
        return Patterns.EMAIL_ADDRESS.matcher(email_Str).matches();
    }

    /**
     * Opens the image cropper with touch guidelines and a fixed 1:1 aspect ratio. It refuses while
     * the profile photo download is still running.
     */
    public void captureImage(View view) {
        if (!isDownloadingImage) {
            CropImage.activity(null).setGuidelines(CropImageView.Guidelines.ON_TOUCH).setAspectRatio(1, 1).start(ResponderRegistration.this);
        } else {
            Toast.makeText(this, "Please wait!Image downloading in progress.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes at a
     * power-of-two sample size. The bitmap is then rotated to match the EXIF orientation. It
     * returns null if the file cannot be opened or read.
     */
    private Bitmap decodeMyFile(File f) {
        try {
            //Decodes image and scales it to reduce memory consumption
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            Matrix matrix = new Matrix();

            // The new size we want to scale to
            final int REQUIRED_SIZE = 300;

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                // The scale doubles while both dimensions, halved again, stay at 300 or more, and
                // stops once it exceeds 8, so 16 is the most it reaches. For example, 2400x1800
                // stops at 4 because 1800/4/2 = 225, which gives about 600x450.
                if (width_tmp / scale / 2 < REQUIRED_SIZE
                        || height_tmp / scale / 2 < REQUIRED_SIZE
                        || scale > 8) {
                    break;
                }
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            // Only the 90, 180 and 270 degree tags rotate the image. Any other orientation value,
            // including the mirrored ones, falls through to the default with no rotation.
            ExifInterface ei = new ExifInterface(f.toString());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return bitmap;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return bitmap;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return bitmap;
                default:
                    matrix.postRotate(0);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return bitmap;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns a path in the app cache directory, creating the directory if needed and only logging
     * if that fails. The file itself is not created here.
     */
    public File getOutputFile(String fileName) {

        File cacheDir = getCacheDir();
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Log.e("BulHorns", "failed to create directory");
            }
        }
        return new File(cacheDir.getPath() + File.separator + fileName);
    }


    /**
     * Downloads the profile photo into the cache while isDownloadingImage holds back submit and
     * capture. The URL is saved to preferences under "imageResponder" and a progress dialog is
     * shown when the task is constructed. Decoding and saving run in doInBackground, and
     * onPostExecute releases the flag.
     */
    public class DownloadImageTask extends AsyncTask<Context, Integer, Boolean> {

        private String url;
        ProgressDialog dialog;

        public DownloadImageTask(String url) {
            this.url = url;
            SplashScreen.preferences.edit().putString("imageResponder", url).apply();
            dialog = new ProgressDialog(ResponderRegistration.this);
            dialog.setMessage("Please wait...");
            dialog.show();
        }

        private File tempFile;
        private String fileName;
        private Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            Log.e("---Dowloaded file------", url + ":" + url.lastIndexOf('/'));
            try {
                // Takes the text after the last '/'. For example, a URL ending in /photos/p12.jpg
                // gives "p12.jpg"; with no '/', lastIndexOf returns -1 and the whole URL becomes
                // the name.
                fileName = url.substring(url.lastIndexOf('/') + 1);
            } catch (Exception e) {
                Log.e("---Exception------", e.toString());
                e.printStackTrace();
            }
            isDownloadingImage = true;
            tempFile = getOutputFile(fileName);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            dialog.dismiss();
            bitmap = null;
            Log.e("creating file", fileName);

            try {

                // Runs on the background thread. Any failure, including a stream that does not
                // decode to a bitmap, lands in the catch below, writes no file and leaves
                // mImageCaptureUri unchanged.
                bitmap = BitmapFactory.decodeStream(new URL(url).openStream());

                FileOutputStream fos = new FileOutputStream(tempFile);
                // The image is re-encoded as JPEG at quality 100 whatever format it was downloaded
                // in.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                mImageCaptureUri = Uri.parse(tempFile.getPath());
                Log.e("Image Downloaded", fileName);

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            // The result is always null; onPostExecute does not use it.
            return null;
        }


        @Override
        protected void onPostExecute(Boolean b) {
            // Runs on the main thread and re-enables submit and capture whether or not the
            // download succeeded.
            isDownloadingImage = false;
            super.onPostExecute(b);
        }
    }

}

/*
 * Logs a responder in. The login button needs an ID number and a password and checks the network,
 * then posts the device id, the ID number and the md5Password form of the password. On success it
 * saves isResponderLoggedIn in the default preferences, opens PressButton with FROM_RESPONDER and
 * finishes this screen. A refused login shows the server's Message as a toast, and the second
 * button opens the registration screen.
 */
package net.talrolor.panic.button.activities;

import android.content.Intent;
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
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responder login with ID number and password (sent as md5 hex); the second button opens
 * ResponderRegistration.
 */
public class ResponderLoginActivity extends AppCompatActivity {
    private static final String TAG = ResponderLoginActivity.class.getSimpleName();
    private EditText idNumberTxt;
    private EditText passwordTxt;
    private Button loginBtn;
    private Button registerBtn;
    private String imei;
    /**
     * Set by the click handler just before login reads them.
     */
    private String idNumber;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_login);
        idNumberTxt = (EditText) findViewById(R.id.responder_login_id_number);
        passwordTxt = (EditText) findViewById(R.id.responder_login_password);
        loginBtn = (Button) findViewById(R.id.responder_login_btn);
        registerBtn = (Button) findViewById(R.id.responder_register_btn);
        imei = ScreenSupport.getIMEI(this);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID is trimmed but the password is not, so spaces in a password are kept.
                idNumber = idNumberTxt.getText().toString().trim();
                password = passwordTxt.getText().toString();
                // The checks run in order and stop at the first problem, so only one field shows
                // an error at a time.
                if (idNumber.length() == 0) {
                    idNumberTxt.setError("ID number is required!");
                    idNumberTxt.requestFocus();
                } else if (password.length() == 0) {
                    passwordTxt.setError("Password is required!");
                    passwordTxt.requestFocus();
                } else if (new Connectivity(ResponderLoginActivity.this).isAvailable()) {
                    login();
                } else {
                    // OK in this popup finishes the login screen.
                    ScreenSupport.showInternetErrorPopup(ResponderLoginActivity.this);
                }
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ResponderLoginActivity.this, ResponderRegistration.class));
            }
        });
    }

    private void login() {
        JSONObject body = new JSONObject();
        try {
            body.put("imei", imei);
            body.put("id_number", idNumber);
            // The typed password is replaced by its md5Password form before sending.
            body.put("password", ResponderRegistration.md5Password(password));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ScreenSupport.post(this, Constants.RESPONDER_LOGIN_URL, body,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject dataObj = ScreenSupport.replyData(response);
                            Log.d(TAG, "login:onResponse: " + dataObj);
                            if (dataObj.getString("success").equalsIgnoreCase("1")) {
                                PreferenceManager.getDefaultSharedPreferences(ResponderLoginActivity.this)
                                        .edit().putBoolean("isResponderLoggedIn", true).commit();
                                Intent intent = new Intent(ResponderLoginActivity.this, PressButton.class);
                                // The FROM_RESPONDER extra marks this start as coming from the
                                // responder login.
                                intent.putExtra("FROM_RESPONDER", true);
                                startActivity(intent);
                                // Finishing removes the login screen, so back from PressButton
                                // does not return here.
                                finish();
                            } else {
                                Toast.makeText(ResponderLoginActivity.this,
                                        dataObj.optString("Message", "Login failed"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}

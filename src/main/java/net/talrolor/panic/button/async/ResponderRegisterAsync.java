/*
 * Registers a responder in the background. The constructor packs every form value into one JSON
 * object. doInBackground encrypts that object's text as the single multipart field and decrypts
 * the reply. onPostExecute, back on the UI thread, reads data.success. serverMessage is shared by
 * both stages: it is filled from an error body when the call fails, or from the reply's Message
 * when it succeeds. The failure toast shows whichever of these is set.
 */
package net.talrolor.panic.button.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a responder registration as the multipart field token. On success the responder is
 * logged in and PressButton opens in responder mode; otherwise the server's Message is shown.
 */
public class ResponderRegisterAsync extends AsyncTask<Void, Void, String> {
    private static final String TAG = ResponderRegisterAsync.class.getSimpleName();
    /**
     * On success it is cast to Activity and finished, so a context that is not an Activity would
     * throw there.
     */
    private Context context;
    private String url;
    private ProgressBar progressBar;
    /**
     * Filled once in the constructor. A JSONException there is only printed, leaving whatever keys
     * were put before the failure.
     */
    private JSONObject jsonObject = new JSONObject();
    private String serverMessage;

    public ResponderRegisterAsync(Context context, String url, String companyName, String contact, String password,
                                  String firstName, String lastName, String imageUrl, String token, String latitude,
                                  String longitude, String email, ProgressBar progressBar, String imei, String idNumber,
                                  String securityEmployer, String cpfMember, String psiraCertified, String psiraNumber,
                                  String carryFirearm, String transport, String relevantInfo, String nickName) {
        this.context = context;
        this.url = url;
        this.progressBar = progressBar;
        try {
            jsonObject.put("company_name", valueOf(companyName));
            jsonObject.put("contact", valueOf(contact));
            jsonObject.put("password", valueOf(password));
            jsonObject.put("first_name", valueOf(firstName));
            jsonObject.put("last_name", valueOf(lastName));
            jsonObject.put("image_url", valueOf(imageUrl));
            jsonObject.put("token", valueOf(token));
            jsonObject.put("latitude", valueOf(latitude));
            jsonObject.put("longitude", valueOf(longitude));
            jsonObject.put("email", valueOf(email));
            jsonObject.put("imei", valueOf(imei));
            jsonObject.put("id_number", valueOf(idNumber));
            jsonObject.put("security_employer", valueOf(securityEmployer));
            jsonObject.put("cpf_member", valueOf(cpfMember));
            jsonObject.put("psira_certified", valueOf(psiraCertified));
            jsonObject.put("psira_number", valueOf(psiraNumber));
            jsonObject.put("carry_firearm", valueOf(carryFirearm));
            jsonObject.put("transport", valueOf(transport));
            jsonObject.put("relevant_info", valueOf(relevantInfo));
            jsonObject.put("nick_name", valueOf(nickName));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps null to an empty string so every key stays present, because JSONObject.put with a null
     * value removes the key instead.
     */
    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; onPostExecute hides the bar again on every
        // path.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Opening the utility connects and starts the request body; finish() sends the closing
            // boundary and waits for the reply.
            MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
            multipart.addFormField("token", new AESBase64Wrapper().encryptAndEncode(jsonObject.toString()));
            // The reply body is itself encrypted Base64. A body that fails to decode or decrypt
            // lands in the generic catch and yields null.
            return new AESBase64Wrapper().decodeAndDecrypt(multipart.finish());
        } catch (IOException e) {
            // An error reply's body, {"Message":"..."}, is the exception's message.
            try {
                // If the error body is not JSON with a Message string, serverMessage stays unset
                // and only the original exception is printed.
                serverMessage = new JSONObject(e.getMessage()).getString("Message");
            } catch (Exception je) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null tells onPostExecute that the call failed, so it skips parsing and goes straight to
        // the failure toast.
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        progressBar.setVisibility(View.GONE);
        Log.d(TAG, "onPostExecute: " + response);
        if (response != null) {
            try {
                JSONObject data = new JSONObject(response).getJSONObject("data");
                // When data has no Message, this sets serverMessage to null.
                serverMessage = data.optString("Message", null);
                // success is compared as the text "1". getString turns a numeric 1 into "1", so
                // either form counts. A missing success key throws into the catch and ends in the
                // failure toast.
                if (data.getString("success").equalsIgnoreCase("1")) {
                    // commit() writes synchronously, so the flag is stored before PressButton is
                    // started.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit().putBoolean("isResponderLoggedIn", true).commit();
                    if (serverMessage != null) {
                        Toast.makeText(context, serverMessage, Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent(context, PressButton.class);
                    intent.putExtra("FROM_RESPONDER", true);
                    context.startActivity(intent);
                    // Its one caller is the registration screen, which closes.
                    ((Activity) context).finish();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null response, on a JSON error, or when success is not "1"; a null or empty
        // message falls back to the fixed text.
        Toast.makeText(context, serverMessage != null && serverMessage.length() > 0
                ? serverMessage : "Registration failed", Toast.LENGTH_SHORT).show();
    }
}

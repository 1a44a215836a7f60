package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the screens share: the device id, the offline popup, the encrypted request, the reply's data
 * and the toast of the server's error message.
 */
final class ScreenSupport {

    private ScreenSupport() {
    }

    /** "" without the phone-state permission; ANDROID_ID when the phone reports no device id. */
    @SuppressLint("HardwareIds")
    static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        String imei = telephonyManager.getDeviceId();

        if (imei == null)
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return imei;
    }

    /** Not cancelable; OK closes the screen. */
    static void showInternetErrorPopup(final Activity activity) {
        AlertDialog.Builder popupBuilder = new AlertDialog.Builder(activity);
        popupBuilder.setMessage("Please Check your internet connection!");
        popupBuilder.setCancelable(false);
        popupBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                activity.finish();
            }
        });
        popupBuilder.create().show();
    }

    /** Posts body as the encrypted "token" field; an error reply's Message is toasted. */
    static void post(Context context, String url, final JSONObject body, Response.Listener<String> listener) {
        MyVolley.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.POST, url, listener,
                serverMessageToast(context)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", new AESBase64Wrapper().encryptAndEncode(body.toString()));
                return params;
            }
        });
    }

    /**
     * The "data" object of an encrypted reply. A reply that can't be decrypted throws
     * JSONException, as one that isn't the expected JSON does.
     */
    static JSONObject replyData(String response) throws JSONException {
        String strResponse;
        try {
            strResponse = new AESBase64Wrapper().decodeAndDecrypt(response);
        } catch (Exception e) {
            throw new JSONException("Unreadable reply: " + e);
        }
        return new JSONObject(strResponse).getJSONObject("data");
    }

    /** Toasts the "Message" of an error reply; a failure without a reply shows nothing. */
    static Response.ErrorListener serverMessageToast(final Context context) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse != null) {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("Message");
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}

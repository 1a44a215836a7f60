/*
 * Handles the sent-status broadcast for an SMS part: the result code picks a message naming the
 * cause of a failure, which is logged and shown as a toast.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Tells the user whether an SMS part was sent.
 */
public class SmsSentReceiver extends BroadcastReceiver {

    private static final String TAG = SmsSentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String text;
        // Only RESULT_OK means success; each SmsManager error code listed below maps to its own
        // cause.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                text = "SMS sent";
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                text = "SMS not sent: generic failure";
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                text = "SMS not sent: no service";
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                text = "SMS not sent: null PDU";
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                text = "SMS not sent: radio off";
                break;
            // Unlike the delivery receiver, an unlisted code is not dropped: it is reported as a
            // plain failure without a cause.
            default:
                text = "SMS not sent";
                break;
        }
        Log.d(TAG, text);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

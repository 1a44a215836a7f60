/*
 * Handles the delivery report broadcast for a sent SMS part: the result code set by the system
 * picks a message, which is logged and shown as a short toast.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Tells the user whether an SMS part was delivered.
 */
public class SmsDeliveredReceiver extends BroadcastReceiver {

    private static final String TAG = SmsDeliveredReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String text;
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                text = "SMS delivered";
                break;
            case Activity.RESULT_CANCELED:
                text = "SMS not delivered";
                break;
            // Codes other than OK and CANCELED are ignored, so nothing is logged or shown for
            // them.
            default:
                return;
        }
        Log.d(TAG, text);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

package net.talrolor.panic.button;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Started by the repeating alarm: (re)starts the shake service.
 */
public class OnAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = OnAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "starting ShakeService");
        try {
            context.startService(new Intent(context, ShakeService.class));
        } catch (IllegalStateException e) {
            // From API 26 a background app may not start a service.
            e.printStackTrace();
        }
    }
}

/*
 * Reports whether the device has a connected active network, read fresh from the system
 * connectivity service on each call.
 */
package net.talrolor.panic.button;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network.
 */
public class Connectivity {

    private Context context;

    public Connectivity(Context context) {
        this.context = context;
    }

    public boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a network that is only connecting
        // also gives false.
        return info != null && info.isConnected();
    }
}

// Stand-in replacing play-services-location 16.0.0's SettingsClient: the real one asks the Google Play
// services app, which is absent here. This one reads the framework LocationManager's GPS and network
// provider state and, when both are off, fails with a resolution that opens the location settings.
package com.google.android.gms.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class SettingsClient {

    private final Context context;

    public SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public SettingsClient(Activity activity) {
        this((Context) activity);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> present = manager.getAllProviders();
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            LocationSettingsStates states = new LocationSettingsStates(gps, network, false,
                    present.contains(LocationManager.GPS_PROVIDER), present.contains(LocationManager.NETWORK_PROVIDER), false);
            LocationSettingsResponse response = new LocationSettingsResponse();
            response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS, states));
            return Tasks.forResult(response);
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)));
    }
}

/*
 * Gives callers a recent device position from the fused location provider. The Context constructor
 * builds the clients, a high-accuracy request and a callback that records each new fix.
 * getLocation asks for fine-location permission through Dexter; once granted, it checks the
 * device's location settings and starts updates. Fixes arrive asynchronously into
 * mCurrentLocation, which getLocation reads and returns, falling back to a 0,0 location.
 * stopLocationUpdates detaches the same callback. The context is cast to Activity on these paths,
 * so it must be one.
 */
package net.talrolor.panic.button;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.text.DateFormat;
import java.util.Date;

public class GPSLocationService {

    /**
     * getLocation, startLocationUpdates and stopLocationUpdates cast this to Activity, so a
     * non-Activity Context throws ClassCastException there.
     */
    private Context context;
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    /**
     * Updates every 10000 ms; the fastest interval is half of this, so fixes may arrive as often
     * as every 5000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private Boolean mRequestingLocationUpdates;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Written by the location callback and by the grant handler in getLocation; read by
     * getLocation and startLocationUpdates.
     */
    private Location mCurrentLocation;
    private String mLastUpdateTime;

    private static final String TAG = "TAG";

    /**
     * Leaves every field null; only the Context constructor sets up the clients the other methods
     * use.
     */
    public GPSLocationService() {
    }

    public GPSLocationService(Context context) {
        this.context = context;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mSettingsClient = LocationServices.getSettingsClient(context);

        // Runs for each batch delivered after requestLocationUpdates, keeping only the batch's
        // last location and the local time it arrived.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Assign the new location
                mCurrentLocation = locationResult.getLastLocation();
                // Update the time
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            }
        };

        mRequestingLocationUpdates = false;

        // The settings request below is built from this same request, so the settings check tests
        // exactly this interval and priority.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * mCurrentLocation is read right after check() is issued, so the result is whatever the
     * callbacks stored up to that moment, or a 0,0 placeholder if nothing non-null was stored.
     */
    public Location getLocation() {
        Dexter.withActivity((Activity) context)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        mRequestingLocationUpdates = true;
                        // startLocationUpdates returns the stored fix or a new 0,0 Location, so
                        // after a grant mCurrentLocation is non-null even before the first fix
                        // arrives.
                        mCurrentLocation = startLocationUpdates();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // permission is denied permanently, navigate user to app settings
                        if (response.isPermanentlyDenied()) {
                            openSettings();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Lets the system permission prompt go ahead without showing a rationale
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
        if (mCurrentLocation != null) {
            return mCurrentLocation;
        } else {
            Location location=new Location("");
            location.setLatitude(0.0);
            location.setLongitude(0.0);
            return location;
        }

    }

    /**
     * Requests location updates from the FusedLocationApi. Note: we don't call this unless location
     * runtime permission has been granted.
     */
    private Location startLocationUpdates() {
        // Updates start only if the device settings can meet mLocationSettingsRequest; the
        // Activity-scoped listeners are removed when that Activity stops.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener((Activity) context, new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // Callbacks are delivered on the looper of the thread running this success
                        // listener.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener((Activity) context, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The status code picks the path; codes other than the two handled below
                        // end here with no action.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Shows the system dialog for changing settings; its outcome
                                    // goes to the Activity's onActivityResult under this request
                                    // code, and updates are not started from here.
                                    rae.startResolutionForResult((Activity) context, 20001);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                Log.e(TAG, errorMessage);
                                Toast.makeText(context, "Location Issue:    " + errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        // The settings check and any updates finish later, so this returns the previously stored
        // fix or a new 0,0 placeholder.
        if (mCurrentLocation != null) {
            return mCurrentLocation;
        } else {
            Location location=new Location("");
            location.setLatitude(0.0);
            location.setLongitude(0.0);
            return location;
        }

    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    public void stopLocationUpdates() {
        // Removal needs the same callback instance that was registered, which is why it is kept in
        // a field.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(((Activity) context), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d(TAG, "Location Update stop");
                    }
                });
    }

    /**
     * Opens the system app-details screen for a fixed package name, in a new task.
     */
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.ads.protech", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}

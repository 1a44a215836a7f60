package net.talrolor.panic.button;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Device setup for @Config(shadows=...): this device has the Google Play services app (Robolectric has none). */
@Implements(GoogleApiAvailability.class)
public class PlayServicesAvailable {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

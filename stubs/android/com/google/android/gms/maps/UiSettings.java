// Stand-in for play-services-maps' UiSettings (maps AAR left out: needs androidx and Play services):
// keeps the settings; there are no on-screen controls to show.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControls, compass, myLocationButton;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }
}

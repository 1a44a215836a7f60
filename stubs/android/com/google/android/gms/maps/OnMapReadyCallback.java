// Stand-in for play-services-maps' OnMapReadyCallback (maps AAR left out: needs androidx and Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

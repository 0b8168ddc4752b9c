// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps, which no registry
// serves): only the member the app uses.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

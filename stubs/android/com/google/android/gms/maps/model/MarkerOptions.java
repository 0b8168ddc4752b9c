// Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps, which no
// registry serves): only the position of a marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}

// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps, which no registry
// serves): a new camera target, a new zoom level, or both.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

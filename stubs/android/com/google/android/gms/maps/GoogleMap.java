// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps, which no registry
// serves): it keeps the markers and the camera it is given and redraws the plain map view of
// SupportMapFragment. Moving and animating the camera both apply the update at once.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    final List<LatLng> markers = new ArrayList<LatLng>();
    LatLng cameraTarget = new LatLng(0.0, 0.0);
    float cameraZoom = 2.0F;
    private final View view;

    GoogleMap(View view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options.getPosition());
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
        changed();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    String describe() {
        return "Camera " + cameraTarget.latitude + ", " + cameraTarget.longitude + " zoom " + cameraZoom
                + " - markers " + markers;
    }

    private void changed() {
        view.setContentDescription(describe());
        view.invalidate();
    }
}

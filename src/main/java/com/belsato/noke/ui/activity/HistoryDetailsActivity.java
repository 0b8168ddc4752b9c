/*
 * Shows where a history entry was recorded. The HistoryEntry passed as the historydata extra
 * supplies the latitude and longitude, which are marked on a map fragment and printed as text.
 * onCreate checks Google Play services first and finishes without a layout if they are
 * unavailable; otherwise it requests the map asynchronously, and onMapReady places the marker. The
 * device's own last location is read, but the marker uses only the entry's coordinates.
 */
package com.belsato.noke.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.belsato.noke.R;
import com.belsato.noke.lock.HistoryEntry;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class HistoryDetailsActivity extends FragmentActivity implements LocationListener, OnMapReadyCallback {

    /**
     * Replaced in onCreate by the intent's extra. The map uses this entry's coordinates, not the
     * device's.
     */
    HistoryEntry historyData = new HistoryEntry();

    LocationManager locationManager;
    GoogleMap googleMap;

    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // 0 means Google Play services are available
        if (resultCode == 0){
            return true;
        } else {
            // For any other code, the library's error dialog for that code is shown with request
            // code 0, and onCreate then finishes the activity.
            com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            return false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMapObject) {
        googleMap = googleMapObject;
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Picks the best enabled provider. With no provider, location stays null and the marker
        // still uses the history coordinates.
        String provider = locationManager.getBestProvider(criteria, true);
        Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);
        if (location != null) {
        }

        TextView tvLocation = (TextView) findViewById(R.id.latlongLocation);
        double latitude = historyData.latitude;
        double longitude = historyData.longitude;

        LatLng latLng = new LatLng(latitude, longitude);

        googleMap.addMarker(new MarkerOptions().position(latLng));
        // Moves to the point first, then animates the zoom to level 15 around it.
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));

        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15.0F));

        tvLocation.setText("Latitude:" + latitude + ", Longitude:" + longitude);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent newintent = getIntent();
        // The extra must be a HistoryEntry. It is read before the Play services check, so it is
        // set by the time the map callback runs.
        historyData = (HistoryEntry) newintent.getSerializableExtra("historydata");

        if(!checkPlayServices()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_history_details);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMap);
        // onMapReady runs later, and googleMap stays null until then.
        mapFragment.getMapAsync(this);

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            locationManager.getLastKnownLocation(provider);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //unregister for location updates
        if (locationManager != null) {
            // locationManager is null when onCreate finished early for missing Play services, so
            // this check skips the removal.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Redraws the same history marker and text as onMapReady. The location argument is not
        // read, and googleMap must already be set.
        TextView tvLocation = (TextView) findViewById(R.id.latlongLocation);
        double latitude = historyData.latitude;
        double longitude = historyData.longitude;

        LatLng latLng = new LatLng(latitude, longitude);

        googleMap.addMarker(new MarkerOptions().position(latLng));
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));

        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15.0F));

        tvLocation.setText("Latitude:" + latitude + ", Longitude:" + longitude);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

}

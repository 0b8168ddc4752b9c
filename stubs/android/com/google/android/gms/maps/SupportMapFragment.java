// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps, which no
// registry serves): a support Fragment whose view paints a plain background, a dot per marker
// placed around the camera target, and the camera target as text. getMapAsync hands the map over
// on the main thread once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlainMapView view = new PlainMapView(inflater.getContext());
        map = new GoogleMap(view);
        view.map = map;
        view.setContentDescription(map.describe());
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private static class PlainMapView extends View {
        GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlainMapView(Context context) {
            super(context);
            setMinimumHeight(200);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xAA, 0xD3, 0xDF));
            if (map == null) {
                return;
            }
            // Web Mercator scale at this zoom, kept flat: 256 * 2^zoom pixels for 360 degrees.
            double pixelsPerDegree = 256.0 * Math.pow(2.0, map.cameraZoom) / 360.0;
            float centerX = getWidth() / 2F;
            float centerY = getHeight() / 2F;
            paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
            for (LatLng marker : map.markers) {
                float x = centerX + (float) ((marker.longitude - map.cameraTarget.longitude) * pixelsPerDegree);
                float y = centerY - (float) ((marker.latitude - map.cameraTarget.latitude) * pixelsPerDegree);
                canvas.drawCircle(x, y, 12F, paint);
            }
            paint.setColor(Color.BLACK);
            paint.setTextSize(28F);
            canvas.drawText(map.describe(), 16F, 40F, paint);
        }
    }
}

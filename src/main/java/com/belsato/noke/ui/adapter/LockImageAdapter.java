package com.belsato.noke.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.lock.Fob;

import java.util.ArrayList;

/**
 * Shows one fob-lock link per row: the lock's name and its picture.
 */
public class LockImageAdapter extends ArrayAdapter<Fob> {

    private final Activity activity;
    private final ArrayList<Fob> items;

    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public LockImageAdapter(Activity activity, ArrayList<Fob> items) {
        super(activity, R.layout.single_lock_image, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        LayoutInflater l = activity.getLayoutInflater();
        View row = l.inflate(R.layout.single_lock_image, null, true);

        TextView txtLabel = (TextView) row.findViewById(R.id.lockname);
        final ImageView lockImage = (ImageView) row.findViewById(R.id.lockimage);

        Fob link = items.get(position);
        txtLabel.setText(link.lockName);

        // A lock without a picture keeps the plain background.
        if (link.lockPictureUrl != null) {
            imageLoader.get(link.lockPictureUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean b) {
                    if (response.getBitmap() != null) {
                        lockImage.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }

        return row;
    }
}

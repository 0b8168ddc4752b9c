package com.belsato.noke.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.belsato.noke.lock.Share;

import java.util.ArrayList;

/**
 * Shows one share per row: the recipient's name and picture clipped to a circle.
 */
public class CircleUserAdapter extends ArrayAdapter<Share> {

    ImageLoader imageLoader;
    private final Activity activity;
    private final ArrayList<Share> shares;

    public CircleUserAdapter(Activity activity, ArrayList<Share> items) {
        super(activity, R.layout.single_user_list, items);
        this.activity = activity;
        this.shares = items;
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        LayoutInflater l = activity.getLayoutInflater();
        View row = l.inflate(R.layout.single_user_list, vg, false);

        TextView txtLabel = (TextView) row.findViewById(R.id.username);
        final ImageView icon = (ImageView) row.findViewById(R.id.icon);
        imageLoader = AppController.getInstance().getImageLoader();

        Share share = shares.get(position);
        txtLabel.setText(share.userName);
        String iconUrl = share.iconUrl != null ? share.iconUrl : "";
        imageLoader.get(iconUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    Bitmap scaled = Bitmap.createScaledBitmap(response.getBitmap(), 600, 600, true);
                    icon.setImageDrawable(new BitmapDrawable(UserListAdapter2.makeCircular(scaled, 600)));
                }
            }
        });

        return row;
    }
}

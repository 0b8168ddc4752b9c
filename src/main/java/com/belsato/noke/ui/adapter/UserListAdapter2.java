/*
 * Fills each row with a KeyRecord's nickname and its picture. The picture is downloaded through
 * the app's Volley ImageLoader, scaled to 600 by 600 and clipped to a circle by makeCircular. Each
 * getView call inflates a fresh single_user_list row, so the listener writes only to that row's
 * icon and needs no tag check to tell rows apart.
 */
package com.belsato.noke.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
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
import com.belsato.noke.lock.KeyRecord;

import java.util.ArrayList;

/**
 * Shows one KeyRecord per row: its nickname and its picture clipped to a circle.
 */
public class UserListAdapter2 extends ArrayAdapter<KeyRecord>{

    public static final String TAG = LockListAdapter.class.getSimpleName();
    /**
     * Assigned in getView, not in the constructor. It stays null until a call finds an
     * AppController instance, and a get call on null throws NullPointerException.
     */
    ImageLoader imageLoader;
    private final Activity activity;
    private final ArrayList<KeyRecord> users;

    /**
     * These per-row fields are shared by all rows and overwritten from the current KeyRecord on
     * each getView call.
     */
    String avatarUrl;
    String userId;
    String userEmail;
    String userRole;
    String pictureUrl;
    String displayName;

    public UserListAdapter2(Activity activity, ArrayList<KeyRecord> items){
        super(activity, R.layout.user_list_layout, items);
        this.activity = activity;
        this.users = items;
    }

    /**
     * Clips like the history adapter's version: a radius-300 circle at (300, 300) keeps the
     * source's pixels and the rest is transparent. A null source or a failed allocation gives
     * null.
     */
    public static Bitmap makeCircular(Bitmap source, int size) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(
                    source.getWidth(),
                    source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0,0, 650, 650);

            paint.setAntiAlias(true);
            canvas.drawARGB(0,0,0,0);
            paint.setColor(0xff424242);

            canvas.drawCircle(300, 300, 300, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(source, rect, rect, paint);
        } catch (NullPointerException e) {
            // Do nothing
        } catch (OutOfMemoryError o) {
            // Do Nothing
        }
        return output;
    }

    @Override
    public View getView(int position, View v, ViewGroup vg){
        LayoutInflater l = activity.getLayoutInflater();
        // A new row on every call means v is never reused, and each loader callback writes only to
        // its own row.
        View row = l.inflate(R.layout.single_user_list, null, true);

        TextView txtLabel = (TextView) row.findViewById(R.id.username);
        final ImageView icon = (ImageView) row.findViewById(R.id.icon);
        // Refreshed on each call while AppController has an instance; otherwise the loader set by
        // an earlier call is kept.
        if (AppController.getInstance() != null) {
            imageLoader = AppController.getInstance().getImageLoader();
        }
        final KeyRecord kr = users.get(position);
        userId = String.valueOf(kr.userId);
        userEmail = kr.email;
        userRole = kr.role;
        pictureUrl = kr.pictureUrl;
        displayName = kr.nickname;
        // A null pictureUrl is passed to the loader as an empty string rather than null.
        avatarUrl = kr.pictureUrl != null ? kr.pictureUrl : "";

        txtLabel.setText(displayName);
        imageLoader.get(avatarUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                // The loader can report first with no bitmap while the download is pending, so
                // only a real bitmap is drawn.
                if (response.getBitmap() != null) {

                    // Scaling to 600 by 600 fits the image to the radius-300 circle, without
                    // keeping its aspect ratio.
                    Bitmap scaled = Bitmap.createScaledBitmap(response.getBitmap(), 600, 600, true);
                    BitmapDrawable background = new BitmapDrawable(makeCircular(scaled, 600));
                    icon.setImageDrawable(background);

                }

            }
        });

        return row;
    }

}

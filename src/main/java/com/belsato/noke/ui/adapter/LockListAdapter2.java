/*
 * Shows one Share per row: its lockName as the label, over a background image loaded from its
 * headerImageUrl through the app's Volley ImageLoader. Each getView call inflates a new row, so
 * the loader's listener only ever writes to that call's TableRow. If a bitmap arrives, it replaces
 * the row's background. Errors leave the layout's own background in place.
 */
package com.belsato.noke.ui.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.lock.Share;

import java.util.ArrayList;

public class LockListAdapter2 extends ArrayAdapter<Share>{

    public static final String TAG = LockListAdapter.class.getSimpleName();
    private final Activity activity;
    private final ArrayList<Share> items;
    /**
     * Reassigned to the current row's button on every getView call, so after a layout pass it
     * refers to whichever row was built last.
     */
    TextView unlockButton;


    /**
     * Fetched from the AppController singleton when the adapter is built, so getInstance() must
     * already return an instance at that point.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * imageUrl and label hold per-row values in fields shared by all rows. Each getView call
     * overwrites them before reading them.
     */
    String imageUrl;
    String label;
    /**
     * Seven default images indexed by row position; default3 fills the last three slots.
     */
    int[] drawables = {
            R.drawable.default1,
            R.drawable.default2,
            R.drawable.default5,
            R.drawable.default4,
            R.drawable.default3,
            R.drawable.default3,
            R.drawable.default3,

    };

    public LockListAdapter2(Activity activity, ArrayList<Share> items){
        super(activity, R.layout.single_lock_list, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(final int position, View v, ViewGroup vg){
        LayoutInflater l = activity.getLayoutInflater();
        // A new row is inflated on every call and v is not reused, so no image, label or listener
        // carries over from another position.
        View row = l.inflate(R.layout.single_lock_list, null, true);

        final TableRow tableRow = (TableRow) row.findViewById(R.id.tablerow);
        final TextView txtLabel = (TextView) row.findViewById(R.id.txt);
        unlockButton = (TextView) row.findViewById(R.id.unlockbutton);

        Share s = items.get(position);
        imageUrl = s.headerImageUrl;
        label = s.lockName;

        Resources res = activity.getResources();

        // Only the first positions have a default lock image.
        if (position < drawables.length) {
            final Drawable defaultLockImage = res.getDrawable(drawables[position]);
        }

        // Volley's ImageLoader can call onResponse right away with a null bitmap while the
        // download is pending, then again when the image arrives; the null check skips the empty
        // call.
        imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean b) {
                if (response.getBitmap() != null) {
                    BitmapDrawable background = new BitmapDrawable(response.getBitmap());
                    tableRow.setBackground(background);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        txtLabel.setText(label);

        return row;
    }
}

/*
 * Builds each row from the lock at that position in the list given to the constructor. The row
 * starts with one of five stock backgrounds. If the lock has a picture URL, a download through the
 * app's shared Volley ImageLoader replaces that background. A status line combines the connected,
 * found and shared states. The unlock view's tap hands the row's own lock to the listener.
 */
package com.belsato.noke.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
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
import com.belsato.noke.lock.LockDetails;

import java.util.ArrayList;

/**
 * Shows one lock per row: its name over its picture, whether it is nearby or connected, and an
 * unlock button that hands the lock to the listener.
 */
public class LockListAdapter extends ArrayAdapter<LockDetails> {

    private final Activity activity;
    private final ArrayList<LockDetails> items;
    private final LockClickListener listener;

    /**
     * Stock backgrounds picked by position modulo their count, so row 7 gets 7 % 5 = 2, default3,
     * and neighbouring rows differ.
     */
    int[] drawables = {
            R.drawable.default1,
            R.drawable.default2,
            R.drawable.default3,
            R.drawable.default4,
            R.drawable.default5,
    };

    public interface LockClickListener {
        void onLockClicked(LockDetails lock);
    }

    public LockListAdapter(Activity activity, ArrayList<LockDetails> items, LockClickListener listener) {
        super(activity, R.layout.lock_list_item, items);
        this.activity = activity;
        // getView reads each row's lock from this list by position.
        this.items = items;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        LayoutInflater l = activity.getLayoutInflater();
        // A fresh row each call, so a late image callback only ever reaches its own row.
        View row = l.inflate(R.layout.lock_list_item, vg, false);

        final TableRow tableRow = (TableRow) row.findViewById(R.id.tablerow);
        TextView txtLabel = (TextView) row.findViewById(R.id.txt);
        TextView statusText = (TextView) row.findViewById(R.id.lockstatus);
        TextView unlockButton = (TextView) row.findViewById(R.id.unlockbutton);

        final LockDetails lock = items.get(position);

        txtLabel.setText(lock.keyName);
        // Set before any download so the row never shows without a background; a loaded picture
        // replaces it later.
        tableRow.setBackgroundResource(drawables[position % drawables.length]);

        // A null or empty URL, or no AppController yet, skips the download and the row keeps its
        // stock background.
        if (lock.pictureUrl != null && !lock.pictureUrl.equals("") && AppController.getInstance() != null) {
            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            imageLoader.get(lock.pictureUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean b) {
                    // Volley may first answer at once with a null bitmap when the picture isn't
                    // cached, then again once it loads; only a real bitmap replaces the
                    // background.
                    if (response.getBitmap() != null) {
                        tableRow.setBackground(new BitmapDrawable(activity.getResources(), response.getBitmap()));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }

        // Connected wins over found; locks shared with this user say so.
        String status = "";
        if (lock.isConnected) {
            status = activity.getString(R.string.lockconnected);
        } else if (lock.isFound) {
            status = activity.getString(R.string.lockfound);
        }
        // Any owned value other than 1 adds the shared text: for a connected lock that isn't owned
        // the line reads connected, then " - ", then shared; for a lock neither connected nor
        // found it is the shared text alone.
        if (lock.owned != 1) {
            status = status.equals("") ? activity.getString(R.string.lockshared) : status + " - " + activity.getString(R.string.lockshared);
        }
        statusText.setText(status);

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lock was captured when this row was built, so the click reports that lock.
                listener.onLockClicked(lock);
            }
        });

        return row;
    }
}

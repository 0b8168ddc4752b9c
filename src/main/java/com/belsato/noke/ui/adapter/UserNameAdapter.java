/*
 * Fills a ListView with one R.layout.single_user_list row per LockRecord, showing the record's
 * name in the R.id.username text. getView reads the constructor's list by position, and the
 * ArrayAdapter is given that same list.
 */
package com.belsato.noke.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsato.noke.R;
import com.belsato.noke.lock.LockRecord;

import java.util.ArrayList;

/**
 * Shows one fob (LockRecord) per row: its name.
 */
public class UserNameAdapter extends ArrayAdapter<LockRecord> {

    private final Activity activity;
    private final ArrayList<LockRecord> fobs;

    public UserNameAdapter(Activity activity, ArrayList<LockRecord> items) {
        super(activity, R.layout.single_user_list, items);
        this.activity = activity;
        this.fobs = items;
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        LayoutInflater l = activity.getLayoutInflater();
        // Each call inflates a fresh row and ignores the recycled view v. With a null root,
        // LayoutInflater ignores the attach flag, so the row is returned unattached for the list
        // to add.
        View row = l.inflate(R.layout.single_user_list, null, true);

        TextView txtLabel = (TextView) row.findViewById(R.id.username);
        // position indexes the constructor's list: position 0 shows the first LockRecord's name,
        // and a position past its end throws.
        txtLabel.setText(fobs.get(position).name);

        return row;
    }
}

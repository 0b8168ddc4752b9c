/*
 * Fills a ListView with one simple_list_item_1 row per Fob, showing its fobName. The list passed
 * to the constructor goes to the ArrayAdapter and is also kept in fobs, which getView indexes by
 * the row's position.
 */
package com.belsato.noke.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsato.noke.lock.Fob;

import java.util.ArrayList;

/**
 * Shows the fobs linked to a lock, one name per row.
 */
public class UserListAdapter extends ArrayAdapter<Fob> {

    private final Activity activity;
    private final ArrayList<Fob> fobs;

    public UserListAdapter(Activity activity, ArrayList<Fob> items) {
        super(activity, android.R.layout.simple_list_item_1, items);
        this.activity = activity;
        this.fobs = items;
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        LayoutInflater l = activity.getLayoutInflater();
        // A new row is inflated on every call and the recycled view v is never reused, so no row
        // can keep an earlier fob's text. Passing false leaves it to the list to attach the row to
        // vg.
        View row = l.inflate(android.R.layout.simple_list_item_1, vg, false);

        TextView txtLabel = (TextView) row.findViewById(android.R.id.text1);
        // position must be below the size of the list that was passed in; for example, with three
        // fobs, position 2 shows the third one's fobName.
        txtLabel.setText(fobs.get(position).fobName);

        return row;
    }
}

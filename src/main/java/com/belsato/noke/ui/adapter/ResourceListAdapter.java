package com.belsato.noke.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belsato.noke.R;

import java.util.List;

/**
 * Shows one drawable per row, in list order, so a row's position is its index in the list. The
 * list is the caller's own, so filling it and calling notifyDataSetChanged shows the new rows.
 * The caller's selectedName ("" for a new lock) marks no row.
 */
public class ResourceListAdapter extends ArrayAdapter<Integer> {

    private final Context context;

    public ResourceListAdapter(Context context, List<Integer> resourceIds, String selectedName) {
        super(context, R.layout.resource_list_row, resourceIds);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.resource_list_row, parent, false);
        }
        int resourceId = getItem(position);
        ImageView image = (ImageView) row.findViewById(R.id.resourceimage);
        image.setImageResource(resourceId);
        return row;
    }
}

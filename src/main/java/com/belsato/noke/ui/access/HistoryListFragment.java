package com.belsato.noke.ui.access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.ui.adapter.HistoryListAdapter;
import com.belsato.noke.ui.activity.HistoryDetailsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A ListFragment for displaying a list of past access events for
 * all users. Events are listed sequentially, with the most recent
 * event at the top of the list.
 */
public class HistoryListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /* Adapter for the ListView data */
    public HistoryListAdapter adapter;

    /* ArrayList for the ListView data */
    public ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();

    /* Fetches history entries */
    NokeApiClient historyManager;

    /* Listener for when the history logs are loaded */
    private BroadcastReceiver receiver;

    /* Swipe-to-refresh UI element */
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Registers a BroadcastReceiver for local broadcasts.
     * The BroadcastReceiver listens for when the history
     * has been loaded.
     */
    private void registerHistoryReceiver() {
        // Instantiate our receiving object
        receiver = new BroadcastReceiver() {
            // Only HISTORYLOADED refills the list. The list is cleared and refilled in place, then
            // reversed the same way as in onCreate, so both paths show the same order.
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getAction();
                // If History entries were loaded
                if (intent.getAction().equalsIgnoreCase("HISTORYLOADED")) {
                    // Clean up the adapter
                    entries.clear();
                    // Get the entries
                    List<HistoryEntry> history = historyManager.getHistory();
                    // Add them to the current adapter
                    for (int i = 0; i < history.size(); i++)
                        entries.add(history.get(i));
                    // Reverse the ArrayList so the most recent event is at the top.
                    Collections.reverse(entries);
                    // Notify the ListView of our changes
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // Instantiate an IntentFilter to select which broadcasts we want to receive
        IntentFilter filter = new IntentFilter();
        // We want to receive messages reported 'HISTORYLOADED'
        filter.addAction("HISTORYLOADED");
        // We want to receive messages reported 'ADDEDLOG'
        filter.addAction("ADDEDLOG");
        // Finally, let's actually link our objects together
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(receiver, filter);
    }

    /**
     * Passing false leaves attaching the view to container to the caller. swipeRefreshLayout is
     * kept here because onRefresh() later clears its refreshing state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Get the view from history_standard_list.xml
        view = inflater.inflate(R.layout.history_standard_list, container, false);
        // Set swipe-to-refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Register the swipe-to-refresh layout listener
        swipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    /**
     * The receiver is registered last because its onReceive uses historyManager and adapter. A
     * broadcast arriving before both exist would hit null fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiate NokeApiClient to handle fetching history entries
        historyManager = new NokeApiClient(getContext());
        // Get the HistoryEntries
        entries = historyManager.getHistory();
        // Reverse the ArrayList so the most recent event is at the top.
        Collections.reverse(entries);
        // Instantiate a new adapter with the History entries
        adapter = new HistoryListAdapter(getActivity(), entries);
        // Add the adapter to the ListView.
        setListAdapter(adapter);
        // Register the BroadcastReceiver
        registerHistoryReceiver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The spinner is hidden after a fixed 500 ms whether or not the fetch has finished. The list
     * itself changes only when a HISTORYLOADED broadcast arrives.
     */
    @Override
    public void onRefresh() {
        // Fetch all logs from the start
        historyManager.fetchLogsFromStart();
        // new Handler() binds to the calling thread's looper, so the runnable runs on the thread
        // that called onRefresh().
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * position indexes entries directly, so entries must stay in displayed (reversed) order. The
     * entry must be Serializable or Parcelable for putExtra to accept it.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        HistoryEntry entry =new HistoryEntry();

        // Get the entry from the ArrayList
        entry = entries.get(position);
        // Create an Intent to invoke HistoryDetailsActivity
        Intent historyIntent = new Intent(getActivity(), HistoryDetailsActivity.class);
        // Add the HistoryEntry so it can be resolved in HistoryDetailsActivity
        historyIntent.putExtra("historydata", entry);
        // Start HistoryDetailsActivity
        startActivity(historyIntent);
        // The following animates the slide-in transition from right to left
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}

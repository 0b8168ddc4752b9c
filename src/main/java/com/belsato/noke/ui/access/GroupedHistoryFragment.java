package com.belsato.noke.ui.access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.ui.adapter.UserHistoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Groups history by owner. entries holds one head entry per owner, and groups maps each owner to
 * all of that owner's entries.
 */
public class GroupedHistoryFragment extends Fragment {

    /* Adapter for the ListView data */
    public UserHistoryAdapter adapter;

    /* Fetches history entries */
    NokeApiClient historyManager;

    /* Raw event history data */
    public ArrayList<HistoryEntry> history = new ArrayList<HistoryEntry>();

    /* Grouping data */
    List<HistoryEntry> entries;
    /**
     * Keys are owner strings exactly as they appear, so owners differing only in case form
     * separate groups.
     */
    HashMap<String, ArrayList<HistoryEntry>> groups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiate NokeApiClient to handle fetching history entries
        historyManager = new NokeApiClient(getContext());
        // Get the HistoryEntries
        history = historyManager.getHistory();
        // Reverse the ArrayList so the most recent event is at the top.
        Collections.reverse(history);
        // Instantiate the data for the list
        entries = new ArrayList<HistoryEntry>();
        // Instantiate the HashMap that will eventually contain our grouped entries
        groups = new HashMap<String, ArrayList<HistoryEntry>>();
        // Regroup when new history arrives, as the list sub-tab refills on the same broadcast.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("HISTORYLOADED")) {
                    history.clear();
                    history.addAll(historyManager.getHistory());
                    Collections.reverse(history);
                    groupHistory();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(receiver, new IntentFilter("HISTORYLOADED"));
    }

    /* Listener for when the history logs are loaded */
    private BroadcastReceiver receiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * The adapter gets the entries and groups objects created in onCreate, so that must run
     * first. groupHistory refills these same objects rather than replacing them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Get the view from history_user_list.xml
        view = inflater.inflate(R.layout.history_user_list, container, false);
        // Get a reference to the ExpandableListView from the layout
        ExpandableListView list = (ExpandableListView)view.findViewById(R.id.list);
        // Instantiate the adapter that will populate the ExpandableListView
        adapter = new UserHistoryAdapter(getActivity(), entries, groups);
        // Add the adapter to the ExpandableListView.
        list.setAdapter(adapter);

        return view;
    }

    /**
     * history is newest-first, so each owner's head is that owner's latest event. Heads are
     * ordered by each owner's latest event. Example: [A1, B1, A2] gives entries [A1, B1] and
     * groups A:[A1, A2], B:[B1].
     */
    public void groupHistory() {
        // Clear the data containers
        entries.clear();
        groups.clear();
        for (int i = 0; i < history.size(); i++) {
            HistoryEntry entry = history.get(i);
            String currentGroup = entry.byNickname;
            // Ignore locks without owners
            if (currentGroup == null
                    || currentGroup.equalsIgnoreCase("NONE")
                    || currentGroup.equalsIgnoreCase("LOCKOWNERNOTFOUND"))
                continue;
            // If any group exists yet
            if (entries.size() > 0) {
                if (currentGroup.equalsIgnoreCase("NONE"))
                    break;
                else {
                    if (hasGroup(currentGroup)) {
                        groups.get(currentGroup).add(entry);
                    }
                    else {
                        entries.add(entry);
                        ArrayList<HistoryEntry> group = new ArrayList<HistoryEntry>();
                        group.add(entry);
                        groups.put(currentGroup, group);
                    }
                }
            } else {
                entries.add(entry);
                ArrayList<HistoryEntry> group = new ArrayList<HistoryEntry>();
                group.add(entry);
                groups.put(currentGroup, group);
            }
        }
    }

    /**
     * Regroups on every call, and history is reloaded on HISTORYLOADED.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Group the history data by user
        groupHistory();
    }

    /**
     * The match is exact and case-sensitive, and the loop scans every entry without stopping
     * early. Names in entries are never null because null names are skipped.
     */
    public boolean hasGroup(String name) {
        boolean found = false;
        int size = entries.size();
        for (int x = 0; x < size; x++)
            if (entries.get(x).byNickname.equals(name))
                found = true;
        return found;
    }
}

/*
 * Groups the lock's history entries by the nickname of who made them, for an expandable list: one
 * representative entry per user is the group row, and that user's full list holds its children.
 * Entries are loaded and reversed in onCreate, grouped in onResume, and reloaded and regrouped
 * whenever a local HISTORYLOADED broadcast arrives. history and historyByUser are built in
 * onCreate and handed to the adapter in onCreateView. groupEntries refills those same objects in
 * place before the adapter is notified.
 */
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

public class HistoryUserListFragment extends Fragment {

    private NokeApiClient database;
    public ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
    public UserHistoryAdapter adapter;

    List<HistoryEntry> history;
    HashMap<String, ArrayList<HistoryEntry>> historyByUser;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.history_user_list, container, false);

        ExpandableListView expList = (ExpandableListView) rootView.findViewById(R.id.list);

        adapter = new UserHistoryAdapter(getActivity(), history, historyByUser);
        expList.setAdapter(adapter);
        return rootView;
    }


    /**
     * Rebuilds both structures from entries in one pass. The first entry seen for a nickname
     * becomes that user's row in history and starts the map list, while later entries with the
     * same nickname are only appended to the map. For example, entries A1, B1, A2 give history
     * [A1, B1] and a map of A to [A1, A2] and B to [B1].
     */
    public void groupEntries() {

        // clear out history first just in case it isn't new
        history.clear();
        // Clearing first lets onResume and the broadcast call this repeatedly without doubling
        // entries.
        historyByUser.clear();

        for(int i=0; i < this.entries.size(); i++) {
            HistoryEntry existingEntry = this.entries.get(i);
            String username = existingEntry.byNickname;
            // Entries without a username are not grouped.

            if(username == null || username.equalsIgnoreCase("")) {
                continue;
            }

            if(history.size() > 0) {
                if(containsUser(username)) {
// Adds to individual user
                    historyByUser.get(username).add(existingEntry);
                } else {
// adds to user history 1st
                    this.history.add(existingEntry);
// creates individual User
                    ArrayList<HistoryEntry> usersHistory = new ArrayList<HistoryEntry>();
                    usersHistory.add(existingEntry);
                    historyByUser.put(username, usersHistory);
                }

            } else {
                this.history.add(existingEntry);
// first entry creates the first user group
                ArrayList<HistoryEntry> usersHistory = new ArrayList<HistoryEntry>();
                usersHistory.add(existingEntry);
                historyByUser.put(username, usersHistory);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the database storage
        database = new NokeApiClient(getContext());
        entries = database.getHistory();
        // Reversing puts entries in the opposite order to getHistory. That order decides which
        // entry of each user is seen first and so becomes the group row.
        Collections.reverse(entries);
        history = new ArrayList<HistoryEntry>();
        historyByUser = new HashMap<String, ArrayList<HistoryEntry>>();
        // Regroup when new history arrives, as the list sub-tab refills on the same broadcast.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("HISTORYLOADED")) {
                    entries.clear();
                    entries.addAll(database.getHistory());
                    Collections.reverse(entries);
                    groupEntries();
                    // The broadcast can arrive before onCreateView has built the adapter; the
                    // regrouped data is then used when the adapter is created.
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
        // Unregisters through the same application-context manager that was used for registration
        // in onCreate.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
    }


    /**
     * Linear, case-sensitive scan of the group rows, so with n entries and u users a full grouping
     * costs about n times u comparisons. Every entry in history has a non-null nickname, since
     * groupEntries skips null ones.
     */
    public boolean containsUser(String userName) {
        int number = history.size();
        boolean isHere = false;

        for(int i=0; i < number; i++) {
            HistoryEntry entry = history.get(i);
            if(entry.byNickname.equals(userName)) {
                isHere = true;
            }
        }
        return isHere;
    }


    @Override
    public void onResume() {
        super.onResume();
        groupEntries();
    }
}

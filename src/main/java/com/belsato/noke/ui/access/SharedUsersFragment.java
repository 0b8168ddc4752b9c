package com.belsato.noke.ui.access;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.Share;
import com.belsato.noke.ui.activity.SingleLockActivity;
import com.belsato.noke.ui.adapter.CircleUserAdapter;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.util.ArrayList;

/**
 * Lists only the shares whose lockId equals callbacks.getLockId(), and rebuilds the list on local
 * share broadcasts.
 */
public class SharedUsersFragment extends ListFragment
        implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = MyLocksFragment.class.getSimpleName();

    public ArrayList<com.belsato.noke.lock.Share> shares = new ArrayList<com.belsato.noke.lock.Share>();
    com.belsato.noke.lock.Share share = new com.belsato.noke.lock.Share();
    /**
     * Set only when the host implements SharedUsersCallbacks. onCreate and the receiver
     * dereference it, so without it they throw NullPointerException.
     */
    private SharedUsersCallbacks callbacks;

    public static SharedUsersFragment newInstance(int viewPagerId) {
        Bundle args = new Bundle();
        SharedUsersFragment fragment = new SharedUsersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CircleUserAdapter adapter;
    private AddFloatingActionButton addButton;
    SwipeRefreshLayout refreshLayout;

    private NokeApiClient database;
    IntentFilter filter = new IntentFilter();
    private BroadcastReceiver updateReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainLayout = inflater.inflate(R.layout.user_list_layout, container, false);

        addButton = (AddFloatingActionButton) mainLayout.findViewById(R.id.adduser);
        addButton.setVisibility(View.INVISIBLE);
        refreshLayout = (SwipeRefreshLayout) mainLayout.findViewById(R.id.swipe_container);
        // Swipe refresh is disabled here; refreshing is ended through callbacks.stopRefreshing.
        refreshLayout.setEnabled(false);

        return mainLayout;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getActivity();

        // A shareType of "remove" deletes the share and any other value updates it. shareType
        // must be non-null.
        if( requestCode == 2 ) { // EditShareActivity for sharing
            if(resultCode == Activity.RESULT_OK){
                // We got a share record back.
                Share editedShare = new Share();
                editedShare = (Share) data.getSerializableExtra("editShare");

                // Now check to see if we need to update or just delete.
                if(editedShare.shareType.equals("remove")) {
                    database.deleteShare(editedShare);

                } else {
                    database.updateShare(editedShare);
                }

            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if( context instanceof SharedUsersCallbacks ) {
            callbacks = (SharedUsersCallbacks) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate but after onAttach, so callbacks is already set when the
        // shares are filtered.
        database = new NokeApiClient(getContext());
        ArrayList<com.belsato.noke.lock.Share> loadedShares = database.getShares();


        for( int index = 0; index < loadedShares.size(); index++) {
            // Run through and display only the shares for the lock whose attributes are saved.
            if( loadedShares.get(index).lockId == callbacks.getLockId() ) {
                shares.add(loadedShares.get(index) );
            }
        }

        super.onCreate(savedInstanceState);

        adapter = new CircleUserAdapter(getActivity(), shares);
        setListAdapter(adapter);

        // Listen for share changes
        registerReceiver();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Open a share card screen with Share's details
        ((SingleLockActivity)getActivity()).openSharingDetails(shares.get(position));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // make sure we don't have to deal with that annoying highlighting problem..
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                return false;
            }});

        // Register for context menu
        setHasOptionsMenu(true);
        // The long-press listener returns false, so a long press on a row opens this "Delete"
        // context menu.
        registerForContextMenu(getListView());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }

    }


    /**
     *
     * Create the context menu for the listview
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, v.getId(), 0, "Delete");
    }


    /**
     * Long clicking doesn't do anything for this activity.
     */
    @Override
    public boolean onLongClick(View v) {

        return false;

    }


    // Reloads this lock's shares when share broadcasts arrive
    private void registerReceiver(){
        // SHARINGLOADED, SHARE_DELETED and ADDEDSHARE rebuild the list from stored shares.
        // SHARE_UPDATED only requests a fetch. SHARESUPDATED!, DELETESHARE and SERVICEERROR leave
        // the list unchanged.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only the actions added below, so getAction is non-null here.
                if (intent.getAction().equalsIgnoreCase("SHARINGLOADED")) {
                    // Cleared and refilled in place rather than reassigned, because
                    // onListItemClick and the adapter were given this same list object.
                    shares.clear();
                    ArrayList<Share> loadedShares = database.getShares();
                    for (int index = 0; index < loadedShares.size(); index++) {
// Run through and display only the shares for the lock whose attributes are saved.
                        if (loadedShares.get(index).lockId == callbacks.getLockId()) {
                            shares.add(loadedShares.get(index));
                        }
                    }
// after we cycle through it stick them onto the adapter and stop refreshing
                    adapter.notifyDataSetChanged();
                    callbacks.stopRefreshing();

                } else if (intent.getAction().equalsIgnoreCase("SHARESUPDATED!")) {

                } else if (intent.getAction().equalsIgnoreCase("SHARE_UPDATED")) {
                    database.fetchShares();  // request all shares again
                } else if (intent.getAction().equalsIgnoreCase("SHARE_DELETED")) {
                    shares.clear();
                    ArrayList<Share> loadedShares = database.getShares();
                    for (int index = 0; index < loadedShares.size(); index++) {
// Run through and display only the shares for the lock whose attributes are saved.
                        if (loadedShares.get(index).lockId == callbacks.getLockId()) {
                            shares.add(loadedShares.get(index));
                        }
                    }
// after we cycle through it stick them onto the adapter and stop refreshing
                    adapter.notifyDataSetChanged();
                    callbacks.stopRefreshing();
                } else if (intent.getAction().equalsIgnoreCase("ADDEDSHARE")) {
                    shares.clear();
                    ArrayList<Share> loadedShares = database.getShares();
                    for (int index = 0; index < loadedShares.size(); index++) {
// Run through and display only the shares for the lock whose attributes are saved.
                        if (loadedShares.get(index).lockId == callbacks.getLockId()) {
                            shares.add(loadedShares.get(index));
                        }
                    }
// after we cycle through it stick them onto the adapter and stop refreshing
                    adapter.notifyDataSetChanged();
                    callbacks.stopRefreshing();
                }

            }
        };

        filter.addAction("SHARINGLOADED");
        filter.addAction("ADDEDSHARE");
        filter.addAction("SHARE_UPDATED");
        filter.addAction("SHARE_DELETED");
        filter.addAction("DELETESHARE");
        filter.addAction("SHARESUPDATED!");
        filter.addAction("SERVICEERROR");

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app arrive.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(updateReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered in onCreate with the same application-context manager
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(updateReceiver);
    }


    /**
     * Must be implemented by the host: it supplies the lock whose shares are shown and ends the
     * refresh indicator.
     */
    public interface SharedUsersCallbacks {
        int getLockId();
        void stopRefreshing();
    }
}

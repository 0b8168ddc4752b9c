/*
 * Lists the friends as a swipe-to-refresh list, adds new ones through CreateUserActivity and
 * deletes them from a context menu. The users list comes from NokeApiClient.getFriends and is
 * shown by UserListAdapter2, and friendReceiver refills it from the cache on broadcasts. Adding
 * runs in steps: the add button starts CreateUserActivity with request code 20, the returned
 * KeyRecord goes to addFriend, and an ADDEDFRIEND broadcast triggers fetchFriends. Tapping a
 * friend opens SingleUserActivity with the shares addressed to that friend.
 */
package com.belsato.noke.ui.access;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.KeyRecord;
import com.belsato.noke.lock.Share;
import com.belsato.noke.ui.adapter.UserListAdapter2;
import com.belsato.noke.ui.activity.CreateUserActivity;
import com.belsato.noke.ui.activity.SingleUserActivity;
import com.belsato.noke.util.Callback;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        View.OnLongClickListener,Callback  {

    private static final String TAG = UserListFragment.class.getSimpleName();

    public UserListAdapter2 userAdapter;
    SwipeRefreshLayout refreshLayout;
    private NokeApiClient dataManager;
    private AddFloatingActionButton addButton;
    private BroadcastReceiver friendReceiver;

    /**
     * Handed to userAdapter in onCreate. Refills and deletes change this same object, whereas
     * assigning a new list would leave the adapter on the old one.
     */
    public ArrayList<KeyRecord> users = new ArrayList<>();
    /**
     * Overwritten from getShares on each row tap.
     */
    public ArrayList<Share> sharedLocks = new ArrayList<>();
    Share newLock = new Share();

    private void registerFriendReceiver() {
        friendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // FRIENDSLOADED and FRIEND_DELETED refill users in place, which keeps the list object
                // given to userAdapter in onCreate. ADDEDFRIEND only asks for a refetch.
                if (intent.getAction().equalsIgnoreCase("FRIENDSLOADED") || intent.getAction().equalsIgnoreCase("FRIEND_DELETED")) {

                    users.clear();

                    List<KeyRecord> friends;
                    friends = dataManager.getFriends();

                    for (int friendIndex = 0; friendIndex < friends.size(); friendIndex++) {

                        users.add(friendIndex, friends.get(friendIndex));

                    }

                    userAdapter.notifyDataSetChanged();
                }
                else if (intent.getAction().equalsIgnoreCase("ADDEDFRIEND")) {

                    dataManager.fetchFriends();

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("FRIENDSLOADED");
        filter.addAction("ADDEDFRIEND");
        filter.addAction("FRIEND_DELETED");

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(friendReceiver, filter);
    }

    /**
     * sectionNumber is ignored, and the arguments bundle stays empty.
     */
    public static UserListFragment newInstance(int sectionNumber) {
        Bundle args = new Bundle();
        UserListFragment fragment = new UserListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.user_list_layout, container, false);

        View fadeView;
        fadeView = rootView.findViewById(R.id.fadeview);
        fadeView.bringToFront();
        fadeView.setEnabled(false);

        addButton = (AddFloatingActionButton) rootView.findViewById(R.id.adduser);
        addButton.setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    /**
     * Asks for a friend refetch; the rows change only when FRIENDSLOADED is received.
     */
    @Override
    public void call() {

        dataManager.fetchFriends();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context c = getActivity();

        // 20 is the request code that onClick uses for CreateUserActivity; any other result code,
        // such as a cancel, adds nothing.
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            KeyRecord newFriend = (KeyRecord) data.getSerializableExtra("newuser");
            dataManager.addFriend(newFriend);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // dataManager and userAdapter must exist before registerFriendReceiver, because its
        // receiver reads both.
        dataManager = new NokeApiClient(getContext());
        users = dataManager.getFriends();

        userAdapter = new UserListAdapter2(getActivity(), users);

        setListAdapter(userAdapter);

        // Registered for the whole fragment lifetime, so broadcasts refill the list even while the
        // fragment is stopped, until onDestroy.
        registerFriendReceiver();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        KeyRecord userRecord = new KeyRecord();
        userRecord = users.get(position);

        ArrayList<Share> lockList = new ArrayList<Share>();
        sharedLocks = dataManager.getShares();

        // Only shares whose toUserId matches this user's version go to SingleUserActivity.
        for (int loop = 0; loop < sharedLocks.size(); loop++) {

            // A share is kept when its toUserId equals the tapped record's userId; for example, if
            // one of three shares targets this friend, lockList holds one entry.
            if (sharedLocks.get(loop).toUserId == userRecord.userId) {

                lockList.add(sharedLocks.get(loop));
            }
        }

        Intent i;
        i = new Intent(getActivity(), SingleUserActivity.class);
        i.putExtra("userdata", userRecord);
        i.putExtra("sharedLocks",lockList);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = false;
        // Every fragment of the pager gets the item; only the one on screen acts on it.
        if (!getUserVisibleHint()) {
            return false;
        }
        // The menu info comes from the ListView registered in onActivityCreated, and its position
        // indexes users.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        int id = item.getItemId();

        if (item.getTitle() == "Delete") {
            KeyRecord delRecord = new KeyRecord();
            delRecord = users.get(position);

            // The row goes at once; deleteFriend removes the friend on the server and in the cache.
            dataManager.deleteFriend(delRecord);
            // remove(int) drops by index, so position must still point at the same record as when
            // the menu opened.
            users.remove(position);
            userAdapter.notifyDataSetChanged();

            Toast.makeText(getActivity(), "Delete invoked", Toast.LENGTH_SHORT).show();

            result = true;
        }
        return result;
    }

    @Override
    public void onRefresh() {

        // The spinner is stopped after a fixed 500 ms, regardless of when the refetch finishes.
        dataManager.fetchFriends();


        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                refreshLayout.setRefreshing(false);


            }
        }, 500);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ListView exists only after onCreateView, so the context menu is registered here.
        // Returning false from the long-click listener leaves the event unconsumed, so the Delete
        // menu still opens.
        ListView list = getListView();
        registerForContextMenu(list);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.adduser:
                // Request code 20 ties the result to the branch in onActivityResult.
                startActivityForResult(new Intent(getActivity(), CreateUserActivity.class), 20);
                break;

        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every row gets one Delete item, which onContextItemSelected recognises by its title.
        menu.add(0, v.getId(), 0, "Delete");
    }

    @Override
    public boolean onLongClick(View v) {

        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered in onCreate with the same application-context manager
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(friendReceiver);
    }
}

/*
 * Lists friends, and when one is tapped opens ChooseSharingActivity with that friend and the lock
 * received under "passinglockdata". The list is first filled from NokeApiClient.getFriends.
 * fetchFriends is then started, and a FRIENDSLOADED broadcast refills the list. A RESULT_OK from
 * the sharing screen is passed straight up as this screen's result and the screen closes; any
 * other outcome keeps it open for another pick.
 */
package com.belsato.noke.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.KeyRecord;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.ui.adapter.UserListAdapter2;

import java.util.ArrayList;

/**
 * Lists the friends a lock can be shared with. The picked friend goes on to ChooseSharingActivity,
 * and its result (the new share and history entry) is handed back to the caller unchanged.
 */
public class ChooseUserActivity extends AppCompatActivity {

    /**
     * Passed on unchanged to ChooseSharingActivity as "templock"; this screen does not read it
     * otherwise.
     */
    private LockDetails lockData;
    /**
     * Backs the adapter, so the position of a tapped row indexes this list directly.
     */
    private ArrayList<KeyRecord> friends = new ArrayList<KeyRecord>();
    private UserListAdapter2 friendAdapter;
    private NokeApiClient friendService;
    private BroadcastReceiver friendReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_user);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.chooseuser);

        lockData = (LockDetails) getIntent().getSerializableExtra("passinglockdata");
        friendService = new NokeApiClient(getApplicationContext());
        friends.addAll(friendService.getFriends());

        ListView friendList = (ListView) findViewById(R.id.list);
        friendAdapter = new UserListAdapter2(this, friends);
        friendList.setAdapter(friendAdapter);
        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent chooseSharing = new Intent(getApplicationContext(), ChooseSharingActivity.class);
                chooseSharing.putExtra("tempuser", friends.get(position));
                chooseSharing.putExtra("templock", lockData);
                // Request code 1 is the only one onActivityResult acts on.
                startActivityForResult(chooseSharing, 1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // The list is refilled in place, so the adapter keeps the same list object.
        friendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("FRIENDSLOADED")) {
                    friends.clear();
                    friends.addAll(friendService.getFriends());
                    friendAdapter.notifyDataSetChanged();
                }
            }
        };
        // The receiver is registered before the fetchFriends call below, so it is already in place
        // whenever that fetch's broadcast is sent. It is removed in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(friendReceiver, new IntentFilter("FRIENDSLOADED"));

        friendService.fetchFriends();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // "newShare" and "newHistory" go back to SingleLockActivity as they came.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The sharing screen's Intent is reused as it is, so the caller reads the extras it
            // put there.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls finish without setting a result, so the caller sees RESULT_CANCELED.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(friendReceiver);
    }
}

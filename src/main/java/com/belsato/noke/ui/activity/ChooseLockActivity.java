/*
 * Shows the user's owned locks by name and returns the tapped one to the caller. It filters the
 * list from NokeApiClient.getLocks once, at creation, and keeps locks and lockNames in the same
 * order so that one list position indexes both. The chosen LockDetails goes back with RESULT_OK;
 * leaving by up or back returns no "templock".
 */
package com.belsato.noke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.LockDetails;

import java.util.ArrayList;

/**
 * Lists the locks the user owns and returns the one picked as a LockDetails under "templock".
 * Started for a fob (SingleFobActivity, "ACTIVITY" 1) or for a friend (SingleUserActivity).
 */
public class ChooseLockActivity extends android.support.v7.app.AppCompatActivity {

    ListView listView;

    /**
     * Parallel to lockNames: entry i here is the lock whose keyName is shown at row i.
     */
    ArrayList<LockDetails> locks = new ArrayList<LockDetails>();
    ArrayList<String> lockNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_lock);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.chooselock);

        // Only an owner can add a lock to a fob or share it.
        NokeApiClient lockService = new NokeApiClient(getApplicationContext());
        ArrayList<LockDetails> allLocks = lockService.getLocks();
        for (int i = 0; i < allLocks.size(); i++) {
            // Only owned == 1 is kept, so a user who owns no lock gets an empty list.
            if (allLocks.get(i).owned == 1) {
                locks.add(allLocks.get(i));
                lockNames.add(allLocks.get(i).keyName);
            }
        }

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lockNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // position comes from the adapter over lockNames, and because the two lists share
                // one order it indexes locks directly.
                result.putExtra("templock", locks.get(position));
                setResult(RESULT_OK, result);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // The same slide animation runs when an item is picked.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

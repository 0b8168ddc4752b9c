package com.belsato.noke.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.KeyRecord;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.lock.Share;
import com.belsato.noke.ui.adapter.LockListAdapter2;
import com.belsato.noke.ui.adapter.UserListAdapter2;

import java.util.ArrayList;

/**
 * Screen for one friend: their name, e-mail and picture and the locks shared with them. A lock
 * is shared through ChooseLockActivity (request 1) and ChooseSharingActivity (request 3); a share
 * is edited or removed through SharingDetailsActivity (request 2); the friend can be removed.
 */
public class SingleUserActivity extends android.support.v7.app.AppCompatActivity {

    ImageView iconView;
    TextView usernameView;
    TextView useremailView;

    Button addLockButton;
    Button removeUserButton;

    private NokeApiClient userService;

    ListView listView;

    LockListAdapter2 lockAdapter;

    KeyRecord userData;

    ArrayList<Share> sharedLocks = new ArrayList<Share>();

    ProgressDialog progressDialog;

    private BroadcastReceiver shareReceiver;

    private void registerShareReceiver() {
        shareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase("FRIEND_DELETED")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else if (action.equalsIgnoreCase("SERVICEERROR")) {
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                } else {
                    // ADDEDSHARE, SHARE_UPDATED, SHARE_DELETED and SHARINGLOADED: the cache holds
                    // the new shares, so the list is refilled in place from it.
                    loadSharedLocks();
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ADDEDSHARE");
        filter.addAction("SHARE_UPDATED");
        filter.addAction("SHARE_DELETED");
        filter.addAction("SHARINGLOADED");
        filter.addAction("FRIEND_DELETED");
        filter.addAction("SERVICEERROR");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(shareReceiver, filter);
    }

    /**
     * Keeps the shares whose toUserId is this friend's id.
     */
    private void loadSharedLocks() {
        sharedLocks.clear();
        ArrayList<Share> shares = userService.getShares();
        for (int i = 0; i < shares.size(); i++) {
            if (shares.get(i).toUserId == userData.userId) {
                sharedLocks.add(shares.get(i));
            }
        }
        lockAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1: the lock to share was picked; the sharing type is chosen next.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            LockDetails pickedLock = (LockDetails) data.getSerializableExtra("templock");
            Intent chooseSharing = new Intent(getApplicationContext(), ChooseSharingActivity.class);
            chooseSharing.putExtra("tempuser", userData);
            chooseSharing.putExtra("templock", pickedLock);
            startActivityForResult(chooseSharing, 3);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        if (requestCode == 2 && resultCode == RESULT_OK) {
            progressDialog.setMessage(getString(R.string.updatingshare));
            progressDialog.show();

            Share editShare = (Share) data.getSerializableExtra("editShare");
            if (editShare.shareType.equals("remove")) {
                userService.deleteShare(editShare);
            } else {
                userService.updateShare(editShare);
            }
        }

        if (requestCode == 3 && resultCode == RESULT_OK) {
            progressDialog.setMessage(getString(R.string.sharinglock));
            progressDialog.show();

            Share newShare = (Share) data.getSerializableExtra("newShare");
            userService.addShare(newShare);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        userData = (KeyRecord) intent.getSerializableExtra("userdata");
        ArrayList<Share> passedShares = (ArrayList<Share>) intent.getSerializableExtra("sharedLocks");
        if (passedShares != null) {
            sharedLocks.addAll(passedShares);
        }

        userService = new NokeApiClient(getApplicationContext());

        setContentView(R.layout.activity_single_user);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(userData.nickname);

        progressDialog = new ProgressDialog(this);

        iconView = (ImageView) findViewById(R.id.icon);
        usernameView = (TextView) findViewById(R.id.username);
        useremailView = (TextView) findViewById(R.id.useremail);

        usernameView.setText(userData.nickname);
        useremailView.setText(userData.email);

        if (userData.pictureUrl != null) {
            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            imageLoader.get(userData.pictureUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(response.getBitmap(), 600, 600, true);
                        iconView.setImageDrawable(new BitmapDrawable(getResources(), UserListAdapter2.makeCircular(scaledBitmap, 600)));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }

        listView = (ListView) findViewById(R.id.list);
        lockAdapter = new LockListAdapter2(this, sharedLocks);
        listView.setAdapter(lockAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent details = new Intent(getApplicationContext(), SharingDetailsActivity.class);
                details.putExtra("SHARINGITEM", sharedLocks.get(position));
                details.putExtra("POSITION", position);
                startActivityForResult(details, 2);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        registerShareReceiver();

        addLockButton = (Button) findViewById(R.id.addnewlock);
        addLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chooseLock = new Intent(getApplicationContext(), ChooseLockActivity.class);
                startActivityForResult(chooseLock, 1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        removeUserButton = (Button) findViewById(R.id.removeuser);
        removeUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SingleUserActivity.this);
                builder.setTitle(R.string.removeuser)
                        .setMessage(R.string.areyousureremoveuser)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog.setMessage(getString(R.string.removinguser));
                                progressDialog.show();
                                userService.deleteFriend(userData);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_user, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(shareReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

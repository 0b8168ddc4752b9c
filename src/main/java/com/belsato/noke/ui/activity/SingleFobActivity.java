/*
 * Shows one fob's linked locks and runs the actions on it: adding or removing a lock, resetting
 * the fob, updating its firmware and removing the fob. onCreate reads the fob's LockRecord from
 * the "fobdata" extra and creates the API client. It registers a local broadcast receiver, shows
 * the links whose fobId matches, wires the buttons and ends with fetchFobs. Each action calls
 * fobService, and the receiver reacts to later broadcasts by action name, often chaining to
 * another call; CODESADDED and CODEREMOVED trigger fetchFobs, and FOBSLOADED rebuilds the list.
 * The list, the last tapped lock MAC, the progress dialog and pendingState are shared between the
 * click handlers and the receiver.
 */
package com.belsato.noke.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.Fob;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.lock.LockRecord;
import com.belsato.noke.services.ByteUtils;
import com.belsato.noke.ui.adapter.LockImageAdapter;

import java.util.ArrayList;

/**
 * Screen for one fob: lists the locks linked to it and offers adding or removing a lock, resetting
 * the fob, updating firmware and removing the fob. Nearly every action branches on whether
 * fobData.version is exactly "1F-1.0"; every other version takes the second path.
 */
public class SingleFobActivity extends android.support.v7.app.AppCompatActivity {
    private static final String TAG = SingleFobActivity.class.getSimpleName();

    ImageView iconView;
    TextView fobNameView;
    TextView useremailView;
    TextView serialNumberView;

    Button addLockButton;
    Button removeFobButton;
    Button resetFobButton;
    Button updateFirmwareButton;

    /**
     * MAC of the lock in the most recently tapped row. It is a field rather than a local because
     * the REMOVEFOBCODE OK handler reads it later, inside the receiver.
     */
    String macAddress;

    /**
     * Created once in onCreate with the application context, then used by every button handler and
     * receiver branch.
     */
    private NokeApiClient fobService;

    ListView listView;

    LockImageAdapter lockAdapter;

    /**
     * Same object as the final fobRecord local in onCreate; its version picks the branch of nearly
     * every action, and its fobId filters links and addresses server calls.
     */
    LockRecord fobData;

    /**
     * This is the exact list instance given to LockImageAdapter, so it is cleared and refilled in
     * place and then notifyDataSetChanged is called; assigning a new list would leave the adapter
     * showing the old one.
     */
    ArrayList<Fob> locks = new ArrayList<Fob>();

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Built in onCreate only after registerFobReceiver has run, so several receiver branches check
     * it for null before use.
     */
    ProgressDialog progressDialog;

    IntentFilter intentFilter = new IntentFilter();
    private BroadcastReceiver fobReceiver;

    /**
     * Holds 0 for no pending step. It is set to STATE_ADDING_LOCK when a 1F-1.0 add-code request
     * is made, to STATE_RESETTING_FOB when a reset or a fob removal starts, and back to 0 when the
     * finish-setup prompt is cancelled.
     */
    int pendingState = 0;
    int STATE_ADDING_LOCK = 1;
    int STATE_RESETTING_FOB = 2;
    int STATE_REMOVING_FOB = 3;

    /**
     * Builds the receiver and registers it with LocalBroadcastManager, so it only sees broadcasts
     * sent inside this app process. It must run before fetchFobs so that the FOBSLOADED answer is
     * not missed; onDestroy unregisters it.
     */
    private void registerFobReceiver() {
        fobReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each branch compares the action name without regard to case and runs at most one
                // handler per broadcast.
                if (intent.getAction().equalsIgnoreCase("FOBSLOADED")) {
                    // Clearing before refilling keeps rows from the previous load from being
                    // duplicated when the new links are appended.
                    locks.clear();
                    ArrayList<Fob> tempLocks = fobService.getFobLinks();
                    for (int i = 0; i < tempLocks.size(); i++) {
                        // Keeps only links whose fobId equals this fob's fobId, the same filter
                        // onCreate applies to the first list.
                        if (tempLocks.get(i).fobId == fobData.fobId) {
                            locks.add(tempLocks.get(i));
                        }
                    }
                    // Needed because the adapter holds the same list object and has no other way
                    // of learning that its contents changed.
                    lockAdapter.notifyDataSetChanged();
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                } else if (intent.getAction().equalsIgnoreCase("CODESADDED")) {
                    // A successful add only triggers a reload, and the FOBSLOADED branch then
                    // redraws the list with the new link.
                    fobService.fetchFobs();
                } else if (intent.getAction().equalsIgnoreCase("FOBREMOVE")) {
                    // The server delete call is chosen by fob version, the same split used by the
                    // Skip Reset and Yes buttons in onCreate.
                    if (fobData.version.equals("1F-1.0")) {
                        fobService.deleteFob(fobData.fobId, "true");
                    } else {
                        fobService.deleteFobV2(fobData.fobId);
                    }
                } else if (intent.getAction().equalsIgnoreCase("FOBRESET")) {
                    // A finished reset reloads the links so that the list reflects the codes
                    // removed by removeFobCodes.
                    progressDialog.hide();
                    fobService.fetchFobs();
                } else if (intent.getAction().equalsIgnoreCase("DELETEFOB")) {
                    // Deletion closes the screen with the left-slide animation that is also used
                    // for the home button.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else if (intent.getAction().equalsIgnoreCase("REMOVEFOBCODE")) {
                    // Hides the spinner, then asks the user to wake the fob; the wording depends
                    // on the version. OK starts the local "REMOVE_LOCK_FOB" operation against the
                    // fob's own MAC, while Cancel does nothing.
                    progressDialog.hide();
                    String message = fobData.version.equalsIgnoreCase("1F-1.0") ? "To remove lock, place fob near phone. Press fob until light turns red then release to wake fob and click OK"
                            : "To remove lock, place fob near phone. Press fob once then release to wake fob and click OK";
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle(R.string.removelock)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.setMessage(getString(R.string.searchingforfob));
                                    progressDialog.show();
                                    fobService.addLocalFob(fobData.mac, "REMOVE_LOCK_FOB");
                                    // The address is used as the last tapped row left it, so a
                                    // lock must have been picked in the list before this runs.
                                    // Colons are stripped so only hex digits reach hexToBytes;
                                    // 12:34:56:78:9A:BC becomes 123456789ABC.
                                    // Only a 1F-1.0 fob takes it (command 48); a V2 link has no lock MAC.
                                    if (fobData.version.equalsIgnoreCase("1F-1.0")) {
                                        String macAddressWithoutColons = macAddress.replace(":", "");
                                        AppController.locks.get(fobData.mac).setLockMac(ByteUtils.hexToBytes(macAddressWithoutColons));
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (intent.getAction().equalsIgnoreCase("ADDFOBCODE")) {
                    // Same prompt pattern as the remove case, but OK starts the local
                    // "ADD_CODE_FOB" operation. Cancel clears pendingState, so the add that
                    // onActivityResult began is no longer marked pending.
                    progressDialog.hide();
                    String message = fobData.version.equalsIgnoreCase("1F-1.0") ? "To finish setup, place fob near phone. Press fob until light turns red then release to wake fob and click OK"
                            : "To finish setup, place fob near phone. Press fob once then release to wake fob and click OK";
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle(R.string.finishsetup)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.setMessage(getString(R.string.searchingforfob));
                                    progressDialog.show();
                                    fobService.addLocalFob(fobData.mac, "ADD_CODE_FOB");
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingState = 0;
                                }
                            })
                            .show();
                } else if (intent.getAction().equalsIgnoreCase("CODEREMOVED")) {
                    // Like CODESADDED, a removed code only triggers a reload, and the list is then
                    // rebuilt in the FOBSLOADED branch.
                    fobService.fetchFobs();
                } else if (intent.getAction().equalsIgnoreCase("SERVICEERROR")) {
                    // Only the spinner is dismissed here; no message is shown to the user for this
                    // action.
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                } else if (intent.getAction().equalsIgnoreCase("nokeSDKService.NOKE_CONNECTED")) {
                    // Reuses the open spinner and replaces its text, so the user sees progress
                    // without a new dialog.
                    if (progressDialog != null) {
                        progressDialog.setMessage("Syncing fob...");
                    }
                } else if (intent.getAction().equalsIgnoreCase("ADDCODEERROR")) {
                    // Unlike SERVICEERROR, this action also shows an error dialog after hiding the
                    // spinner.
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle("Error")
                            .setMessage("Unable to add lock.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        };
        // Only actions added to this filter are delivered to onReceive, so a new branch also needs
        // a matching addAction here.
        intentFilter.addAction("FOBSLOADED");
        intentFilter.addAction("FOBCONNECTED");
        intentFilter.addAction("nokeSDKService.NOKE_CONNECTED");
        intentFilter.addAction("ADDFOBCODE");
        intentFilter.addAction("REMOVEFOBCODE");
        intentFilter.addAction("DELETEFOB");
        intentFilter.addAction("FOBRESET");
        intentFilter.addAction("FOBREMOVE");
        intentFilter.addAction("CODEREMOVED");
        intentFilter.addAction("CODESADDED");
        intentFilter.addAction("ADDCODEERROR");
        intentFilter.addAction("SERVICEERROR");

        // Registered on the application context; the matching unregister in onDestroy must use the
        // same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(fobReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the startActivityForResult call made by the add-lock button. A
        // cancelled or different result leaves the screen unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // ChooseLockActivity returns the chosen lock as a serialized LockDetails under
            // "templock"; data must not be null for this cast to run.
            LockDetails returnedLock = (LockDetails) data.getSerializableExtra("templock");
            // A lock is compatible when the first character of the fob version matches the first
            // character of the lock's version; for "1F-1.0" that character is "1". Both strings
            // must be non-empty.
            if (fobData.version.substring(0, 1).equalsIgnoreCase(returnedLock.version.substring(0, 1))) {
                // Once the check passes the spinner stays up until a receiver branch hides it, for
                // example ADDFOBCODE or ADDCODEERROR.
                progressDialog.setMessage("Adding Lock...");
                progressDialog.show();
                // A 1F-1.0 fob gets a code through addFobCode and the step is marked pending; any
                // other version is paired directly with pairFob. For example, a fob "2F-…" and a
                // lock "2…" take the pairFob path.
                if (fobData.version.equals("1F-1.0")) {
                    fobService.addFobCode(fobData.fobId, returnedLock.id);
                    pendingState = STATE_ADDING_LOCK;
                } else {
                    fobService.pairFob(fobData.fobId, returnedLock.id);
                }

            } else {
                // The advice differs by fob version: other versions are told to update the lock,
                // while a 1F-1.0 fob is told to update the fob.
                String message = "The firmware version of this lock is not compatible with this fob.  Please update the firmware on this lock or choose a different lock.";
                if (fobData.version.equals("1F-1.0")) {
                    message = "The firmware version of this lock is not compatible with this fob. Please update the firmware on this fob or choose a different lock.";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Incompatible Firmware")
                        .setMessage(message)
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.Fobs);
        // Kept final so the anonymous listeners below can capture it; fobData refers to the same
        // record for use in the receiver.
        final LockRecord fobRecord = (LockRecord) getIntent().getSerializableExtra("fobdata");
        fobData = fobRecord;

        fobService = new NokeApiClient(getApplicationContext());
        // Registering here, ahead of the fetchFobs call at the end of onCreate, guarantees the
        // receiver exists before any answer to that fetch arrives.
        registerFobReceiver();

        // getDefaultAdapter returns null on hardware without Bluetooth, so every
        // Bluetooth-dependent action checks for null as well as isEnabled.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Fills the first list from whatever links the client holds now, using the same fobId
        // filter as FOBSLOADED; the fetch at the end of onCreate refreshes it.
        ArrayList<Fob> tempLocks = fobService.getFobLinks();
        for (int i = 0; i < tempLocks.size(); i++) {
            if (tempLocks.get(i).fobId == fobData.fobId) {
                locks.add(tempLocks.get(i));
            }
        }

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_single_fob);

        progressDialog = new ProgressDialog(this);

        iconView = (ImageView) findViewById(R.id.icon);
        fobNameView = (TextView) findViewById(R.id.username);
        useremailView = (TextView) findViewById(R.id.useremail);
        serialNumberView = (TextView) findViewById(R.id.serialnumber);

        listView = (ListView) findViewById(R.id.list);

        // A row tap offers to remove that lock from the fob. The position indexes locks directly,
        // which is valid because the adapter is backed by that list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                macAddress = locks.get(position).lockMac;
                // linkId is used to remove the code on a 1F-1.0 fob, and lockId is used for
                // unpairFob on other versions; both are captured as finals for the dialog.
                final int codeId = locks.get(position).linkId;
                final int lockId = locks.get(position).lockId;
                // With Bluetooth off or missing, only an information dialog is shown and nothing
                // is sent.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle(R.string.removelock)
                            .setMessage(R.string.areyousureremovelockfromfob)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.setMessage("Removing lock...");
                                    progressDialog.show();
                                    if (fobData.version.equalsIgnoreCase("1F-1.0")) {
                                        fobService.removeFobCode(codeId);
                                    } else {
                                        fobService.unpairFob(fobData.fobId, lockId);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle(getString(R.string.bluetoothisoff))
                            .setMessage(R.string.pleaseturnbluetoothon)
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });

        // The adapter wraps locks itself, so later in-place changes to the list show up after
        // notifyDataSetChanged.
        lockAdapter = new LockImageAdapter(this, locks);
        listView.setAdapter(lockAdapter);

        fobNameView.setText(fobRecord.name);
        // A null serial leaves the view with whatever text the layout gives it.
        if (fobRecord.serial != null) {
            serialNumberView.setText(fobRecord.serial);
        }

        addLockButton = (Button) findViewById(R.id.addnewlock);
        // Opens ChooseLockActivity with this fob and ACTIVITY 1, using request code 1; the choice
        // returns through onActivityResult.
        addLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    Intent i = new Intent(getApplicationContext(), ChooseLockActivity.class);
                    i.putExtra("passingfobdata", fobData);
                    i.putExtra("ACTIVITY", 1);
                    startActivityForResult(i, 1);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle(getString(R.string.bluetoothisoff))
                            .setMessage(R.string.pleaseturnbluetoothon)
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });

        updateFirmwareButton = (Button) findViewById(R.id.updatefirmware);
        // Shown only when the code without its prefix is "1.0" and "fwupdate" is among
        // AppController.featureFlags.
        if (fobRecord.getVersionWithoutPrefix().equals("1.0") && AppController.featureFlags.contains("fwupdate")) {
            updateFirmwareButton.setVisibility(View.VISIBLE);
        } else {
            updateFirmwareButton.setVisibility(View.GONE);
        }
        // Hands the whole fob record to FirmwareUpdatingActivity with device type "FOB"; no result
        // is awaited.
        updateFirmwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SingleFobActivity.this, FirmwareUpdatingActivity.class);
                i.putExtra("devicedata", fobRecord);
                i.putExtra("devicetype", "FOB");
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        resetFobButton = (Button) findViewById(R.id.resetfob);
        // Reset takes two confirmations. Yes first removes the fob's codes on the server with
        // removeFobCodes; the second dialog's OK starts the local "RESET_FOB" operation and shows
        // the searching spinner, which the FOBRESET branch later hides.
        resetFobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle(R.string.resetfob)
                            .setMessage(R.string.areyousureresetfob)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fobService.removeFobCodes(fobData.fobId);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                                    builder.setTitle(R.string.resetfob)
                                            .setMessage(R.string.tofinishresettingfob)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    fobService.addLocalFob(fobData.mac, "RESET_FOB");
                                                    pendingState = STATE_RESETTING_FOB;
                                                    progressDialog.setMessage(getString(R.string.searchingforfob));
                                                    progressDialog.show();
                                                }
                                            })
                                            .show();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle(getString(R.string.bluetoothisoff))
                            .setMessage(R.string.pleaseturnbluetoothon)
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });
        // Any version other than "1F-1.0", compared without regard to case, gets no reset button,
        // which leaves adding and removing lock links as the only ways to change its locks.
        if (!fobData.version.equalsIgnoreCase("1F-1.0")) {
            resetFobButton.setVisibility(View.GONE);
        }

        removeFobButton = (Button) findViewById(R.id.removeuser);
        // For a 1F-1.0 fob the dialog offers Reset, which runs the local "REMOVE_FOB" operation,
        // Skip Reset, which deletes on the server directly, or Cancel. Other versions only confirm
        // and then call deleteFobV2. A completed delete arrives as DELETEFOB and closes the
        // screen.
        removeFobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (fobData.version.equals("1F-1.0")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle(R.string.removefob)
                            .setMessage(R.string.resetfobbeforeremove)
                            .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fobService.addLocalFob(fobData.mac, "REMOVE_FOB");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                                    builder.setTitle(R.string.removefob)
                                            .setMessage(R.string.finishfobremoval)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    fobService.addLocalFob(fobData.mac, "REMOVE_FOB");
                                                    pendingState = STATE_RESETTING_FOB;
                                                    progressDialog.setMessage(getString(R.string.searchingforfob));
                                                    progressDialog.show();
                                                }
                                            })
                                            .show();
                                }
                            })
                            .setNeutralButton("Skip Reset", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fobService.deleteFob(fobData.fobId, "true");
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SingleFobActivity.this);
                    builder.setTitle(R.string.removefob)
                            .setMessage("Are you sure you want to remove this fob?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fobService.deleteFobV2(fobData.fobId);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });

        // Called last, after the receiver, adapter and dialog exist, so the FOBSLOADED branch can
        // safely refresh the list.
        fobService.fetchFobs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_user, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must match the registration in registerFobReceiver; after this, broadcasts no longer
        // reach this destroyed screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(fobReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the screen with the same slide-out animation used after a deletion;
        // every other item is handled by the superclass.
        boolean success = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    /**
     * These lifecycle overrides only forward to the superclass and add no behavior, so
     * registration of the receiver follows onCreate and onDestroy alone.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

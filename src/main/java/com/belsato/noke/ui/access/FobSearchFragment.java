package com.belsato.noke.ui.access;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belsato.noke.MyLocksActivity;
import com.belsato.noke.R;
import com.belsato.noke.lock.KeyRecord;
import com.belsato.noke.lock.LockRecord;
import com.belsato.noke.ui.activity.SingleLockActivity;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.util.ArrayList;

/**
 * Shows the fobs of the hosting SingleLockActivity. The add button runs a Bluetooth discovery that
 * asks whether the first fob it finds can be added.
 */
public class FobSearchFragment extends ListFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Static, so every instance shares these lists. onCreate points fobs at the activity's fobs
     * list.
     */
    public static ArrayList<com.belsato.noke.lock.Fob> fobs = new ArrayList<com.belsato.noke.lock.Fob>();
    public static ArrayList<com.belsato.noke.lock.Share> shares = new ArrayList<com.belsato.noke.lock.Share>();
    private static final String TAG = MyLocksFragment.class.getSimpleName();

    SwipeRefreshLayout refreshLayout;
    com.belsato.noke.lock.Share share = new com.belsato.noke.lock.Share();
    public static FobSearchFragment newInstance(int viewPagerId) {
        Bundle args = new Bundle();
        FobSearchFragment fragment = new FobSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public com.belsato.noke.ui.adapter.UserListAdapter fobAdapter;
    private AddFloatingActionButton addUserButton;
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> deviceAdapter;
    ProgressDialog progressDialog;
    boolean foundReceiverRegistered;
    /**
     * Static, so they keep the address and code of the last fob found across instances.
     */
    static String fobAddress;
    static String lockCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainLayout = inflater.inflate(R.layout.user_list_layout, container, false);

        // Set up our fade view
        View fade = mainLayout.findViewById(R.id.fadeview);
        fade.bringToFront();
        fade.setEnabled(false);

        // establish handle to Bluetooth Adapter
        bluetoothAdapter = bluetoothAdapter.getDefaultAdapter();

        // Set up floating action buttons
        addUserButton = (AddFloatingActionButton) mainLayout.findViewById(R.id.adduser);
        addUserButton.setOnClickListener(this);
        // The add button starts hidden.
        addUserButton.setVisibility(View.INVISIBLE);
        refreshLayout = (SwipeRefreshLayout) mainLayout.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        return mainLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getActivity();

        // Only request code 1 with RESULT_OK is handled, and data must then be non-null.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                KeyRecord user = (KeyRecord) data.getSerializableExtra("newuser");  // Get the newly added user

                try {
                    // Pause for half a second

                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a SingleLockActivity or the cast throws. The adapter is built on that
        // same list object.
        fobs = ((SingleLockActivity) getActivity()).fobs;

        fobAdapter = new com.belsato.noke.ui.adapter.UserListAdapter(getActivity(), fobs);
        setListAdapter(fobAdapter);

        // Initialize the ArrayAdapter for the listDevices
        deviceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        com.belsato.noke.lock.Fob selectedFob = new com.belsato.noke.lock.Fob();
        selectedFob = fobs.get(position);
    }


    /**
     *
     * Reports whether the selected context menu item is "Delete".
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int position = info.position;
        int itemId = item.getItemId();

        return item.getTitle() == "Delete";
    }


    @Override
    public void onRefresh() {
        (new Handler()).postDelayed( new Runnable() {
            @Override
            public void run() {
                // Stop refreshing
                refreshLayout.setRefreshing(false);
            }
        }, 500);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // make sure we don't have to deal with that annoying highlighting problem..
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Returning false leaves the long press unconsumed, so normal long-press handling
                // still runs.
                return false;
            }});
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.adduser:   // If the "+" button is pressed, launch the fob search bluetooth scan.

                // Create a new ProgressDialog instance.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle( getString(R.string.searchingfornokefob) );
                progressDialog.setMessage(getString(R.string.pressandholdfob));
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg) {
                        ((MyLocksActivity)getActivity()).stopBluetoothScan();
                    }
                });
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                // Cleared so that only devices from this scan are listed.
                deviceAdapter.clear();  // Clear out the ArrayAdapter

                // Results arrive as ACTION_FOUND broadcasts handled by foundReceiver.
                bluetoothAdapter.startDiscovery();
                // Register the Broadcast, once; onDestroy unregisters it
                if (!foundReceiverRegistered) {
                    getActivity().registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                    foundReceiverRegistered = true;
                }
                break;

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


    @Override
    public void onDestroy() {
        if (foundReceiverRegistered) {
            getActivity().unregisterReceiver(foundReceiver);
        }
        super.onDestroy();
    }


    /**
     * Long clicking doesn't do anything for this activity.
     */
    @Override
    public boolean onLongClick(View v) {

        return false;

    }


    // Bluetooth discovery receiver
            final BroadcastReceiver foundReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(BluetoothDevice.ACTION_FOUND.equals(action)){
                        BluetoothDevice device = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);

                        // Null, empty and shorter than 5 character names are rejected before the
                        // "FOB" check. Only names containing "FOB" are accepted.
                        if( device.getName() != null && !device.getName().isEmpty() && device.getName().length() >= 5 && ( device.getName()).contains("FOB")  ) {
                            deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                            deviceAdapter.notifyDataSetChanged();

                            LockRecord foundFob = new LockRecord();
                            fobAddress = device.getAddress();
                            // Takes characters 3 and 4 of the name, e.g. "FOB1234" gives "12".
                            lockCode = (device.getName()).substring(3,5);
                            foundFob.mac = device.getAddress();

                            // Discovery ends at the first matching fob, so only one fob check
                            // goes out per scan.
                            bluetoothAdapter.cancelDiscovery();
                            progressDialog.dismiss();

                           ((MyLocksActivity)getActivity()).checkFobUnique(foundFob.mac, lockCode);
                        }
                    }
                }
            };

}

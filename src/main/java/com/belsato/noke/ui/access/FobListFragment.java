/*
 * Shows the fobs as a swipe-to-refresh list and runs the add and delete flows, mostly driven by
 * local broadcasts. The fobs list is wrapped by UserNameAdapter, and each refill clears it and
 * re-adds items in place from NokeApiClient.getFobs, so the adapter keeps the same list object.
 * Adding runs in steps: the add button starts a Bluetooth scan and registers foundFobReceiver, and
 * a found fob is checked on the server. CANADDFOB then opens NameFobActivity with request code 75,
 * and the result goes back through addFob or updateFob. ADDEDFOB leads to a refetch, and DELETEFOB
 * leads to a refill.
 */
package com.belsato.noke.ui.access;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belsato.noke.MyLocksActivity;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.LockRecord;
import com.belsato.noke.lock.Share;
import com.belsato.noke.ui.activity.NameFobActivity;
import com.belsato.noke.ui.activity.SingleFobActivity;
import com.belsato.noke.ui.adapter.UserNameAdapter;
import com.belsato.noke.util.Callback;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FobListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        View.OnLongClickListener, Callback  {

    private static final String TAG = FobListFragment.class.getSimpleName();

    public UserNameAdapter fobAdapter;
    SwipeRefreshLayout refreshLayout;
    ProgressDialog progressDialog;
    public MyLocksActivity lockActivity;
    private NokeApiClient dataManager;
    private BluetoothAdapter bluetoothAdapter;
    private HashSet<BluetoothDevice> foundDevices;
    private AddFloatingActionButton addButton;
    private BroadcastReceiver fobReceiver;
    String foundMac;
    String fobVersion;
    /**
     * Boxed and null until the first add-button tap sets it false; foundFobReceiver unboxes it,
     * and that receiver is only registered after such a tap.
     */
    Boolean fobFound;

    /**
     * onCreate replaces this with the list from getFobs and hands it to fobAdapter. Every later
     * refill clears this same object and re-adds into it, so the adapter always sees the current
     * rows.
     */
    public ArrayList<LockRecord> fobs = new ArrayList<>();
    public ArrayList<Share> sharedLocks = new ArrayList<>();
    Share newLock = new Share();

    /**
     * Keeps the list in step with the API client's cache and handles the server side of adding a
     * fob. It is called from onCreate and unregistered in onDestroy through the same
     * application-context LocalBroadcastManager.
     */
    private void registerFobReceiver() {
        fobReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The empty default keeps the first three equalsIgnoreCase tests from throwing
                // when the action is null.
                String action = "";

                if (intent.getAction() != null) {
                    action = intent.getAction();
                }

                // Both a fresh load and a delete rebuild the rows from the client's cached fobs,
                // rather than editing single rows here.
                if (action.equalsIgnoreCase("FOBSLOADED") || action.equalsIgnoreCase("DELETEFOB")) {

                    if (fobs != null) {
                        fobs.clear();

                        List<LockRecord> fobItems;

                        fobItems = dataManager.getFobs();
                        for (int fobIndex = 0; fobIndex < fobItems.size(); fobIndex++) {

                            // Inserting at fobIndex while counting up from zero appends each item,
                            // so the row order matches getFobs.
                            fobs.add(fobIndex, fobItems.get(fobIndex));

                        }

                        fobAdapter.notifyDataSetChanged();
                    }
                } else if (action.equalsIgnoreCase("CANADDFOB")) {

                    // progressDialog stays null until the first add-button tap creates it.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    String mac = intent.getStringExtra("mac");
                    String version = intent.getStringExtra("version");
                    // openNameFob starts NameFobActivity with request code 75, and its result
                    // returns in onActivityResult.
                    openNameFob(mac, version);

                } else if (action.equalsIgnoreCase("ADDEDFOB")) {

                    // Only asks for a refetch; the rows themselves change when a FOBSLOADED
                    // broadcast arrives.
                    dataManager.fetchFobs();

                }
                else if (intent.getAction().equalsIgnoreCase("FAILEDFOBADD")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(R.string.unabletoaddnoke);
                    alert.setMessage("This Noke fob is owned by someone else. Please contact the owner.");
                    alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.show();

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("FOBSLOADED");
        filter.addAction("ADDEDFOB");
        filter.addAction("FOBRESET");
        filter.addAction("DELETEFOB");
        filter.addAction("FRIEND_DELETED");
        filter.addAction("CANADDFOB");
        filter.addAction("FAILEDFOBADD");

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(fobReceiver, filter);
    }

    /**
     * sectionNumber is not read, so the fragment gets an empty arguments bundle.
     */
    public static FobListFragment newInstance(int sectionNumber) {
        Bundle args = new Bundle();
        FobListFragment fragment = new FobListFragment();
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

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        addButton = (AddFloatingActionButton) rootView.findViewById(R.id.adduser);
        addButton.setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    /**
     * Callback entry point that asks for a fob refetch; the rows change only once FOBSLOADED is
     * received.
     */
    @Override
    public void call() {

        dataManager.fetchFobs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context c = getActivity();

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 75 is the request code used by openNameFob, and the named fob comes back as the
                // serializable newfob extra.
                case 75:
                    LockRecord fob = (LockRecord) data.getSerializableExtra("newfob");
                    // The match ignores case, so "1f-1.0" also goes to addFob; any other version
                    // string goes to updateFob.
                    if (fob.version.equalsIgnoreCase("1F-1.0")) {
                        dataManager.addFob(fob);
                    } else {
                        dataManager.updateFob(fob);
                    }

                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Because of this cast, the fragment must be attached to a MyLocksActivity or it throws
        // ClassCastException; openNameFob uses lockActivity as its Intent context.
        lockActivity = (MyLocksActivity) activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // dataManager and fobAdapter must exist before registerFobReceiver, because its receiver
        // reads both.
        dataManager = new NokeApiClient(getContext());
        fobs = dataManager.getFobs();

        fobAdapter = new UserNameAdapter(getActivity(), fobs);

        setListAdapter(fobAdapter);

        // Registering in onCreate rather than onStart means broadcasts are handled for the whole
        // fragment lifetime, including while it is stopped, until onDestroy.
        registerFobReceiver();

        foundDevices = new HashSet<>();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        LockRecord fobRecord = new LockRecord();
        fobRecord = fobs.get(position);

        // SingleFobActivity always receives an empty sharedLocks list from this screen.
        ArrayList<Share> lockList = new ArrayList<Share>();
        lockList = new ArrayList<Share>();

        Intent i;
        i = new Intent(getActivity(), SingleFobActivity.class);
        i.putExtra("fobdata", fobRecord);
        i.putExtra("sharedLocks",lockList);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    /**
     * Called from the CANADDFOB branch with the mac and version taken from that broadcast. Using
     * the fragment's own startActivityForResult routes the result back to this fragment's
     * onActivityResult with code 75.
     */
    public void openNameFob(String mac, String version) {

        Intent newItemIntent = new Intent(lockActivity, NameFobActivity.class);
        newItemIntent.putExtra("mac", mac);
        newItemIntent.putExtra("version", version);

        startActivityForResult(newItemIntent, 75);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = false;
        // Every fragment of the pager gets the item; only the one on screen acts on it.
        if (!getUserVisibleHint()) {
            return false;
        }
        // The context menu was registered on the ListView, so its info is an
        // AdapterContextMenuInfo whose position indexes fobs.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        int id = item.getItemId();

        if (item.getTitle() == "Delete") {
            // The server answers DELETEFOB, and the list is then refilled from the cache.
            LockRecord delFob = fobs.get(position);
            // Unlike onActivityResult, this match is case-sensitive: exactly "1F-1.0" goes to
            // deleteFob with "false", and any other version goes to deleteFobV2.
            if (delFob.version.equals("1F-1.0")) {
                dataManager.deleteFob(delFob.fobId, "false");
            } else {
                dataManager.deleteFobV2(delFob.fobId);
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onRefresh() {

        // The spinner is stopped after a fixed 500 ms whether or not the fetch has finished.
        dataManager.fetchFobs();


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

        // Registering the context menu needs the ListView, which exists only after onCreateView.
        // The long-click listener returns false so the event is not consumed and the Delete menu
        // from onCreateContextMenu still opens.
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

                // With Bluetooth off, only an alert is shown: no scan starts and no receiver is
                // registered.
                if (bluetoothAdapter.isEnabled()) {

                    // Reset before every search so that foundFobReceiver checks the first new fob
                    // this search reports.
                    foundDevices.clear();
                    fobFound = false;

                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("Searching for Noke Fob");
                    progressDialog.setMessage("Press and hold fob for 10 sec and then release to put into pairing mode...");
                    progressDialog.setCancelable(true);
                    // The listener runs on both a user cancel and foundFobReceiver's cancel(), and
                    // in either case it turns scanning off through the host activity.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            ((MyLocksActivity) getActivity()).setBluetoothScanning(false);
                        }
                    });
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    ((MyLocksActivity) getActivity()).setBluetoothScanning(true);

                    // The found-fob receiver is registered on each tap of the add button while
                    // Bluetooth is on, once: an earlier tap's registration is dropped first.
                    LocalBroadcastManager.getInstance(getActivity()
                            .getApplicationContext()).unregisterReceiver(foundFobReceiver);
                    LocalBroadcastManager.getInstance(getActivity()
                            .getApplicationContext()).registerReceiver(foundFobReceiver,
                            new IntentFilter("nokeSDKService.FOUND_NEW_FOB"));

                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.bluetoothisoff));
                    alert.setMessage(R.string.pleaseturnbluetoothon);
                    alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alert.show();
                }

                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every row gets one Delete item, which onContextItemSelected recognises by its title.
        menu.add(0, v.getId(), 0, "Delete");
    }

    /**
     * Handles each fob the scan reports: it cancels discovery, rejects a MAC already in fobs, and
     * otherwise sends only the first new fob of this search to a server uniqueness check. The
     * CANADDFOB and FAILEDFOBADD branches in the other receiver close the progress dialog.
     */
    private final BroadcastReceiver foundFobReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("nokeSDKService.FOUND_NEW_FOB".equals(intent.getAction())) {
                String mac = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");
                String nokeVersion = intent.getStringExtra("nokeSDKService.NOKE_VERSION");
                String deviceName = intent.getStringExtra("nokeSDKService.DEVICE_NAME");

                bluetoothAdapter.cancelDiscovery();
                boolean exist = false;

                // The MAC match ignores case, so a reported address in lower case still matches a
                // stored one in upper case.
                for (int loop = 0; loop < fobs.size(); loop++) {
                    if (fobs.get(loop).mac.equalsIgnoreCase(mac)) {
                        exist = true;
                        break;
                    }
                }

                if (exist) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.unabletoaddnoke);
                    alert.setMessage(R.string.devicehasbeenadded);
                    alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.show();

                    // cancel() rather than dismiss() fires the dialog's cancel listener, which
                    // stops scanning.
                    progressDialog.cancel();

                } else {
                    LockRecord newRecord = new LockRecord();
                    foundMac = mac;
                    // Later reports in the same search still overwrite foundMac but skip the
                    // check, because fobFound is already true.
                    if (!fobFound) {
                        fobFound = true;
                        ((MyLocksActivity) getActivity()).setBluetoothScanning(false);

                        // A device name containing NOKE2F selects checkFobUniqueV2, and any other
                        // name uses checkFobUnique. Both first switch the progress message to the
                        // checking-permissions text.
                        if (deviceName.contains("NOKE2F")) {
                            fobVersion = nokeVersion;
                            newRecord.mac = mac;

                            progressDialog.setMessage(context.getString(R.string.checkingpermissions));
                            dataManager.checkFobUniqueV2(newRecord.mac, fobVersion);


                        } else {
                            fobVersion = nokeVersion;
                            newRecord.mac = mac;

                            progressDialog.setMessage(context.getString(R.string.checkingpermissions));
                            dataManager.checkFobUnique(newRecord.mac, fobVersion);

                        }
                    }
                }
            }
        }
    };

    @Override
    public boolean onLongClick(View v) {

        return false;
    }

    /**
     * Refills fobs in place from getFobs on every start, so the rows match the client's cache each
     * time the fragment comes back into view.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        fobs.clear();

        List<LockRecord> fobItems;

        fobItems = dataManager.getFobs();
        for (int fobIndex = 0; fobIndex < fobItems.size(); fobIndex++) {

            fobs.add(fobIndex, fobItems.get(fobIndex));

        }

        fobAdapter.notifyDataSetChanged();
    }

    /**
     * LocalBroadcastManager ignores an unregister for a receiver it does not hold, so this
     * teardown works even if the add button was never tapped.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(fobReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(foundFobReceiver);
        super.onDestroy();
    }
}

/*
 * Shows the user's locks in a swipe-to-refresh list and runs the add-a-lock flow on top of it.
 * onCreate builds the API client, binds the adapter to the fragment's locks list, registers one
 * local broadcast receiver and starts a fetch; results then arrive as broadcasts that refill the
 * list or flip found/connected flags by MAC. Adding a lock goes from the add button (Bluetooth
 * scan) to foundLockReceiver (duplicate and uniqueness check), to CANADDLOCK (CreateLockActivity,
 * request 1), then to its result (upload and setup overlay), with ADDEDLOCK, SETUPPROGRESS and
 * SETUPCOMPLETE driving the overlay. Lock taps and the finish-setup step are handed to the host
 * activity through LockEventListener.
 */
package com.belsato.noke.ui.access;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsato.noke.AppController;
import com.belsato.noke.MyLocksActivity;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.Fob;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.ui.activity.CreateLockActivity;
import com.belsato.noke.ui.activity.SingleLockActivity;
import com.belsato.noke.ui.activity.SingleSharedLockActivity;
import com.belsato.noke.ui.adapter.LockListAdapter;
import com.belsato.noke.util.Callback;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own refresh, click, long-click, adapter lock-click and Callback listener, so one
 * instance receives input from its list, buttons and the adapter.
 */
public class MyLocksFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnLongClickListener,LockListAdapter.LockClickListener, Callback
{
	private static final String LOG_TAG = MyLocksFragment.class.getSimpleName();

	/**
	 * Set in onAttach only when the host activity implements LockEventListener; otherwise it stays
	 * null.
	 */
	private LockEventListener listener;

	/**
	 * Renders the locks list; every branch below that edits that list calls notifyDataSetChanged
	 * so the rows redraw.
	 */
	public LockListAdapter adapter;

	/**
	 * Created anew on each add-lock tap; dismissed in onSerialFound and hidden on FAILEDADD or
	 * when the found lock is already listed.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Most calls on this client report back through local broadcasts handled in registerReceivers
	 * rather than through return values; getLocks and getFobLinks are read directly.
	 */
	private NokeApiClient lockStore;
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Written by foundLockReceiver when a new lock is found and read later by startCreateLock to
	 * seed CreateLockActivity.
	 */
	private String macAddress;
	private String nokeVersion;
	/**
	 * Reset to false on every add-lock tap so that only the first new lock found during that scan
	 * starts a uniqueness check.
	 */
	private Boolean lockFound;

	/**
	 * Setup overlay: shown when CreateLockActivity returns, hidden again by SETUPCOMPLETE,
	 * LOCK_DELETED or hideSetupPage.
	 */
	private View setupPage;
	private ProgressBar setupProgressBar;
	private TextView setupText;
	private Button finishSetupButton;

	/**
	 * Set from the ADDEDLOCK broadcast and passed to finishSetup and, as tempNewLock, to
	 * CreateLockActivity.
	 */
	private LockDetails pendingLock;

	/**
	 * Puts the page index under ARG_PAGE in the fragment arguments, which the framework keeps when
	 * it recreates the fragment.
	 */
	public static MyLocksFragment newInstance(int page)
	{
		Bundle args = new Bundle();
		args.putInt("ARG_PAGE", page);

		MyLocksFragment locksFragment = new MyLocksFragment();
		locksFragment.setArguments(args);
		return locksFragment;
	}

	public void initState()
	{
	}

	/**
	 * Hides the overlay and asks for a fresh list; the rows themselves change only when
	 * LOCKSLOADED arrives.
	 */
	public void hideSetupPage() {
		setupPage.setVisibility(View.INVISIBLE);
		this.lockStore.fetchLocks();
	}

	/**
	 * One receiver serves every action in the filter below; each action is tested in its own if
	 * block, and they are all distinct, so an intent runs only the block for its action.
	 */
	private void registerReceivers() {
		// Holds the same value as the platform's BluetoothDevice.ACTION_FOUND constant.
		final String ACTION_LE_BROADCAST = "android.bluetooth.device.action.FOUND";

		lockReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The server allowed this serial to be added; onSerialFound closes the search
				// dialog and opens CreateLockActivity.
				if (intent.getAction().equalsIgnoreCase("CANADDLOCK")) {
					//dismiss progress dialog, search is complete
					String serial = intent.getStringExtra("serial");
					onSerialFound(serial);

				}
				// Copies the client's locks into the existing list instead of reassigning the
				// field, because the adapter holds that same list object. For example, if the
				// client returns three locks, the list is cleared, refilled with those three, and
				// the adapter draws three rows.
				if (intent.getAction().equalsIgnoreCase("LOCKSLOADED"))
				{
					locks.clear();
					List<LockDetails> newList = lockStore.getLocks();
					for(int i =0;i<newList.size();i++) {
						locks.add(newList.get(i));
					}
					adapter.notifyDataSetChanged();

				}
				// Marks every lock whose MAC matches exactly (case-sensitive) as found. There is
				// no break, so duplicate MACs are all marked and the adapter is notified once per
				// match.
				if (intent.getAction().equalsIgnoreCase("nokeSDKService.FOUND_NOKE"))  {
					String macAddress = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");
					for (int i = 0; i < locks.size(); i++) {
						if (locks.get(i).mac.equals(macAddress)) {
							locks.get(i).isFound = true;
							adapter.notifyDataSetChanged();
						}
					}

				}
				// Clears found while setting connected, so a row never shows both states at once.
				if (intent.getAction().equalsIgnoreCase("nokeSDKService.NOKE_CONNECTED")) {
					String macAddress = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");
					for (int i = 0; i < locks.size(); i++) {
						if (locks.get(i).mac.equals(macAddress)) {
							locks.get(i).isFound = false;
							locks.get(i).isConnected = true;
							adapter.notifyDataSetChanged();
						}
					}

				}
				// Clears both flags, then one second later resets the scan counters of that MAC's
				// controller in AppController.locks. macAddress is final so the delayed Runnable
				// can capture it.
				if (intent.getAction().equalsIgnoreCase("nokeSDKService.NOKE_DISCONNECTED"))  {
					final String macAddress = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");
					for (int i = 0; i < locks.size(); i++) {
						if (locks.get(i).mac.equals(macAddress)) {
							locks.get(i).isFound = false;
							locks.get(i).isConnected = false;
							adapter.notifyDataSetChanged();
						}
					}

					// LocalBroadcastManager delivers on the main thread, so this Handler posts
					// back onto the main looper.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							resetScanning(AppController.locks.get(macAddress));
						}
					}, 1000);
				}

				// The server has stored the new lock. The picture picked in CreateLockActivity is
				// uploaded, with the synchronous call for 1P-1.0 and the async one for other
				// versions. The user is then asked to cycle the shackle, and the lock and its
				// controller are kept for finishSetup.
				if (intent.getAction().equalsIgnoreCase("ADDEDLOCK"))  {
					pendingLock = null;
					LockDetails addedLock = (LockDetails)intent.getSerializableExtra("newlock");

					lockStore.getLocks();
					if (addedLock.version.equalsIgnoreCase("1P-1.0")) {
						// pictureUrl here is the field set in onActivityResult; the local variable
						// of the same name exists only inside the UPLOADEDPICTURE block.
						lockStore.uploadLockPicture(addedLock.id, pictureUrl);
					} else {
						lockStore.uploadLockPictureAsync(addedLock.id, pictureUrl);
					}

					setupText.setText(R.string.setuppressandreleaseshackle);
					lockStore.fetchLocks();
					pendingLock = addedLock;
					// Looks up the controller by the new lock's MAC and clears its pending and
					// ready flags before it is handed to finishSetup.
					device = AppController.locks.get(pendingLock.mac);
					device.pending =false;
					device.ready = false;
					// Replaces the gray background set in onActivityResult, so the enabled button
					// looks active.
					finishSetupButton.setBackground(getResources().getDrawable(R.drawable.standardbutton));
					finishSetupButton.setEnabled(true);
					finishSetupButton.bringToFront();

					Handler handler = new Handler();
					Runnable r = new Runnable() {
						@Override
						public void run() {
						}
					};
					handler.postDelayed(r, 1000);
				}

				if (intent.getAction().equalsIgnoreCase("UPLOADEDPICTURE"))  {
					// A missing LOCKID extra gives 0, which updates only a lock whose id is 0.
					int lockId = intent.getIntExtra("LOCKID", 0);
					String pictureUrl = intent.getStringExtra("PICTUREURL");

					for (int i = 0; i < locks.size(); i++) {
						if (locks.get(i).id == lockId) {
							locks.get(i).pictureUrl = pictureUrl;
							adapter.notifyDataSetChanged();
						}
					}
				}

				// The lock's serial is registered to another account, so the search dialog is
				// hidden and the user is told to ask that owner for access.
				if (intent.getAction().equalsIgnoreCase("FAILEDADD"))  {
					String serialNumber = intent.getStringExtra("SERIAL");

					if (progressDialog != null) {
						progressDialog.hide();
					}
					new AlertDialog.Builder(MyLocksFragment.this.getContext()).setTitle(R.string.unabletoaddnoke)
							.setMessage("Noke lock #" + serialNumber + " is owned by someone else. Please contact the owner to request access.")
							.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							}).show();
				}

				if (intent.getAction().equalsIgnoreCase("SETUPPROGRESS"))  {

					// Each broadcast adds 17. If the bar's max is 100, six broadcasts reach 102,
					// which setProgress clamps to the max.
					int i = setupProgressBar.getProgress();
					i = i+17;
					setupProgressBar.setProgress(i);
				}
				// Setup finished on the lock: hide the overlay, push fob codes for that lock id,
				// then refetch so the new lock appears in the list.
				if (intent.getAction().equalsIgnoreCase("SETUPCOMPLETE"))  {

					int lockId = intent.getIntExtra("lockid",0);
					setupPage.setVisibility(View.INVISIBLE);
					MyLocksFragment.this.lockStore.addFobCodesToLock(lockId);
					MyLocksFragment.this.lockStore.fetchLocks();

				}
				if (intent.getAction().equalsIgnoreCase("BLUETOOTH_OFF"))  {
					// setCancelable(false) means only a button tap closes this dialog; both
					// buttons just dismiss it.
					new AlertDialog.Builder(context).setTitle(R.string.enablebluetooth)
							.setMessage(R.string.bluetoothisoffenable)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					}).setCancelable(false).show();

				}
				if (intent.getAction().equalsIgnoreCase("NO_UNLOCK"))  {
				    // Posts to the main looper so the dialog is built on the UI thread.
				    new Handler(Looper.getMainLooper()).post(new Runnable() {
				        @Override
				        public void run() {
				            showNoPermissionDialog();
                        }
                    });
				}

				// For the lock with this id, a 1P-1.0 lock is deleted through the client; any
				// other version only triggers a refetch.
				if (intent.getAction().equalsIgnoreCase("ONETIME"))  {
					int lockId = intent.getIntExtra("LOCKID", 0);
					for (int i = 0; i < locks.size(); i++) {
						if (locks.get(i).id == lockId) {
							if (locks.get(i).version.equals("1P-1.0")) {
								MyLocksFragment.this.lockStore.deleteLock(locks.get(i));
							} else {
								MyLocksFragment.this.lockStore.fetchLocks();
							}
						}
					}
				}
				// Refills the list the same way as LOCKSLOADED and also hides the setup overlay.
				if(intent.getAction().equals("LOCK_DELETED")) {
					locks.clear();
					List<LockDetails> newList = lockStore.getLocks();
					for(int i =0;i<newList.size();i++) {
						locks.add(newList.get(i));
					}
					adapter.notifyDataSetChanged();
					setupPage.setVisibility(View.INVISIBLE);
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CANADDLOCK");
		intentFilter.addAction("LOCKSLOADED");
		intentFilter.addAction("ADDEDLOCK");
		intentFilter.addAction("FAILEDADD");
		intentFilter.addAction("NO_UNLOCK");
		intentFilter.addAction("SETUPPROGRESS");
		intentFilter.addAction("SETUPCOMPLETE");
		intentFilter.addAction("ONETIME");
		intentFilter.addAction("LOCK_DELETED");
		intentFilter.addAction("UPLOADEDPICTURE");
		intentFilter.addAction("nokeSDKService.FOUND_NOKE");
		intentFilter.addAction("nokeSDKService.NOKE_CONNECTED");
		intentFilter.addAction("nokeSDKService.NOKE_DISCONNECTED");
		intentFilter.addAction(ACTION_LE_BROADCAST);

		// Registered on the application context's LocalBroadcastManager; onDestroy unregisters on
		// the same instance.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(lockReceiver, intentFilter);

	}

	/**
	 * Setup widgets start hidden or disabled and stay that way until the add-lock flow shows them.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.my_lock_list_layout, container, false);

		ImageView addLockImageView = (ImageView) view.findViewById(R.id.addlockimage);
		addLockImageView.setVisibility(View.INVISIBLE);

        this.setupPage = view.findViewById(R.id.lockSetupPage);
        setupPage.setVisibility(View.INVISIBLE);

        this.setupProgressBar = (ProgressBar) view.findViewById(R.id.setupProgressBar);
        setupProgressBar.setVisibility(View.INVISIBLE);

		this.finishSetupButton = (Button) view.findViewById(R.id.btnfinishsetup);
		// Stays disabled until ADDEDLOCK enables it, so finishSetup cannot run without a
		// pendingLock.
		finishSetupButton.setEnabled(false);
		finishSetupButton.setOnClickListener(this);

		this.setupText = (TextView) view.findViewById(R.id.textSetup);

		initState();

		// Cached for the Bluetooth-enabled check done on each add-lock tap.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		AddFloatingActionButton addButton = (AddFloatingActionButton) view.findViewById(R.id.addlock);
		addButton.setOnClickListener(this);

		this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		this.swipeRefresh.setOnRefreshListener(this);

		this.listView = (ListView)view.findViewById(android.R.id.list);

		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i2, int i3) {

				// only allow pull-to-refresh when the list is scrolled to the top
				if (listView.getChildAt(0) != null) {
					swipeRefresh.setEnabled(listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0);
				}
			}
		});

		return view;
	}

	/**
	 * Handles two ids: the add button starts the scan, and the finish button hands the pending
	 * lock to the host.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.addlock:
				// With Bluetooth off, the user only sees a notice and no scan starts.
				if (!bluetoothAdapter.isEnabled()) {
					new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.bluetoothisoff))
							.setMessage(R.string.pleaseturnbluetoothon)
							.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							}).show();

				} else {
					this.progressDialog = new ProgressDialog(getActivity());
					this.progressDialog.setTitle(getString(R.string.searchingfornoke));
					this.progressDialog.setMessage("Press shackle to wake Noke");
					this.progressDialog.setCancelable(true);
					// Cancelling the search dialog also stops the host's Bluetooth scan, so
					// scanning does not outlive the visible search.
					this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							((MyLocksActivity)getActivity()).setBluetoothScanning(false);
						}
				});
					this.progressDialog.setIndeterminate(true);
					this.progressDialog.show();
					((MyLocksActivity)getActivity()).setBluetoothScanning(true);
					this.lockFound = false;
					// foundLockReceiver is registered separately from lockReceiver and only for
					// the duration of the add flow's search.
					LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.foundLockReceiver, new IntentFilter("nokeSDKService.FOUND_NEW_LOCK"));
				}
				break;

			case R.id.btnfinishsetup:
				// Passes pendingLock and its controller, both set by the ADDEDLOCK broadcast.
				listener.finishSetup(pendingLock, device);
				break;
		}
	}

	@Override
	public void call() {
		this.lockStore.fetchLocks();
		this.lockStore.fetchUpdates();
	}

	/**
	 * Picture chosen in CreateLockActivity; kept until ADDEDLOCK uploads it for the saved lock.
	 */
	private String pictureUrl;
	private ListView listView;
	/**
	 * The list the adapter renders; the broadcast handlers edit it in place.
	 */
	private ArrayList<LockDetails> locks = new ArrayList<LockDetails>();
	private SwipeRefreshLayout swipeRefresh;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == android.app.Activity.RESULT_OK) {

			if (requestCode == 1) {

				// Resets the overlay to a saving state with an empty bar and a gray, disabled
				// finish button until ADDEDLOCK enables it.
				this.setupText.setText("Saving Settings To Cloud...");
				this.setupProgressBar.setProgress(0);
				int gray = this.getActivity().getResources().getColor(R.color.wordgray);
				this.finishSetupButton.setBackgroundColor(gray);
				this.finishSetupButton.setEnabled(false);
				this.finishSetupButton.setVisibility(View.VISIBLE);
				this.finishSetupButton.bringToFront();
                this.setupPage.setVisibility(View.VISIBLE);
                this.setupPage.bringToFront();
				LockDetails newLock = (LockDetails)data.getSerializableExtra("NEWADDLOCK");
				// Only "1P-1.0" uses addLock. Every other version goes through addLockV2.
				if(newLock.version.equals("1P-1.0")){
					this.lockStore.addLock(newLock);
				}
				else {
					this.lockStore.addLockV2(newLock);
				}

				// Saved for the ADDEDLOCK handler, which uploads it once the server returns the
				// new lock id.
				pictureUrl = data.getStringExtra("NEWPICTURE");

			}

			if (requestCode == 2) {
				{
					// BOOLREKEY defaults to false, so a result without it only redraws the list.
					boolean isReKey = data.getBooleanExtra("BOOLREKEY", false);
					LockDetails editedLock = (LockDetails)data.getSerializableExtra("EDITLOCK");
					if (isReKey) {
						((MyLocksActivity)getActivity()).rekeyLock(editedLock);
					}
					adapter.notifyDataSetChanged();
				}
			}


			if (requestCode == 20) {
				{
					try {
						// For request code 20, the main thread pauses for 500 ms and nothing else
						// happens.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A host that does not implement the interface leaves listener unset.
		if (context instanceof MyLocksFragment.LockEventListener) {
			this.listener = ((LockEventListener) context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the client and adapter exist before the receivers are registered, and the
		// receivers exist before the fetches start, so LOCKSLOADED for the first fetch has a
		// handler and a list to fill.
		this.lockStore = new NokeApiClient(this.getContext());
		this.locks = this.lockStore.getLocks();
		this.adapter = new LockListAdapter(getActivity(), this.locks, this);
		setListAdapter(this.adapter);
		this.registerReceivers();
		this.lockStore.fetchLocks();
		this.lockStore.fetchUpdates();
	}

	/**
	 * Collects the fob links whose lockId matches the tapped lock. Owned locks open the full
	 * editor with those fobs and the row position; shared locks open a read-only view with only
	 * the lock. Both use request code 2.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {

		LockDetails lock;
		lock = new LockDetails();

		lock = this.locks.get(position);
		ArrayList<Fob> allfobs = this.lockStore.getFobLinks();
		ArrayList<Fob> lfobs = new ArrayList<Fob>();
		for(int i=0;i<allfobs.size();i++){
			if(allfobs.get(i).lockId == lock.id){
				lfobs.add(allfobs.get(i));
			}
		}

        // owned equal to 1 marks a lock the user owns; any other value opens the shared-lock view.
        if (lock.owned == 1) {
			Intent i = new Intent(getActivity(), SingleLockActivity.class);
			i.putExtra("userdata", lock);
			i.putExtra("position", position);
			i.putExtra("foblist",lfobs);

			startActivityForResult(i, 2);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			Intent k = new Intent(getActivity(), SingleSharedLockActivity.class);
			k.putExtra("userdata", lock);


			startActivityForResult(k, 2);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}


	}

	@Override
	public boolean onLongClick(View view) {
		return false;
	}

	@Override
	public void onLockClicked(LockDetails lock) {
        listener.connectLock(lock);
	}

	/**
	 * Clearing the count and flag lets the controller's scanning start again after a disconnect.
	 */
	public void resetScanning(LockController lockController) {
		Log.w("TAG", "NOKE DEVICE - RESET SCANNING");
		lockController.scanCount = 0;
        lockController.scanning = false;
	}

	/**
	 * Host activities implement this to connect to a lock and to finish setting up a newly added
	 * one.
	 */
	public interface LockEventListener {
		public void connectLock (LockDetails lock);
		public void finishSetup (LockDetails newLock, LockController device);

	}

	/**
	 * Shown when a NO_UNLOCK broadcast arrives; OK only closes it.
	 */
	public void showNoPermissionDialog() {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.youdonthavepermission)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).show();
	}
	/**
	 * Handles one FOUND_NEW_LOCK from the add-lock scan. A MAC already in the list
	 * (case-insensitive) ends the search with a notice. Otherwise the first new lock of this scan
	 * stops the scan, records its MAC and version, and asks the server whether it can be added.
	 */
	final BroadcastReceiver foundLockReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("nokeSDKService.FOUND_NEW_LOCK".equals(intent.getAction())) {
				String strMacAddress = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");
				String strVersionName = intent.getStringExtra("nokeSDKService.NOKE_VERSION");
				for (int i = 0; i < MyLocksFragment.this.locks.size(); i++) {
					if (MyLocksFragment.this.locks.get(i).mac.equalsIgnoreCase(strMacAddress)) {
						new AlertDialog.Builder(MyLocksFragment.this.getActivity()).setTitle(R.string.unabletoaddnoke)
								.setMessage(R.string.devicehasbeenadded)
								.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								}).show();
						MyLocksFragment.this.progressDialog.hide();
						((MyLocksActivity) MyLocksFragment.this.getActivity()).setBluetoothScanning(false);
						// Returns right away so an already-listed lock never reaches the
						// uniqueness check.
						return;
					}
				}
				if (!MyLocksFragment.this.lockFound) {
					MyLocksFragment.this.lockFound = true;
					((MyLocksActivity) MyLocksFragment.this.getActivity()).setBluetoothScanning(false);
					Log.w(LOG_TAG, "FOUND LOCK!!!");
					LockDetails newLock = new LockDetails();
					MyLocksFragment.this.macAddress = strMacAddress;
					MyLocksFragment.this.nokeVersion = strVersionName;
					newLock.mac = strMacAddress;
					MyLocksFragment.this.progressDialog.setMessage(context.getString(R.string.checkingpermissions));
					if (MyLocksFragment.this.nokeVersion.equals("1P-1.0")) {
						MyLocksFragment.this.nokeVersion = "1P-1.0";
						MyLocksFragment.this.lockStore.checkLockUnique(newLock.mac);
					} else {
						// Every version other than 1P-1.0 is recorded as 2P-2.8 and checked with
						// the V2 call; for example, a reported "2P-2.9" is stored as "2P-2.8".
						MyLocksFragment.this.nokeVersion = "2P-2.8";
						MyLocksFragment.this.lockStore.checkLockUniqueV2(newLock.mac);
					}
				}
			}
		}
	};

	/**
	 * Closes the search dialog if one exists, then opens the create screen for this serial.
	 */
	public void onSerialFound(String serial) {
		if (this.progressDialog != null) this.progressDialog.dismiss();
		startCreateLock(serial);
	}

	/**
	 * Hands CreateLockActivity the scanned MAC and version, the current pendingLock, and two fresh
	 * 12-character hex keys, one for the owner key and one for the share key; the result comes
	 * back as request 1.
	 */
	public void startCreateLock(String serial) {
		Intent i = new Intent(getActivity(), CreateLockActivity.class);
		i.putExtra("strSerial", serial);
		i.putExtra("strMac", this.macAddress);
		i.putExtra("strVersion", this.nokeVersion);
		i.putExtra("tempNewLock", this.pendingLock);
		i.putExtra("newLockKey", randomHex(12));
		i.putExtra("newShareLockKey", randomHex(12));
		startActivityForResult(i, 1);
	}

	/**
	 * Each character is drawn uniformly by SecureRandom from 16 uppercase hex digits, so length 12
	 * gives 48 random bits; length 0 gives an empty string.
	 */
	public String randomHex(int length) {
		final String chars = "ABCDEF0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder result = new StringBuilder();
		int max = chars.length();
		for(int i = 0; i < length; i++) {
			result.append(chars.charAt(random.nextInt(max)));
		}
		return result.toString();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers the list for a context menu, so a long press shows the Delete item from
		// onCreateContextMenu.
		registerForContextMenu(getListView());

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
										   long id) {
				// Returning false leaves the long press unconsumed, so the context menu still
				// opens.
				return false;
			}
		});

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every attached fragment is offered the item; only the page on screen owns it.
		if (!getUserVisibleHint()) {
			return false;
		}
		// Deletes through the V1 call for 1P-1.0 and V2 otherwise, then removes the row at once
		// without waiting for a server reply.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		boolean deleted = false;
		if ("Delete" == item.getTitle()) {
			LockDetails lock = new LockDetails();
			lock = locks.get(position);
			if (lock.version.equals("1P-1.0"))
				this.lockStore.deleteLock(lock);
			else
				this.lockStore.deleteLockV2(lock);
			locks.remove(position);
			adapter.notifyDataSetChanged();
			deleted = true;
		}
		return deleted;
	}

	@Override
	public void onRefresh()
	{
		this.lockStore.fetchLocks();
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				MyLocksFragment.this.swipeRefresh.setRefreshing(false);
			}
		};
		handler.postDelayed(r, 500);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The single item uses the pressed view's id and the title "Delete", which
		// onContextItemSelected matches.
		menu.add(0, v.getId(), 0, "Delete");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Unregisters both receivers; LocalBroadcastManager simply returns for a receiver that was
        // never registered, as happens when no add-lock scan was started.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(lockReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(foundLockReceiver);
    }

    /**
     * Swaps the finish button for the progress bar that SETUPPROGRESS broadcasts advance.
     */
    public void showSavingProgress() {
		this.finishSetupButton.setVisibility(View.INVISIBLE);
		this.setupProgressBar.setVisibility(View.VISIBLE);
        this.setupText.setText(R.string.savingsettingstonoke);

	}


    /**
     * Controller for pendingLock, taken from AppController.locks on ADDEDLOCK and passed to
     * finishSetup.
     */
    private LockController device;
    private BroadcastReceiver lockReceiver;

}

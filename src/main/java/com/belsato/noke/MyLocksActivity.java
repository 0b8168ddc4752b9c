/*
 * Main screen of the app: hosts a five-page tab pager, keeps the device's last network location,
 * binds to the Bluetooth lock service and relays that service's local broadcasts to the API client
 * and the locks page. onCreate runs the setup in order: location permission or updates, the API
 * client, the pager and tabs, the broadcast receiver, two repeating timers, and then starting and
 * binding the service. Locks-page callbacks reach the service through LockController entries in
 * AppController.locks, keyed by MAC address. Unlock and lock broadcasts become history entries
 * stamped with the stored latitude and longitude. Setup broadcasts drive the retry and rollback
 * dialogs, and onDestroy undoes the timers, location updates, receiver and binding.
 */
package com.belsato.noke;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.lock.LockRecord;
import com.belsato.noke.services.ByteUtils;
import com.belsato.noke.services.NewNokeBluetoothService;
import com.belsato.noke.ui.access.MyLocksFragment;
import com.belsato.noke.ui.adapter.MainPagerAdapter;
import com.belsato.noke.ui.activity.SplashScreenActivity;
import com.belsato.noke.util.Callback;

/**
 * The activity implements LocationListener itself, but onCreate and onRequestPermissionsResult
 * register the inner LocationUpdateListener instead. Both write the same latitude and longitude
 * fields.
 */
public class MyLocksActivity extends AppCompatActivity implements LocationListener, MyLocksFragment.LockEventListener {

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Saved once in onCreate so getPageFragment can rebuild the tag that the pager's fragments are
     * stored under.
     */
    private int viewPagerId;
    /**
     * The tab listener indexes this by the selected page position, so it needs an entry for every
     * page the adapter supplies.
     */
    private String[] tabTitles = {"Locks", "Users", "Fobs", "Activity", "Settings"};
    /**
     * Page positions, in the same order as tabTitles; getPageFragment takes them to look up a
     * page's fragment.
     */
    private int LOCKS_TAB = 0;
    private int USERS_TAB = 1;
    private int FOBS_TAB = 2;
    private int ACTIVITY_TAB = 3;
    private int SETTINGS_TAB = 4;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Guards the registerReceiver call in onCreate and is set to true only once the receiver has
     * been registered.
     */
    private boolean receiverRegistered;
    /**
     * Set in onServiceConnected and read by startBluetoothService to choose between starting and
     * auto-create binding, or a plain bind with no flags.
     */
    private boolean serviceBound;
    /**
     * Stays null until onServiceConnected runs and is set back to null on disconnect and in
     * onDestroy. connectLock, setBluetoothScanning, stopBluetoothScan, the snackbar's enable
     * button and the permission grant path call it with no null check, so they need the service to
     * be bound first.
     */
    private NewNokeBluetoothService bluetoothService = null;
    /**
     * Last reported coordinates, 0.0 until the first fix arrives. They are copied into history
     * entries and server responses and are never cleared.
     */
    private double longitude;
    private double latitude;
    private NokeApiClient dataStore;
    /**
     * Kept so that dismissSnackbar can close it when Bluetooth comes back on. Each new snackbar
     * replaces the one before it.
     */
    private Snackbar snackbar;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Runs the ten-second pending-submission check; onDestroy clears it.
     */
    private Handler handler;
    /**
     * Runs the five-minute token refresh; onDestroy clears it.
     */
    private Handler refreshHandler;

    /**
     * Runs on a SETUPERROR broadcast. OK retries the setup through completeSetup. No puts
     * AppController.oldLockKey back on the lock and removes the lock on the server.
     */
    private void showSetupError(final LockController controller, final LockDetails lock) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.setuperror);
        alertDialog.setMessage(R.string.setupwasnotcompleted);

        // Retry finishing the setup
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // If AppController.locks had no entry for the lock's MAC, controller is null here
                // and completeSetup does nothing, so only the No path has any effect.
                completeSetup(controller, lock);
            }
        });

        // Otherwise reset the key code and roll back the lock
        alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // version must not be null. Lock records with the "1P-1.0" version get an
                // "editlockkeys" update followed by deleteLock; all others use deleteLockV2. In
                // both cases busy is cleared afterwards.
                lock.lockKey = AppController.oldLockKey;

                if (lock.version.equals("1P-1.0")) {
                    dataStore.updateLock("editlockkeys", lock);

                    dataStore.deleteLock(lock);
                }
                else {
                    dataStore.deleteLockV2(lock);
                }

                AppController.busy = false;
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * The snackbar is indefinite, so it stays up until dismissSnackbar runs on BLUETOOTH_ENABLED.
     * Its action opens a confirmation dialog, and OK in that dialog asks the bound service to turn
     * the adapter on.
     */
    private void showBluetoothSnackbar(String message) {
        snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Ok", new View.OnClickListener() {
            @Override
            @TargetApi(23)
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyLocksActivity.this);
                alertDialog.setTitle(getString(R.string.enable_bluetooth_title));
                alertDialog.setMessage(getString(R.string.enable_bluetooth_request_message));
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bluetoothService.enableAdapter();
                    }
                });
                alertDialog.setNegativeButton(android.R.string.cancel, null);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
                alertDialog.show();
            }
        });
        snackbar.show();
    }

    /**
     * Has three outcomes. A pending controller with the locks page present shows saving progress
     * and sends the setup or a connect to the service. A controller that is not pending shows a
     * five-second countdown dialog before Retry or Cancel can be pressed. A null controller, or a
     * pending one while the locks page fragment does not exist yet, does nothing.
     */
    private void completeSetup(LockController lockController, LockDetails lockDetails) {
        // This is null until the pager has added the locks page fragment, and a null here skips
        // the pending branch entirely.
        MyLocksFragment locksFragment = (MyLocksFragment) getPageFragment(LOCKS_TAB);

        if (lockController != null && lockController.pending && locksFragment != null) {
            // This branch compares the controller's lockName, case-insensitively, while the
            // rollback paths compare LockDetails.version, case-sensitively.
            if (lockController.lockName.equalsIgnoreCase("1P-1.0")) {
                locksFragment.showSavingProgress();
                // lockKey and sharedLockKey are read as hex strings. They become the new fob and lock
                // keys passed to startSetup.
                lockController.newFobKey = ByteUtils.hexToBytes(lockDetails.lockKey);
                lockController.newLockKey = ByteUtils.hexToBytes(lockDetails.sharedLockKey);

                // With no bound service the saving progress still shows, but no setup is sent.
                if (this.bluetoothService != null) {
                    this.bluetoothService.startSetup(lockController, lockDetails);
                }
            }
            else {
                locksFragment.showSavingProgress();

                if (this.bluetoothService != null) {
                    // This branch only connects; it does not set newFobKey or newLockKey.
                    this.bluetoothService.connectDevice(lockController);
                }
            }
        }
        else if (lockController != null && !lockController.pending) {
            // Keep the buttons disabled while counting down before a retry is allowed
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Finish Setup");
            alertDialog.setMessage("Noke not connected. Press shackle on noke and wait 5 seconds before retrying.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry goes back into completeSetup with the same objects. If pending has
                    // become true by then, the first branch runs; if not, a new countdown dialog
                    // opens.
                    completeSetup(lockController, lockDetails);
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel sets the key code before rolling back, because the "1P-1.0" path
                    // sends the lock through updateLock ahead of deleteLock. version must not be
                    // null here.
                    lockDetails.lockKey = AppController.oldLockKey;

                    if (lockDetails.version.equals("1P-1.0")) {
                        if (dataStore != null) {
                            dataStore.updateLock("editlockkeys", lockDetails);

                            dataStore.deleteLock(lockDetails);
                        }
                    }
                    else {
                        if (dataStore != null) {
                            dataStore.deleteLockV2(lockDetails);
                        }
                    }

                    AppController.busy = false;
                }
            });
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.show();

            // AlertDialog.getButton returns null until the dialog has been shown, so the buttons
            // can only be disabled after show().
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

            // Ticks about once a second for 5000 ms, and onFinish turns both buttons back on.
            new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String countDown;
                    long secondsRemaining = millisUntilFinished / 1000;

                    // Whole seconds are found by integer division. For example, 2999 ms gives 2
                    // and "2 seconds", while 1500 ms gives 1 and "1 second".
                    if (secondsRemaining > 1) {
                        countDown = secondsRemaining + " seconds";
                    }
                    else {
                        countDown = secondsRemaining + " second";
                    }

                    alertDialog.setMessage("Noke not connected. Press shackle on noke and wait "
                            + countDown + " before retrying.");
                }

                @Override
                public void onFinish() {
                    alertDialog.setMessage("Noke not connected. Please try again.");
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                }
            }.start();
        }
    }

    // Unlock button callback
    @Override
    public void connectLock(LockDetails lockDetails) {
        // An entry keyed by mac must exist, otherwise the next line throws
        // NullPointerException. bluetoothService must also already be bound.
        LockController lockController = AppController.locks.get(lockDetails.mac);
        // Each unlock press resets retryCount to 2 and gives the controller the current service
        // reference before connecting.
        lockController.retryCount = 2;
        lockController.service = bluetoothService;
        bluetoothService.connectDevice(lockController);
    }

    @Override
    public void finishSetup(LockDetails lockDetails, LockController lockController) {
        // Only forwards the call; note that the parameter order is the reverse of completeSetup's.
        completeSetup(lockController, lockDetails);
    }

    // The new keys are already on the server; write them to the lock the way the setup does
    public void rekeyLock(LockDetails lockDetails) {
        // If there is no controller for this MAC, completeSetup receives null and nothing is
        // written to the lock.
        completeSetup(AppController.locks.get(lockDetails.mac), lockDetails);
    }

    public void setBluetoothScanning(Boolean scanning) {
        // Passes the flag straight to the service, so the service must already be bound.
        bluetoothService.setDiscoveryEnabled(scanning);
    }

    public void checkFobUnique(String fobMac, String version) {
        // Forwards the fob MAC and version to the API client, which does the check.
        dataStore.checkFobUnique(fobMac, version);
    }

    public void onSetupSaved(LockDetails lockDetails) {}

    // When binding service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The binder is cast to the service's LocalBinder to get the service instance. The service
        // is then marked bound, its Bluetooth setup is run, and scanning is started.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Called when the connection with the service is established
            NewNokeBluetoothService.LocalBinder binder = (NewNokeBluetoothService.LocalBinder) service;

            // Gets an instance of the NewNokeBluetoothService.java
            bluetoothService = binder.getService();

            serviceBound = true;

            // Initializes Bluetooth adapter
            boolean initialized = bluetoothService.initBluetooth();

            // Stops MyLocks activity if Bluetooth could not be initialized
            if (!initialized) {
                finish();
            }

            bluetoothService.initAndScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Service disconnected
            bluetoothService = null;
        }
    };

    /**
     * For request code 75 with RESULT_OK, the returned intent must carry a serialized LockRecord
     * under "newfob", which is then sent to the API client as a new fob.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 75) {
            LockRecord newFob = (LockRecord) data.getSerializableExtra("newfob");
            dataStore.addFob(newFob);
        }
    }

    /**
     * The order matters: dataStore is created before the receiver and the timers that use it, and
     * the service is started last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout that holds the viewpager and tabs
        setContentView(R.layout.activity_mylocks);

        locationManager = (LocationManager) getSystemService(MyLocksActivity.this.LOCATION_SERVICE);
        locationListener = new LocationUpdateListener();

        // Check if we have permission to access device location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();

            dialog.setTitle(getString(R.string.location_access_required));
            dialog.setMessage(getString(R.string.location_permission_request_message));
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The permission request is made on dismiss, so pressing OK and backing out both lead
            // to it. It is made only on API 23 and up, and its request code 1 is matched in
            // onRequestPermissionsResult.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                1);
                    }
                }
            });
            dialog.show();

        } else {
            // A minimum time and distance of 0 pass every network fix on to
            // LocationUpdateListener.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }

        dataStore = new NokeApiClient(getApplicationContext());

        // Locate the view pager in activity layout and create the pager adapter
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // getPageFragment builds each page's fragment tag as "android:switcher:" + this id + ":" +
        // item id.
        viewPagerId = viewPager.getId();
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this, viewPagerId);
        viewPager.setAdapter(pagerAdapter);

        // Notify the newly selected page
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Every page object the adapter returns for a position must implement Callback, or
                // this cast throws ClassCastException.
                Callback pageCallback = (Callback) pagerAdapter.instantiateItem(viewPager, i);

                if (pageCallback != null) {
                    pageCallback.call();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Custom tabs; the action bar title follows the selected tab
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(viewPager);
        // This listener is attached to the tab layout, separately from the pager listener above.
        // It sets the action bar title from tabTitles; for example, selecting position 2 shows
        // "Fobs".
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (MyLocksActivity.this.getSupportActionBar() != null) {
                    MyLocksActivity.this.getSupportActionBar().setTitle(tabTitles[position]);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The flag is false on a new instance, so the first onCreate always registers the
        // receiver.
        if (!receiverRegistered) {
            registerReceiver();
        }

        // Try to update pictures if we have been stuck over 10 seconds
        handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Both values are treated as whole seconds. For example, a current time of 1000020
                // s and a last submit at 1000005 s give 15, which is at least 10, so a non-empty
                // pending list is uploaded.
                int timebetween = (int) (System.currentTimeMillis() / 1000L - AppController.getInstance().lastSubmitTime);
                if(timebetween >= 10) {
                    if(AppController.getInstance().pendingSubmissions != null && AppController.getInstance().pendingSubmissions.size() > 0) {
                        dataStore.uploadPendingSubmissions();
                    }
                }
                // The runnable posts itself again every 10 seconds until onDestroy removes all of
                // the handler's callbacks.
                handler.postDelayed(this, 10000);
            }
        }, 10000);

        // Check the logged in user's token every 5 minutes
        refreshHandler = new Handler();
        // The first token refresh runs five minutes after creation and then again every 300000 ms.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dataStore.refreshToken();

                refreshHandler.postDelayed(this, 300000);
            }
        }, 300000);

        startBluetoothService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop the picture and token timers and the location updates started in onCreate
        handler.removeCallbacksAndMessages(null);
        refreshHandler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(locationListener);

        if (bluetoothService != null) {
            // Only done when the service is still bound, because onServiceDisconnected may already
            // have set the reference to null.
            bluetoothService.resetScanFlag();
        }

        if (LocalBroadcastManager.getInstance(this) != null) {
            // Unregister broadcast listener
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            // Unregisters the receiver registered in registerReceiver, then stops the service that
            // startBluetoothService started.
            stopService(new Intent(this, NewNokeBluetoothService.class));
        }

        // Release the binding made in startBluetoothService
        getApplicationContext().unbindService(serviceConnection);

        // Clear the bound flag
        if (serviceBound) {
            serviceBound = false;
        }

        // Release the service reference
        bluetoothService = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Writes the same fields as LocationUpdateListener, which is the listener onCreate
        // actually registers.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    /**
     * Request code 1 comes from both permission prompts. When permission is granted, network
     * updates start and the service is told to scan again, which needs the service to be bound.
     * When it is denied, only an explanation dialog appears and the coordinates keep their last
     * values, 0.0 if no fix ever arrived.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    bluetoothService.setScanning(false);
                    bluetoothService.initAndScan();
                } else {
                    // Permission denied
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.functionality_limited));
                    builder.setMessage(getString(R.string.no_location_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
            }
        }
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
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    protected void onStop() {
        super.onStop();

        // Clear the bound flag
        if (serviceBound) {
            serviceBound = false;
        }
    }

    /**
     * Rebuilds the pager's fragment tag from viewPagerId and the adapter's item id; for example,
     * pager id P and item id 0 give "android:switcher:P:0". It returns null when that fragment has
     * not been added yet.
     */
    public Fragment getPageFragment(int position) {
        MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPagerId + ":" + adapter.getItemId(position));
    }

    public void requestLogout() {
        // Only asks the API client to log out; leaving the screen happens in logout(), which the
        // LOGOUT broadcast calls.
        dataStore.logout();
    }

    public void logout() {
        // Goes back to the splash screen after closing this activity.
        Intent intent = new Intent(MyLocksActivity.this,
                SplashScreenActivity.class);

        // Close this activity before returning to the splash screen
        finish();
        startActivity(intent);
    }

    public void stopBluetoothScan() {
        bluetoothService.noOp();
    }

    /**
     * The listener registered for network updates. It stores each fix in the outer activity's
     * latitude and longitude, which are read later when history entries and server responses are
     * built.
     */
    private class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }

    /**
     * When not bound, the service is started first and then bound with BIND_AUTO_CREATE. Otherwise
     * it is bound with flags 0, which does not create the service. Binding goes through the
     * application context, and onDestroy unbinds through the same context.
     */
    private void startBluetoothService() {
        Intent bleIntent = new Intent(this, NewNokeBluetoothService.class);
        if (!serviceBound) {
            startService(bleIntent);
            getApplicationContext().bindService(bleIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            getApplicationContext().bindService(bleIntent, serviceConnection,
                    0);
        }
    }

    /**
     * Builds the receiver for the service's local broadcasts and registers it with
     * LocalBroadcastManager, which onDestroy unregisters.
     */
    private void registerReceiver() {
        // Listen for local broadcasts about locks, Bluetooth and the session
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Actions are compared case-insensitively in an if-else chain, so at most one
                // branch of this chain runs for each broadcast. The receiver needs every intent to
                // carry an action.
                if (intent.getAction().equalsIgnoreCase("UNLOCKED")) {
                    // LOCKID and batterylevel fall back to 0 when the extra is missing. Only
                    // unlock entries record the battery level.
                    HistoryEntry historyEntry = new HistoryEntry();
                    historyEntry.action = "unlock";
                    historyEntry.byUserId = AppController.userId;
                    historyEntry.lockId = intent.getIntExtra("LOCKID", 0);
                    historyEntry.longitude = longitude;
                    historyEntry.latitude = latitude;
                    historyEntry.battery = intent.getIntExtra("batterylevel", 0);
                    dataStore.addLog(historyEntry);
                } else if (intent.getAction().equalsIgnoreCase("LOCKED")) {
                    HistoryEntry historyEntry = new HistoryEntry();
                    historyEntry.action = "locked";
                    historyEntry.byUserId = AppController.userId;
                    historyEntry.lockId = intent.getIntExtra("LOCKID", 0);
                    historyEntry.longitude = longitude;
                    historyEntry.latitude = latitude;
                    dataStore.addLog(historyEntry);
                } else if (intent.getAction().equalsIgnoreCase("PUSH_NOTIFICATION")) {
                    dataStore.handlePushNotification();
                } else if (intent.getAction().equalsIgnoreCase("SETUPERROR")) {
                    // The "lock" extra must be present, but the controller for its MAC may be
                    // missing. In that case the dialog's retry does nothing and only the rollback
                    // has an effect.
                    LockDetails lock = (LockDetails) intent.getSerializableExtra("lock");

                    LockController lockController = AppController.locks.get(lock.mac);

                    // Show the setup error
                    showSetupError(lockController, lock);
                } else if (intent.getAction().equalsIgnoreCase("CODEREMOVED")) {
                    dataStore.fetchFobs();
                } else if (intent.getAction().equalsIgnoreCase("START_SYNC")) {
                    int lockId = intent.getIntExtra("LOCKID", 0);
                    dataStore.getEmptyFobCodes(lockId);
                } else if (intent.getAction().equalsIgnoreCase("nokeSDKService.RECEIVED_APP_DATA")) {
                    String mac = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");
                    LockController lockController = AppController.locks.get(mac);
                    byte[] returnData = intent.getByteArrayExtra("nokeSDKService.EXTRA_DATA");

                    // The packet type is the byte at index 1, so the payload must be at least two
                    // bytes long.
                    byte packetType = returnData[1];

                    // Every app-data packet that arrives while the controller's packet queue is
                    // empty triggers an upload of pending submissions.
                    if (lockController != null && lockController.packets != null) {
                        if (lockController.packets.size() == 0) {
                            dataStore.uploadPendingSubmissions();
                        }
                    }

                    // Only packet type 0x60 is handled. When the queue is empty, the first such
                    // packet marks the controller ready and hides the setup page; later ones do
                    // nothing because ready is already true.
                    switch (packetType) {
                        case (byte) 0x60:
                            assert lockController != null;
                            if (lockController.packets != null) {
                                if (lockController.packets.size() <= 0) {
                                    if (!lockController.ready) {
                                        lockController.ready = true;

                                        MyLocksFragment locksFragment = (MyLocksFragment) getPageFragment(LOCKS_TAB);
                                        if (locksFragment != null) {
                                            locksFragment.hideSetupPage();
                                        }
                                    }
                                }
                            }
                    }
                } else if (intent.getAction().equalsIgnoreCase("nokeSDKService.RECEIVED_SERVER_DATA")) {
                    // The response is hex-encoded and recorded together with the controller's key
                    // hex, the MAC and the coordinates as strings. A controller must exist for
                    // this MAC.
                    String mac = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");
                    LockController lockController = AppController.locks.get(mac);
                    byte[] returnData = intent.getByteArrayExtra("nokeSDKService.EXTRA_DATA");

                    AppController.getInstance().recordResponse(ByteUtils.bytesToHex(returnData), lockController.getKeyHex(),
                            mac, String.valueOf(longitude), String.valueOf(latitude), context);
                } else if (intent.getAction().equalsIgnoreCase("LOGOUT")) {
                    logout();
                } else if (intent.getAction().equalsIgnoreCase("BLUETOOTH_ENABLED")) {
                    dismissSnackbar();
                } else if (intent.getAction().equalsIgnoreCase("BLUETOOTH_DISABLED")) {
                    showBluetoothSnackbar(getString(R.string.enable_bluetooth_message));
                }

                // This is a second, separate chain, so these three actions are checked whether or
                // not a branch of the first chain ran.
                if (intent.getAction().equalsIgnoreCase("LOCATION_PERMISSION_NEEDED")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Posting to the main looper builds the dialog after onReceive has
                        // returned. The prompt only exists on API 23 and up.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @TargetApi(23)
                            @Override
                            public void run() {
                                final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MyLocksActivity.this).create();
                                dialog.setTitle(getString(R.string.location_access_required));
                                dialog.setMessage(getString(R.string.location_permission_request_message));
                                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Uses request code 1, the same as onCreate, so
                                        // onRequestPermissionsResult handles both prompts in one
                                        // way.
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                1);
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                } else if (intent.getAction().equalsIgnoreCase("SERVICEERROR")) {
                    Log.e("MyLocksActivity.java", "Service Error");
                } else if (intent.getAction().equals("nokeSDKService.BLUETOOTH_GATT_ERROR")) {
                    // Reset Bluetooth while showing a progress dialog for up to 10 seconds
                    final ProgressDialog progressDialog = ProgressDialog.show(MyLocksActivity.this, "Connection Error", "Resetting Bluetooth...", true, false);

                    // The restart runs on its own thread so that onReceive returns at once. The
                    // dialog closes after 10 seconds whether or not the restart has finished.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            bluetoothService.restartBluetooth();
                        }
                    }).start();

                    Runnable progressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                        }
                    };

                    Handler pdCanceller = new Handler();
                    pdCanceller.postDelayed(progressRunnable, 10000);
                }
            }
        };

        // A broadcast reaches onReceive only if its action is listed here, so a new branch above
        // also needs an addAction line.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("CODESADDED");
        intentFilter.addAction("FOBRESET");
        intentFilter.addAction("UNLOCKED");
        intentFilter.addAction("LOCKED");
        intentFilter.addAction("PUSH_NOTIFICATION");
        intentFilter.addAction("LOGOUT");
        intentFilter.addAction("SETUPERROR");
        intentFilter.addAction("CODEREMOVED");
        intentFilter.addAction("BLUETOOTH_ENABLED");
        intentFilter.addAction("BLUETOOTH_DISABLED");

        intentFilter.addAction("LOCATION_PERMISSION_NEEDED");
        intentFilter.addAction("PUSH_NOTIFICATION");
        intentFilter.addAction("CANUNLOCK");
        intentFilter.addAction("nokeSDKService.RECEIVED_SERVER_DATA");
        intentFilter.addAction("nokeSDKService.RECEIVED_APP_DATA");
        intentFilter.addAction("START_SYNC");
        intentFilter.addAction("COMPLETE_SYNC");
        intentFilter.addAction("nokeSDKService.FOUND_NOKE");
        intentFilter.addAction("nokeSDKService.BLUETOOTH_GATT_ERROR");

        intentFilter.addAction("SERVICEERROR");

        // Register receiver to localbroadcastmanager
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        // Set only after registration succeeds, so the onCreate guard reflects the real state.
        receiverRegistered = true;
    }

    private void dismissSnackbar() {
        // Does nothing when no snackbar has been shown yet.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }
}

/*
 * Runs a bound Android service that scans for BLE locks and fobs, connects to them, and drives
 * multi-step command sequences over GATT. Scan results are matched against AppController.locks.
 * onDeviceFound and connectDevice then open a connection, and its callbacks chain service
 * discovery, a state read and a notification descriptor write before fob jobs or unlocking begin.
 * Incoming notifications are broadcast locally and advance each controller's packet queue. Unlock
 * and lock setup run as timed state machines that poll the controller's secure flag, which
 * onCommandResult sets when a command succeeds. stepTicks and retries are shared by both machines,
 * and scanning repeats in an 8-second cycle while discovering is true.
 */
package com.belsato.noke.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.belsato.noke.AppController;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.lock.LockDetails;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Noke SDK Service
 */
public class NewNokeBluetoothService extends Service implements LockController.CommandCallback {

    // Application
    private static final String TAG = NewNokeBluetoothService.class.getSimpleName();

    /**
     * Handed to binding clients by onBind. LocalBinder.getService returns this instance directly,
     * which only works for clients in the same process, where the binder can be cast to
     * LocalBinder.
     */
    private final IBinder binder = new LocalBinder();

    public Map<String, LockController> devices;

    public class LocalBinder extends Binder {
        public NewNokeBluetoothService getService() {
            return NewNokeBluetoothService.this;
        }
    }

    // Bluetooth
    private BluetoothManager bluetoothManager;
    /**
     * Set by initBluetooth or initAndScan. connectDevice, disconnectGatt, readState, startLeScan,
     * stopScan and enableAdapter return early or do nothing while it is null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Used only on the ScanCallback branch of startLeScan and stopScan.
     */
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Guards startLeScan against starting a second scan. stopScan clears it, and so does the
     * adapter turning off, so a later start is allowed.
     */
    private boolean scanning;
    /**
     * Gates scan results. createScanCallback ignores results while it is false, and
     * createLeScanCallback keeps its old callback. onCharacteristicChanged clears it for 2000 ms
     * after a 0x64 reply.
     */
    private boolean scanAllowed;
    /**
     * When true, the legacy scan callback also reports unknown NOKE or FOB devices as
     * FOUND_NEW_LOCK or FOUND_NEW_FOB. onCreate sets it false.
     */
    private boolean discoveryEnabled;
    /**
     * Address that the legacy scan callback connects to whenever it sees it. The empty default
     * matches no device, so that path stays off until setTargetAddress is called.
     */
    public String targetAddress = "";

    /**
     * Both UUIDs are compared in parseLockVersion with the first service UUID a device advertises.
     */
    ParcelUuid serviceUuid;
    ParcelUuid altServiceUuid;

    {
        // discovering starts false, so the first beginScan starts the scan loop.
        scanning = false;
        discovering = false;
        serviceUuid = ParcelUuid.fromString("bed00001-a42b-11e5-8f19-0002a5d5c51b");
        altServiceUuid = ParcelUuid.fromString("1bc50001-0200-d29e-e511-446c609db825");
    }


    private LockDetails currentLockInfo;

    /**
     * One setup at a time: startSetup overwrites both currentDevice and currentLockInfo.
     */
    private LockController currentDevice;

    /**
     * Position in AppController.oldLockKeys of the next key that nextSetupStep will load.
     */
    private int setupIndex;
    /**
     * Position in AppController.fobCodes of the code being written by addNextFobCode.
     */
    int codeIndex;

    boolean reconnectReady = false;
    boolean retryPending = false;
    /**
     * True while the scan loop runs. beginScan sets it and resetScanFlag clears it; rescheduleScan
     * stops looping once it is false.
     */
    boolean discovering;
    /**
     * Pause in ms between scan windows. scanCycle overwrites it with 250 or 2000 before each
     * rescheduleScan, so 10 only applies if rescheduleScan is called before the first 8 s timer
     * fires.
     */
    int scanIntervalMs;

        {
            scanIntervalMs = 10;
        }

    /**
     * Shared by every connectGatt call in connectDevice. Each callback therefore finds its
     * controller in AppController.locks by the device address.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Calls BluetoothGatt's non-public refresh method through reflection to drop its cached
        // service table. It runs when forced or when the device is not bonded. Any reflection or
        // invocation failure is swallowed, and with mForce true a null gatt only fails inside the
        // try.
        void refreshGatt(BluetoothGatt gatt, boolean mForce) {
            // try to refresh the gatt
            if ( mForce || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE ) {
                try {
                    BluetoothGatt localGatt = gatt;
                    Method localMethod = localGatt.getClass().getMethod("refresh");
                    if (localMethod != null) {
                        boolean res = ((Boolean) localMethod.invoke(localGatt));
                        Log.d(TAG, "Refreshing result: " + res);
                    }
                } catch (Exception localException) {
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Broadcast before the empty check, so listeners see even empty notifications.
            // EXTRA_DATA is attached only for the notify characteristic.
            broadcastCharacteristic("nokeSDKService.ACTION_DATA_AVAILABLE", characteristic);
            Log.w("NDEVICE", "On Characteristic Changed: " + bytesToHex(characteristic.getValue()));
            LockController lock = AppController.locks.get(gatt.getDevice().getAddress());
            byte[] updated = characteristic.getValue();
            // Null or empty payloads stop here, which keeps the index reads below in range.
            if (updated == null || updated.length == 0) {
                return;
            }
            if (lock.lockName.equals("1P-1.0") || lock.lockName.equals("1F-1.0")) {
                // Three leading 0xFF bytes broadcast LOCKED with the lock type and owner flag and
                // close the connection. The bytes still go to onDataReceived afterwards.
                if (updated.length > 2 && updated[0] == (byte)0xFF && updated[1] == (byte)0xFF && updated[2] == (byte)0xFF) {
                    Intent i = new Intent("LOCKED");
                    i.putExtra("LOCKID", lock.lockType);
                    i.putExtra("ownered", lock.isOwner);
                    broadcast(i);
                    disconnectGatt(lock);
                }
                lock.onDataReceived(updated);
            } else {
                if (updated[0] == (byte) 0x50){

                    // The new array is zero-filled, so shorter payloads are padded and longer ones
                    // cut to 20 bytes. For example, a 12-byte notification yields its 12 bytes
                    // followed by 8 zeros.
                    byte[] packet = new byte[20];
                    ByteUtils.copyBytes(packet, 0, updated, 0, Math.min(updated.length, packet.length));

                    broadcastDataWithMac("nokeSDKService.RECEIVED_SERVER_DATA", packet, lock.displayName);

                } else if (updated[0] == (byte) 0x51 && updated.length > 1){

                    // A 0x51 reply removes the head packet, which sendNextPacket left in place
                    // after writing, and writes the next one if the queue still holds any. If the
                    // queue was already empty, a controller whose message is onetime gets a
                    // ONETIME broadcast instead.
                    if (lock.packets.size() > 0) {
                        lock.packets.remove(0);

                        if (lock.packets.size() > 0) {
                            sendNextPacket(lock);
                        }
                    } else {
                        if (lock.message.equals("onetime")) {
                            Intent i = new Intent("ONETIME");
                            i.putExtra("LOCKID", lock.lockType);
                            broadcast(i);
                        }
                    }

                    // The second byte selects the follow-up. length > 1 was checked above, so it
                    // exists.
                    byte command = updated[1];

                    broadcastDataWithMac("nokeSDKService.RECEIVED_APP_DATA", updated, lock.displayName);

                    // After reply 0x64 the connection is closed and scan results are ignored for
                    // 2000 ms. During that time a lock still advertising nearby is not found and
                    // reconnected.
                    if (command == (byte) 0x64){

                        disconnectGatt(lock);
                        scanAllowed = false;
                        // Posted to the main looper, so the timer works whatever thread delivered
                        // this callback.
                        Handler handler = new Handler( Looper.getMainLooper() );
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                enableScanCallbacks();
                            }
                        }, 2000);

                        if (lock.deviceType.equals("fob")) {
                            Intent i = new Intent("CODESADDED");
                            broadcast(i);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "CHARACTERISTIC HAS BEEN READ: " + bytesToHex(characteristic.getValue()) + " UUID: " + characteristic.getUuid());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (ByteUtils.STATE_CHAR_UUID.equals(characteristic.getUuid())) {
                    LockController lock = AppController.locks.get(gatt.getDevice().getAddress());
                    lock.setKey(characteristic.getValue());
                    enableTxNotifications(lock);
                } else {
                    broadcastCharacteristic("nokeSDKService.ACTION_DATA_AVAILABLE", characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.w(TAG, "On connection state changed. Status: " + status + " New State: " + newState);
            final LockController lock = AppController.locks.get(gatt.getDevice().getAddress());
            // A controller already removed (a finished fob operation) has nothing left to update
            if (lock == null) {
                return;
            }
            if (status == 133) {
                // Example: with retryCount at 0 through 4, each 133 takes the retry branch and
                // bumps the counter. The next 133 sees 5 > 4, closes the gatt, resets linkState
                // and connectState to 0 and broadcasts BLUETOOTH_GATT_ERROR.
                if(lock.retryCount > 4) {
                    lock.gatt.disconnect();
                    lock.gatt.close();
                    lock.gatt = null;
                    broadcastAction("nokeSDKService.BLUETOOTH_GATT_ERROR");
                    lock.linkState = 0;
                    lock.connectState = 0;
                    logError("133 ERROR");
                    Log.e(TAG, "133 ERROR. MEGA FAIL");
                    return;
                } else {
                    Log.e(TAG, "133 ERROR. REFRESHING GATT");
                    lock.retryCount++;
                    refreshGatt(lock.gatt, true);
                    if (lock.gatt != null) {
                        lock.gatt.close();
                        lock.gatt = null;
                    }
                    // connectDevice only posts connectGatt to the main looper and returns, so the
                    // new attempt starts later on that thread.
                    connectDevice(lock);
                }
            }

            if (newState == BluetoothProfile.STATE_CONNECTED){
                // A successful connection clears the 133 retry count, so a later disconnect is
                // reported normally below.
                lock.retryCount = 0;
                lock.connectState = 1;
                broadcastAction("nokeSDKService.NOKE_CONNECTING");
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Service discovery is started from the main looper. The stored gatt is used when
                // present; when lock.gatt is null, the callback's own gatt is stored and used
                // instead.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lock.gatt != null) {
                            Log.i(TAG, "Attempting to start service discovery (with current GATT):" + lock.gatt.discoverServices());
                        }
                        else {
                            lock.gatt = gatt;
                            Log.i(TAG, "Attempting to start service discovery (with callback GATT):" + lock.gatt.discoverServices());
                        }
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                // When connectState and linkState are both 2, a disconnect is not reported.
                // Instead, the stale gatt is closed and connectDevice reconnects on the main
                // looper.
                if (lock.connectState == 2 && lock.linkState == 2) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "FAULTY CONNECTION. TRY AGAIN.");
                            if (lock.gatt != null) {
                                lock.gatt.disconnect();
                                lock.gatt.close();
                                lock.gatt = null;
                            }
                            connectDevice(lock);
                        }
                    });
                } else if (lock.retryCount == 0) {
                    lock.linkState = 0;
                    lock.connectState = 0;
                    lock.pending = false;
                    logError("DISCONNECTED");
                    broadcastWithMac("nokeSDKService.NOKE_DISCONNECTED", lock.displayName);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "On Descriptor Write: " + descriptor.toString() + " Status: " + status);
            if (gatt.getDevice().getName().contains("NOKE_FW") || gatt.getDevice().getName().contains("NFOB_FW") || gatt.getDevice().getName().contains("N3P_FW")) {
                broadcastWithMac("nokeSDKService.UPDATE_FIRMWARE", gatt.getDevice().getAddress());
            } else {
                broadcastWithMac("nokeSDKService.NOKE_CONNECTED", gatt.getDevice().getAddress());

                LockController lock = AppController.locks.get(gatt.getDevice().getAddress());
                lock.pending = true;
                lock.service = NewNokeBluetoothService.this;

                // For 1F-1.0 fobs the address field selects the job, and the RESETLOCK case of
                // onCommandResult handles the same NEW_FOB, RESET_FOB and REMOVE_FOB values. An
                // address matching none of the five cases starts nothing. Other fob versions are
                // synced through the server with the display name and hex key.
                if (lock.deviceType.equals("fob")) {
                    if (lock.lockName.equalsIgnoreCase("1F-1.0")) {
                        switch (lock.address) {
                            case "NEW_FOB":
                                lock.beginCommand((byte) 12);
                                break;
                            case "ADD_CODE_FOB":
                                startAddFobCodes(lock);
                                break;
                            case "REMOVE_FOB":
                                lock.beginCommand((byte) 12);
                                break;
                            case "RESET_FOB":
                                lock.beginCommand((byte) 12);
                                break;
                            case "REMOVE_LOCK_FOB":
                                lock.beginCommand((byte) 48);
                                break;
                        }
                    } else {
                        NokeApiClient apiClient = new NokeApiClient(getApplicationContext());
                        apiClient.syncFob(lock.displayName, lock.getKeyHex());
                    }
                }

                // Controllers marked both ready and useFob unlock as soon as notifications are on.
                // When both this and the fob branch apply, the fob branch runs first.
                if (lock.ready && lock.useFob) {
                    startUnlock(lock);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final LockController lock = AppController.locks.get(gatt.getDevice().getAddress());
            if (lock.gatt.getServices().size() > 0) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastWithMac("nokeSDKService.ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice().getAddress());

                    if (gatt.getDevice().getName().contains("NOKE_FW") || gatt.getDevice().getName().contains("NFOB_FW") || gatt.getDevice().getName().contains("N3P_FW")) {
                        enableNotifications(lock);
                    } else {
                        Log.w(TAG, "ON SERVICES DISCOVERED: " + lock.address + " VERSION: " + lock.lockName + " SERVICES: " + lock.gatt.getServices().toString());
                        if (lock.lockName.equals("1P-1.0") || lock.lockName.equals("1F-1.0")) {
                            enableTxNotifications(lock);
                        } else {
                            readState(lock);
                        }
                    }
                }
            } else {
                // With no services, the gatt is refreshed and closed on the main looper, and
                // connectDevice is retried 10 s later.
                Log.e(TAG, "NO SERVICES FOUND! TRY AGAIN");
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGatt(lock.gatt, true);
                        if (lock.gatt != null) {
                            lock.gatt.close();
                            lock.gatt = null;
                        }

                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectDevice(lock);
                            }
                        }, 10000);
                    }
                });
            }
        }
    };

    public void setDiscoveryEnabled(Boolean enabled) {
        discoveryEnabled = enabled;
    }

    public void setTargetAddress(String address) {
        this.targetAddress = address;
    }

    /**
     * Returns true once an adapter is available. The manager is fetched only once, but the adapter
     * is read again on every call and is null on hardware without Bluetooth.
     */
    public boolean initBluetooth(){
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                return false;
            }
        }

        // Get the bluetooth adapter
        bluetoothAdapter = bluetoothManager.getAdapter();
        return (bluetoothAdapter != null);
    }

    /**
     * Connects a controller's gatt, or unlocks it when a connection is already up. Returns true
     * once connectGatt is posted, before it runs; the outcome arrives in
     * gattCallback.onConnectionStateChange.
     */
    public boolean connectDevice(final LockController lock) {

        if (bluetoothAdapter == null || lock == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified device.");
            return false;
        }

        // Makes this service the command listener, so onCommandResult receives results and sets
        // lock.secure for the state machines.
        lock.listener = this;

        // A tap on a lock that is already connected unlocks it
        if (lock.gatt != null && lock.pending) {
            startUnlock(lock);
            return true;
        }

        // lock.device is filled in by the scan callbacks or onDeviceFound, so a controller never
        // seen in a scan cannot connect here.
        if (lock.device == null) {
            Log.e(TAG, "Device not found. Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Log.w(TAG, "CONNECT TO BLUETOOTH GATT");

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                lock.gatt = lock.device.connectGatt(NewNokeBluetoothService.this, false, gattCallback);
            }
        });
        return true;
    }

    private void broadcast(Intent action){
        // Every broadcast in this class goes through LocalBroadcastManager, so only receivers
        // inside this app see them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(action);
    }

    /**
     * Starts scanning, setting up Bluetooth first if no adapter is held yet. With an existing
     * adapter, scanning needs coarse location permission and an enabled adapter; a missing
     * permission or a disabled adapter is broadcast instead of scanning.
     */
    public void initAndScan() {
        if (bluetoothAdapter != null) // Bluetooth previously setup, so just rescan
        {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Pass a message to calling activity and block scanning
                broadcastAction("LOCATION_PERMISSION_NEEDED");
                // Clearing the flag lets startLeScan run once permission is granted and
                // initAndScan is called again.
                scanning = false;
            } else {
                // Setup bluetooth normally here
                if (!bluetoothAdapter.isEnabled()) {
                    broadcastAction("BLUETOOTH_DISABLED");
                } else {
                    beginScan();
                }
            }
        } else { // Not previously setup, so initialize bluetooth
            // Initializes a Bluetooth adapter.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            // Ensures Bluetooth is available on the device and it is enabled.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                broadcastAction("BLUETOOTH_DISABLED");
                logError("Unable to obtain a BluetoothAdapter.");
            } else {
                beginScan();
            }
        }
    }

    /**
     * Disconnects and closes a controller's gatt on the main looper. The runnable checks lock.gatt
     * again because it can be cleared between posting and running. lock must not be null.
     */
    public void disconnectGatt(final LockController lock)
    {
        if (bluetoothAdapter == null || lock.gatt == null) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (lock.gatt != null) {
                    lock.gatt.disconnect();

                    try {
                        // Waits 100 ms on the main thread between disconnect and close.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    lock.gatt.close();
                    // With the field null, connectDevice and onDeviceFound treat the controller as
                    // unconnected.
                    lock.gatt = null;
                }
            }
        });
    }

    public void setScanning(Boolean isScanning)
    {
        scanning = isScanning;
    }
    public void noOp(){};

    /**
     * Reads the state characteristic. The value arrives in onCharacteristicRead, which stores it
     * as the controller's key and then enables Tx notifications. A missing service or
     * characteristic is reported as INVALID_NOKE_DEVICE.
     */
    public void readState(LockController lock) {

        if (bluetoothAdapter == null || lock.gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        BluetoothGattService mLeService = null;
        mLeService = lock.gatt.getService(ByteUtils.SERVICE_UUID);

        if (lock.gatt == null) {
            logError("mBluetoothGatt null " + lock.gatt);
        }

        BluetoothGattCharacteristic state = null;

        if (mLeService == null) {
            logError("Rx service not found!");
            broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
        } else {
            state = mLeService.getCharacteristic(ByteUtils.STATE_CHAR_UUID);
            if (state == null) {
                logError("State characteristic not found!");
                disconnectGatt(lock);
                broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
            } else {
                lock.gatt.readCharacteristic(state);
            }
        }
    }

    /**
     * discovering keeps repeated calls from starting parallel scan loops. The loop runs until
     * resetScanFlag clears the flag.
     */
    public void beginScan() {
        if (!discovering) {
            discovering = true;
            scanCycle();
        }
    }

    /**
     * Turns on notifications for the notify characteristic and writes the standard enable value to
     * its configuration descriptor. onDescriptorWrite then continues connection setup. Each
     * missing piece is reported as INVALID_NOKE_DEVICE.
     */
    public void enableTxNotifications(final LockController lock) {

        if (lock.gatt == null) {
            logError("Gatt is null");
            broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
            return;
        }

        BluetoothGattService RxService = lock.gatt.getService(ByteUtils.SERVICE_UUID);
        if (RxService == null) {
            logError("Rx service not found!");
            broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
            return;
        }

        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(ByteUtils.NOTIFY_CHAR_UUID);
        if (TxChar == null) {
            logError("Tx characteristic not found!");
            broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
            return;
        }

        // Both steps are needed: setCharacteristicNotification only enables delivery on the phone,
        // while the descriptor write tells the device to send notifications.
        lock.gatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(ByteUtils.CONFIG_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        lock.gatt.writeDescriptor(descriptor);
    }

    /**
     * Runs one scan window. It starts the scan, then after 8000 ms picks the pause from the app's
     * foreground state and hands over to rescheduleScan, which stops the scan and schedules the
     * next window. Example: in the foreground each round is 8 s of scanning then 250 ms idle; in
     * the background it is 8 s then 2 s.
     */
    public void scanCycle(){
        startLeScan();
        // new Handler() binds to the calling thread's looper, so the loop keeps running on the
        // looper thread that called scanCycle.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAppForeground()) {
                    scanIntervalMs = 250;
                } else {
                    scanIntervalMs = 2000;
                }
                rescheduleScan();
            }
        }, 8000);
    }

    /**
     * Same descriptor sequence as enableTxNotifications, but on the alternate service and its
     * notify characteristic. It is used for devices with firmware-mode names.
     */
    public void enableNotifications(final LockController lock) {

        if (lock.gatt == null) {
            logError("Gatt is null");
            broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
            return;
        }

        BluetoothGattService RxService = lock.gatt.getService(ByteUtils.ALT_SERVICE_UUID);
        if (RxService == null) {
            logError("Rx service not found!");
            broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
            return;
        }

        BluetoothGattCharacteristic FwChar = RxService.getCharacteristic(ByteUtils.ALT_NOTIFY_CHAR_UUID);
        if (FwChar == null) {
            logError("Tx charateristic not found!");
            broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
            return;
        }

        lock.gatt.setCharacteristicNotification(FwChar, true);
        BluetoothGattDescriptor descriptor = FwChar.getDescriptor(ByteUtils.CONFIG_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        lock.gatt.writeDescriptor(descriptor);
    }

    /**
     * Stops the current scan, then waits scanIntervalMs and starts the next window if discovering
     * is still true. The scan is stopped even when discovering is false, which is how
     * resetScanFlag ends the loop.
     */
    public void rescheduleScan(){
        stopScan();
        if(discovering){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnectReady = true;
                    retryPending = false;
                    scanCycle();
                }
            }, scanIntervalMs);
        }
    }

    /**
     * Starts an unlock. For 1P-1.0 the local state machine starts at state 20 on the main looper;
     * a non-owner that needs approval gets a server check first. Every other version is unlocked
     * through the server with sendUnlockV2, and no Bluetooth command is sent here.
     */
    public void startUnlock(final LockController lock){
        if (lock.lockName.equals("1P-1.0")) {
            // Owners unlock directly; others may need approval from the server
            if (lock.isOwner) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        unlockState = 20;
                        stepTicks = 0;
                        unlockStep(lock);
                    }
                });
            } else if (lock.needsApproval){
                // The server check runs on a new thread, and only the state machine start is
                // posted back to the main looper.
                final NokeApiClient apiClient = new NokeApiClient(getApplicationContext());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Boolean.valueOf is true only for the text true in any letter case.
                            // Any other reply, including null, broadcasts NO_UNLOCK, and an
                            // exception is only printed.
                            if (Boolean.valueOf(apiClient.checkCanUnlock(lock.lockType.toString()))) {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        unlockState = 20;
                                        stepTicks = 0;
                                        unlockStep(lock);
                                    }
                                });
                            } else {
                                broadcastAction("NO_UNLOCK");
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        unlockState = 20;
                        stepTicks = 0;
                        unlockStep(lock);
                    }
                });
            }
        } else {
            final NokeApiClient apiClient = new NokeApiClient(getApplicationContext());
            apiClient.sendUnlockV2(lock.displayName, lock.getKeyHex());
        }
    }

    /**
     * Ends the scan loop: the next rescheduleScan stops the scan and schedules no further window.
     */
    public void resetScanFlag(){
        discovering = false;
    }

    /**
     * Follows the adapter's power state. Turning off clears scanning and broadcasts
     * BLUETOOTH_DISABLED. Turning on broadcasts BLUETOOTH_ENABLED and restarts scanning through
     * initAndScan. Transitional states are ignored.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // The literals are the values of BluetoothAdapter.ACTION_STATE_CHANGED and
            // BluetoothAdapter.EXTRA_STATE.
            if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                final int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE",
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // The flag must be cleared because startLeScan refuses to start while it
                        // is set.
                        scanning = false;
                        broadcastAction("BLUETOOTH_DISABLED");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        broadcastAction("BLUETOOTH_ENABLED");
                        initAndScan();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }

    };

    /**
     * Runs one tick of the unlock state machine and posts the next after 100 ms while action stays
     * true. State 20 resets counters; 21 sends command 8 and falls through to 22, which waits for
     * lock.secure. State 23 sends command 6, and 24 waits again. The loop ends in 24 on success,
     * in 26 after failed waits, and in 25 after more than 100 ticks (about 10 s).
     */
    public void unlockStep(final LockController lock){
        boolean action = true;

        stepTicks++;
        // The global timeout is checked before the switch, so on the tick stepTicks passes 100 the
        // loop ends in state 25 whatever state it was in.
        if (stepTicks > 100){
            unlockState = 25;
        }

        switch (unlockState)
        {
            case 20:
                stepTicks = 0;
                retries = 0;
                unlockState = 21;
                break;
            // No break: after sending the command, the same tick checks state 22 with stepTicks at
            // 0.
            case 21:
                lock.secure = false;
                lock.beginCommand((byte) 8);
                unlockState = 22;
                stepTicks = 0;
            // lock.secure is set by onCommandResult when a command succeeds. Nothing is resent
            // while waiting; retries only counts ticks past 8. Example: ticks 9, 10 and 11 raise
            // retries to 3, and tick 12 moves to 26, about 1.2 s after command 8.
            case 22:
                if (lock.secure){
                    unlockState = 23;
                    retries = 0;
                } else {
                    if (retries > 2){
                        unlockState = 26;
                    } else {
                        if (stepTicks > 8){
                            retries++;
                        }
                    }
                }
                break;
            case 23:
                lock.secure = false;
                lock.beginCommand((byte) 6);
                unlockState = 24;
                stepTicks = 0;
                break;
            // On success, secure is cleared and ticking stops with unlockState left at 24;
            // startUnlock resets it to 20 for the next unlock. Without a reply, ticks 15 to 17
            // raise retries to 3, and tick 18 moves to 26.
            case 24:
                if (lock.secure){
                    lock.secure = false;
                    action = false;
                } else {
                    if (retries > 2){
                        unlockState = 26;
                    } else {
                        if (stepTicks > 14){
                            retries++;
                        }
                    }
                }
                break;
            case 25:
                action = false;
                break;
            case 26:
                action = false;
                break;

            default:
                action = false;
                break;
        }

        // new Handler() uses the calling thread's looper. startUnlock always begins on the main
        // looper, so the ticks run there.
        if (action){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    unlockStep(lock);
                }
            }, 100);
        }
    }

    /**
     * Starts a scan unless one is running or the adapter is missing or off. The legacy branch gets
     * its callback from createLeScanCallback, which keeps the previous callback while scanAllowed
     * is false.
     */
    public void startLeScan() {
        if (!scanning && bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {

                if (Build.VERSION.SDK_INT < 300) {
                    createLeScanCallback();
                    bluetoothAdapter.startLeScan(leScanCallback);
                    scanning = true;
                } else {
                    createScanCallback();
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    leScanner.startScan(scanCallback);
                    scanning = true;
                }
            }
        }
    }

    /**
     * Writes the head of lock.packets to the write characteristic without removing it.
     * onCharacteristicChanged removes it when a 0x51 reply arrives and then calls this again for
     * the next packet. Legacy 1P-1.0 and 1F-1.0 controllers get the packet's legacyPayload, others
     * its payload. Requires lock.gatt and at least one queued packet.
     */
    public void sendNextPacket(LockController lock){
        BluetoothGattService rxService = null;

        rxService = lock.gatt.getService(ByteUtils.SERVICE_UUID);

        BluetoothGattCharacteristic rxChar = null;

        if (lock.gatt == null) {
            logError("mBluetoothGatt null " + lock.gatt);
        } else if (rxService == null) {
            logError("Rx service not found!");
            broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
        } else {
            rxChar = rxService.getCharacteristic(ByteUtils.WRITE_CHAR_UUID);
            if (rxChar == null) {
                logError("Rx characteristic not found!");
                broadcastAction("nokeSDKService.INVALID_NOKE_DEVICE");
            } else {
                if (lock.lockName.equals("1P-1.0") || lock.lockName.equals("1F-1.0")) {
                    rxChar.setValue(lock.packets.get(0).legacyPayload);
                    lock.gatt.writeCharacteristic(rxChar);
                } else {
                    rxChar.setValue(lock.packets.get(0).payload);
                    lock.gatt.writeCharacteristic(rxChar);
                }
            }
        }
    }

    /**
     * Clears scanning first, so a later startLeScan can run even when the adapter is off and
     * nothing is stopped.
     */
    public void stopScan() {
        scanning = false;
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < 300) {
                    if(leScanCallback != null) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                } else {
                    leScanner.stopScan(scanCallback);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // FOB CODE HANDLING
    ////////////////////////////////////////////////////////////////////////////////
    public void startAddFobCodes(LockController lock)
    {
        codeIndex = 0;
        addNextFobCode(lock);
    }

    /**
     * Power-cycles the adapter and resumes scanning, blocking the calling thread for about 10 s
     * through two 5 s sleeps. stopScan runs first, so the scanning flag is clear when startLeScan
     * runs at the end.
     */
    public void restartBluetooth(){

        stopScan();
        bluetoothAdapter.disable();

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        bluetoothAdapter.enable();

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        startLeScan();
    }

    /**
     * codeIndex walks AppController.fobCodes. Each entry's "Code" value goes to setFobCode
     * and its "Mac" value to setLockMac, both as hex. Command 40 is sent, and its result in
     * onCommandResult advances to the next entry.
     */
    public void addNextFobCode(LockController lock)
    {
        if (codeIndex < AppController.fobCodes.size()) {
            String mac = AppController.fobCodes.get(codeIndex).get("Mac");
            lock.setFobCode(ByteUtils.hexToBytes(AppController.fobCodes.get(codeIndex).get("Code")));
            lock.setLockMac(ByteUtils.hexToBytes(mac));

            lock.beginCommand((byte) 40);
        } else {
            // Reached with no entries left, including an empty list on the first call: the fob is
            // disconnected, dropped from AppController.locks and CODESADDED is broadcast.
            disconnectGatt(lock);
            AppController.locks.remove(lock.displayName);
            Intent result = new Intent("CODESADDED");
            broadcast(result);
        }
    }

    /**
     * Only the notify characteristic's value is attached as EXTRA_DATA; other characteristics are
     * announced with the action alone.
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (ByteUtils.NOTIFY_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra("nokeSDKService.EXTRA_DATA", characteristic.getValue());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastWithMac(final String action, final String mac) {
        final Intent intent = new Intent(action);

        intent.putExtra("nokeSDKService.MAC_ADDRESS", mac);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Used for FOUND_NEW_LOCK and FOUND_NEW_FOB, where the device is not a known controller and
     * receivers need its address, parsed version and name.
     */
    private void broadcastLockInfo(final String action, final String mac, final String version, final String name) {
        final Intent intent = new Intent(action);

        intent.putExtra("nokeSDKService.MAC_ADDRESS", mac);
        intent.putExtra("nokeSDKService.NOKE_VERSION", version);
        intent.putExtra("nokeSDKService.DEVICE_NAME", name);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastDataWithMac(final String action, final byte[] data, final String mac) {
        final Intent intent = new Intent(action);

        intent.putExtra("nokeSDKService.EXTRA_DATA", data);
        intent.putExtra("nokeSDKService.MAC_ADDRESS", mac);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Converts each byte to two uppercase hex digits. The & 0xFF keeps negative bytes from
     * sign-extending. Example: {0x0A, (byte) 0xFF} gives v = 10 and then 255, producing 0A and FF,
     * so the result is 0AFF. An empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j*2] = HEX_CHARS[v >>> 4];
            hexChars[j*2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void logError(String message) {
        Log.e(TAG, message);
    }

    /**
     * Returns scan record bytes 7, 8 and 9 as the version block, or an empty array for a null or
     * shorter record. parseVersion then reads its bytes 1 and 2, which are record bytes 8 and 9;
     * the empty array falls back to name-based versions.
     */
    private static byte[] versionBytesFrom(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length < 10) {
            return new byte[0];
        }
        return new byte[]{scanRecord[7], scanRecord[8], scanRecord[9]};
    }

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Asks for this process's importance. Only IMPORTANCE_FOREGROUND counts, so a visible but not
     * foreground app gets the 2 s background interval.
     */
    private boolean isAppForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /**
     * Derives a version label from an API 21 scan record. A null name gives an empty string, and a
     * name without NOKE or FOB gives NOT A NOKE DEVICE. Otherwise, first manufacturer data longer
     * than 2 bytes gives name characters 4 and 5 plus its bytes 1 and 2 as signed decimals.
     * Example: characters AB with bytes x, 1, 2 yield AB-1.2. The name needs at least six
     * characters.
     */
    @TargetApi(21) public String parseLockVersion(ScanRecord record){
        String deviceName = record.getDeviceName();
        String lockVersion = "";

        if (deviceName != null) {
            if (!deviceName.contains("NOKE") && !deviceName.contains("FOB")){
                lockVersion = "NOT A NOKE DEVICE";
            } else {
                SparseArray data = record.getManufacturerSpecificData();
                byte[] versionBytes = (data != null && data.size() > 0) ? (byte[])data.valueAt(0) : null;

                if (versionBytes != null && versionBytes.length > 2){
                    byte major = versionBytes[1];
                    byte minor = versionBytes[2];
                    lockVersion = deviceName.substring(4, 6) + "-" + major + "." + minor;
                } else {
                    // Fallback on the first advertised service UUID. serviceUuid gives 1F-1.0 for
                    // FOB names and 1P-1.0 otherwise; altServiceUuid does the same except that
                    // names with 2P give P2.0. A record with no service UUIDs matches neither and
                    // returns the empty string.
                    ParcelUuid serviceUUID = null;
                    if (record.getServiceUuids() != null && !record.getServiceUuids().isEmpty()) {
                        serviceUUID = record.getServiceUuids().get(0);
                    }
                    if (serviceUuid.equals(serviceUUID)) {
                        if (deviceName.contains("FOB")) {
                            lockVersion = "1F-1.0";
                        } else {
                            lockVersion = "1P-1.0";
                        }
                    } else if (altServiceUuid.equals(serviceUUID)) {
                        if (deviceName.contains("2P")) {
                            lockVersion = "P2.0";
                        } else {
                            if (deviceName.contains("FOB")) {
                                lockVersion = "1F-1.0";
                            } else {
                                lockVersion = "1P-1.0";
                            }
                        }
                    }
                }
            }
        }
        return lockVersion;
    }

    /**
     * Gives the same labels as parseLockVersion, but from raw version bytes, normally from
     * versionBytesFrom. More than 2 bytes give name characters 4 and 5 plus bytes 1 and 2. Fewer
     * fall back on the name alone: 2P gives P2.0, FOB gives 1F-1.0, and anything else gives
     * 1P-1.0. The name needs at least six characters for the substring.
     */
    public String parseVersion(byte[] scanRecord, String deviceName){
        String lockVersion = "";

        if (deviceName != null) {
            if (deviceName.contains("NOKE") || deviceName.contains("FOB")) {

                if (scanRecord != null && scanRecord.length > 2){
                    byte major = scanRecord[1];
                    byte minor = scanRecord[2];
                    lockVersion = deviceName.substring(4, 6) + "-" + major + "." + minor;
                } else {
                   if (deviceName.contains("2P")) {
                        lockVersion = "P2.0";
                    } else if (deviceName.contains("FOB")) {
                        lockVersion = "1F-1.0";
                    } else {
                        lockVersion = "1P-1.0";
                    }
                }
            } else {
                lockVersion = "NOT A NOKE DEVICE";
            }
        }
        return lockVersion;
    }

    /**
     * Common step after a scan hit for a controller already in AppController.locks. It records the
     * device if missing and resets retryCount, and starts a connection only while connectState is
     * 0. Setting connectState to 1 before posting keeps further hits in the same scan from queuing
     * a second connect.
     */
    public void onDeviceFound(final BluetoothDevice device, int rssi) {
        final LockController lock = AppController.locks.get(device.getAddress());
        lock.service = this;
        lock.retryCount = 0;
        Log.w(TAG, "Found Noke Device: " + lock.address + " Connecting State: " + lock.connectState + " Gatt: " + lock.gatt + "RSSI: " + rssi);
        if (lock.device == null){
            lock.device = device;
        }
        if (lock.connectState == 0){
            lock.connectState = 1;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (lock.gatt == null) {
                        lock.listener = NewNokeBluetoothService.this;
                        connectDevice(lock);
                    } else {
                        // A leftover gatt is disconnected and closed before reconnecting, so only
                        // one connection object exists per controller.
                        Log.e(TAG, "GATT OBJECT NOT NULL. TRY AGAIN.");
                        lock.gatt.disconnect();
                        lock.gatt.close();
                        lock.gatt = null;
                        connectDevice(lock);
                    }
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Registers the adapter state receiver and enables scan results. Scanning itself waits for
     * initAndScan.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        devices = new HashMap<>();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
        scanAllowed = true;
        discoveryEnabled = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
        resetScanFlag();
    }

    /**
     * Uppercase digits indexed by nibble value in bytesToHex.
     */
    protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    /**
     * Unlock state machine position. 20 is the start state, and startUnlock sets it before the
     * first tick.
     */
    private int unlockState = 20;

    /**
     * Builds the API 21 scan callback, which drops results while scanAllowed is false. NOKE_FW
     * devices go to onDeviceFound with a new non-owner controller. Known controllers get their
     * version from the scan record and, while connectState is 0, FOUND_NOKE, a 100 ms vibration
     * and a posted onDeviceFound.
     */
    @TargetApi(21) public void createScanCallback() {
        scanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                // validate scan result
                if (scanAllowed && result.getDevice() != null) {
                    final BluetoothDevice device = result.getDevice();
                    final int rssi = result.getRssi();
                    final ScanRecord scanRecord = result.getScanRecord();

                    if (result.getDevice().getName() != null) {
                        if (result.getDevice().getName().contains("NOKE_FW")) {
                            final LockController lock = new LockController(result.getDevice().getName(), result.getDevice().getAddress());
                            lock.device = result.getDevice();
                            lock.isOwner = false;
                            onDeviceFound(lock.device, 0);
                        } else {
                            // proceed with scan result here
                            if (AppController.locks != null) {
                                if (AppController.locks.get(result.getDevice().getAddress()) != null) {
                                    final LockController lock = AppController.locks.get(result.getDevice().getAddress());
                                    // The version is refreshed on every hit, even while connected,
                                    // so later checks on lockName use the latest advertisement.
                                    lock.lockName = parseLockVersion(scanRecord);
                                    if (lock.connectState == 0) {
                                        lock.device = result.getDevice();
                                        broadcastWithMac("nokeSDKService.FOUND_NOKE", lock.displayName);

                                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                        v.vibrate(100);

                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (device != null) {
                                                    onDeviceFound(device, rssi);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }

        };
    }

    /**
     * Builds the legacy scan callback, but only while scanAllowed is true; otherwise the previous
     * callback stays in use. Results are handled in order: firmware-mode names, the target
     * address, known controllers, then new NOKE or FOB devices when discoveryEnabled is on.
     * Results without a name are ignored.
     */
    public void createLeScanCallback()
    {
        if (scanAllowed) {
            leScanCallback =
                    new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                            // validate scan result
                            if (device.getName() != null) {
                                // Firmware-mode devices are registered as non-owner 1P-1.0
                                // controllers under their display name and connected at once.
                                if (device.getName().contains("NOKE_FW") || device.getName().contains("NFOB_FW") || device.getName().contains("N3P_FW")) {
                                    final LockController lock = new LockController(device.getName(), device.getAddress());
                                    lock.device = device;
                                    lock.isOwner = false;
                                    lock.lockName = "1P-1.0";
                                    AppController.locks.put(lock.displayName, lock);
                                    onDeviceFound(lock.device, 0);
                                } else {
                                    if (AppController.locks != null) {
                                        // The target device goes to onDeviceFound on every hit,
                                        // without FOUND_NOKE or vibration; onDeviceFound still
                                        // connects only while connectState is 0. An unknown target
                                        // gets a new non-owner controller.
                                        if (targetAddress != null && targetAddress.equals(device.getAddress())){
                                            final LockController lock;

                                            if (AppController.locks.get(device.getAddress()) != null){
                                                lock = AppController.locks.get(device.getAddress());
                                                lock.device = device;
                                            } else {
                                                lock = new LockController(device.getName(), device.getAddress());
                                                lock.device = device;
                                                lock.isOwner = false;
                                                AppController.locks.put(lock.displayName, lock);
                                            }

                                            // tcode takes two name characters: positions 3 and 4
                                            // for names with FOB but not NFOB, otherwise 4 and 5.
                                            // Codes 06 and 04 get addressType 0 and a fixed
                                            // name-based version; other codes get addressType 1
                                            // and a version from the scan record. The substring
                                            // needs at least five or six characters.
                                            String tcode;
                                            if (device.getName().contains("FOB") && !device.getName().contains("NFOB")) {
                                                tcode = device.getName().substring(3, 5);
                                            } else {
                                                tcode = device.getName().substring(4, 6);
                                            }

                                            if (tcode.equals("06") || tcode.equals("04")) {
                                                lock.addressType = 0;
                                                if (device.getName().contains("FOB")) {
                                                    lock.lockName = "1F-1.0";
                                                } else {
                                                    lock.lockName = "1P-1.0";
                                                }
                                            } else {
                                                lock.addressType = 1;
                                                byte[] versionBytes = versionBytesFrom(scanRecord);
                                                lock.lockName = parseVersion(versionBytes, device.getName());
                                            }

                                            // proceed with scan result here
                                            Handler mainHandler = new Handler(Looper.getMainLooper());
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onDeviceFound(device, rssi);
                                                }
                                            });
                                        } else {
                                            // proceed with scan result here
                                            if (AppController.locks.get(device.getAddress()) != null) {
                                                // Known controllers get the same tcode version
                                                // logic. They get FOUND_NOKE, a 100 ms vibration and
                                                // onDeviceFound only while connectState is 0.
                                                final LockController lock = AppController.locks.get(device.getAddress());

                                                String tcode;
                                                if (device.getName().contains("FOB") && !device.getName().contains("NFOB")) {
                                                    tcode = device.getName().substring(3, 5);
                                                } else {
                                                    tcode = device.getName().substring(4, 6);
                                                }

                                                if (tcode.equals("06") || tcode.equals("04")) {
                                                    lock.addressType = 0;
                                                    if (device.getName().contains("FOB")) {
                                                        lock.lockName = "1F-1.0";
                                                    } else {
                                                        lock.lockName = "1P-1.0";
                                                    }
                                                } else {
                                                    lock.addressType = 1;
                                                    byte[] versionBytes = versionBytesFrom(scanRecord);
                                                    lock.lockName = parseVersion(versionBytes, device.getName());
                                                }

                                                if (lock.connectState == 0) {
                                                    lock.device = device;
                                                    broadcastWithMac("nokeSDKService.FOUND_NOKE", lock.displayName);

                                                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                                    v.vibrate(100);

                                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                                    mainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onDeviceFound(device, rssi);
                                                        }
                                                    });
                                                }
                                            } else if ((device.getName().contains("NOKE") || device.getName().contains("FOB")) && discoveryEnabled) {
                                                // Unknown devices are reported, not connected: FOB
                                                // or NOKE2F names as FOUND_NEW_FOB, and other NOKE
                                                // names as FOUND_NEW_LOCK.
                                                String tcode;
                                                if (device.getName().contains("FOB") && !device.getName().contains("NFOB")) {
                                                    tcode = device.getName().substring(3, 5);
                                                } else {
                                                    tcode = device.getName().substring(4, 6);
                                                }

                                                String lockVersion;

                                                if (tcode.equals("06") || tcode.equals("04")) {
                                                    if (device.getName().contains("FOB")) {
                                                        lockVersion = "1F-1.0";
                                                    } else {
                                                        lockVersion = "1P-1.0";
                                                    }
                                                } else {
                                                    byte[] versionBytes = versionBytesFrom(scanRecord);
                                                    lockVersion = parseVersion(versionBytes, device.getName());
                                                }

                                                if (device.getName().contains("FOB") || device.getName().contains("NOKE2F")) {
                                                    broadcastLockInfo("nokeSDKService.FOUND_NEW_FOB", device.getAddress(), lockVersion, device.getName());
                                                } else if (device.getName().contains("NOKE")) {
                                                    broadcastLockInfo("nokeSDKService.FOUND_NEW_LOCK", device.getAddress(), lockVersion, device.getName());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    };
        }
        else {
            Log.w(TAG, "BLUETOOTH CALLBACK HAS ALREADY BEEN INITIALIZED");
        }
    }

    /**
     * Re-enables scan results. It is posted 2000 ms after a 0x64 reply turns them off. The legacy
     * callback is rebuilt only on the next startLeScan.
     */
    public void enableScanCallbacks(){
        scanAllowed = true;
    }

    /**
     * Asks the system to enable Bluetooth. The adapter's STATE_ON broadcast then restarts scanning
     * through stateReceiver.
     */
    public void enableAdapter(){
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Resets all setup counters and clears pendingEntries before the first tick. setupIndex
     * restarts the walk through oldLockKeys.
     */
    public void startSetup(LockController newDevice, LockDetails lockInfo){
        currentDevice = newDevice;
        // Routing results here makes onCommandResult set secure, which each wait state of
        // runSetupStep polls.
        currentDevice.listener = this;
        setupIndex = 0;
        currentDevice.unlocked = false;
        setupState = 0;
        currentLockInfo = lockInfo;
        stepTicks = 0;
        AppController.pendingEntries.clear();
        // The first tick runs synchronously. State 0 only resets counters, and command 12 goes out
        // 500 ms later in state 1.
        runSetupStep();
    }

    /**
     * Loads the next old lock key used as the password in state 1. Once oldLockKeys is exhausted,
     * setup ends in state 8 with SETUPERROR instead.
     */
    public void nextSetupStep(){
        // Example: with two old keys, the first two calls load entries 0 and 1, and the third sets
        // state 8.
        if(setupIndex < AppController.oldLockKeys.size()) {
            AppController.oldLockKey = AppController.oldLockKeys.get(setupIndex);
            setupIndex++;
        } else {
            setupState = 8;
        }
    }

    /**
     * Setup state machine position; runSetupStep walks it.
     */
    private int setupState = 0;
    /**
     * Ticks since the current command was sent. It is shared by runSetupStep and unlockStep, and
     * each resets it to 0 when it starts.
     */
    private int stepTicks = 0;

    /**
     * Runs one tick of lock setup and posts the next after 500 ms while action is true. Each
     * command state clears secure, sends one step and resets stepTicks; the next state waits for
     * secure, broadcasts SETUPPROGRESS and moves on. Order: command 12 with an old key (1–2),
     * sendReset (3–4), setLockBits (5–6), sequence 1 with command 32 (9–10), command 45 (11–12),
     * command 6 (13–14). State 14 broadcasts SETUPCOMPLETE; states 7 and 8 broadcast SETUPERROR.
     */
    public void runSetupStep()
    {
        boolean action = true;

        stepTicks++;
        // More than 100 ticks, about 50 s, in any state moves to state 7 before the switch runs,
        // so this timeout covers every state.
        if (stepTicks > 100){
            setupState = 7;
        }

        switch (setupState)
        {
            case 0:
                stepTicks = 0;
                retries = 0;
                setupState = 1;
                break;
            // AppController.oldLockKey must already hold hex text here, because it becomes the
            // password for command 12. nextSetupStep loads the next entry into it.
            case 1:
                currentDevice.secure = false;
                currentDevice.password = ByteUtils.hexToBytes(AppController.oldLockKey);
                currentDevice.beginCommand((byte) 12);
                // No break follows, so the same tick falls into state 2 with stepTicks at 0.
                setupState = 2;
                stepTicks = 0;
            case 2:
                // If the device reports unlocked, the next old lock key is loaded and the cycle
                // restarts at state 0. The secure check below still runs on this same tick.
                if (currentDevice.unlocked){
                    setupState = 0;
                    // nextSetupStep may set state 8 when no keys remain, but secure being set on
                    // this tick still moves to state 3.
                    nextSetupStep();
                    currentDevice.unlocked = false;
                    stepTicks = 0;
                }

                if (currentDevice.secure){
                    Intent i = new Intent("SETUPPROGRESS");
                    i.putExtra("lockid", currentLockInfo.id);
                    broadcast(i);
                    setupState = 3;
                    retries = 0;
                } else {
                    // Example: with no reply, ticks 9, 10 and 11 raise retries to 3, and tick 12,
                    // about 6 s after the command, fails to state 8.
                    if (retries > 2){
                        setupState = 8;
                    } else {
                        if (stepTicks > 8){
                            retries++;
                        }
                    }
                }
                break;

            case 3:
                currentDevice.secure = false;
                // Success here is seen only through secure, which onCommandResult sets.
                currentDevice.sendReset();
                setupState = 4;
                stepTicks = 0;
                break;

            case 4:
                if (currentDevice.secure){
                    Intent i = new Intent("SETUPPROGRESS");
                    i.putExtra("lockid", currentLockInfo.id);
                    broadcast(i);
                    setupState = 5;
                    retries = 0;
                } else {
                    // States 4, 6 and 10 allow 7 ticks: ticks 8 to 10 raise retries to 3, and tick
                    // 11, about 5.5 s in, fails to state 8.
                    if (retries > 2){
                        setupState = 8;
                    } else {
                        if (stepTicks > 7){
                            retries++;
                        }
                    }
                }
                break;
            case 5:
                currentDevice.secure = false;
                currentDevice.setLockBits(currentLockInfo.quickClickCode);
                setupState = 6;
                stepTicks = 0;
                break;
            case 6:
                if (currentDevice.secure){
                    Intent i = new Intent("SETUPPROGRESS");
                    i.putExtra("lockid", currentLockInfo.id);
                    broadcast(i);
                    setupState = 9;
                    retries = 0;
                } else {
                    if (retries > 2){
                        setupState = 8;
                    } else {
                        if (stepTicks > 7){
                            retries++;
                        }
                    }
                }
                break;
            case 7: {
                // States 7 and 8 stop ticking and pass the whole LockDetails as the lock extra,
                // not just its id.
                action = false;
                Intent i = new Intent("SETUPERROR");
                i.putExtra("lock", currentLockInfo);
                broadcast(i);
                break;
            }
            case 8: {
                action = false;
                Intent j = new Intent("SETUPERROR");
                j.putExtra("lock", currentLockInfo);
                broadcast(j);
                break;
            }
            case 9:
                currentDevice.secure = false;
                currentDevice.setSequence(1);
                currentDevice.beginCommand((byte) 32);
                setupState = 10;
                stepTicks = 0;
                break;
            case 10:
                if (currentDevice.secure){
                    Intent i = new Intent("SETUPPROGRESS");
                    i.putExtra("lockid", currentLockInfo.id);
                    broadcast(i);
                    setupState = 11;
                    retries = 0;
                } else {
                    if (retries > 2){
                        setupState = 8;
                    } else {
                        if (stepTicks > 7){
                            retries++;
                        }
                    }
                }
                break;
            case 11:
                currentDevice.secure = false;
                currentDevice.beginCommand((byte) 45);
                setupState = 12;
                stepTicks = 0;
                break;
            case 12:
                if (currentDevice.secure){
                    Intent i = new Intent("SETUPPROGRESS");
                    i.putExtra("lockid", currentLockInfo.id);
                    broadcast(i);
                    setupState = 13;
                    retries = 0;
                } else {
                    // Commands 45 and 6 get the longest wait: without a reply they end through the
                    // global limit, in state 7 about 50 s after the command.
                    if (retries > 2){
                        setupState = 8;
                    } else {
                        if (stepTicks > 100){
                            retries++;
                        }
                    }
                }
                break;
            case 13:
                currentDevice.secure = false;
                currentDevice.beginCommand((byte) 6);
                setupState = 14;
                stepTicks = 0;
                break;
            case 14:
                if (currentDevice.secure){
                    currentDevice.secure = false;
                    // ready lets onDescriptorWrite start an unlock on later connections when
                    // useFob is also set.
                    currentDevice.ready = true;
                    Intent i = new Intent("SETUPCOMPLETE");
                    i.putExtra("lockid", currentLockInfo.id);
                    broadcast(i);
                    action = false;
                } else {
                    if (retries > 2){
                        setupState = 8;
                    } else {
                        if (stepTicks > 100){
                            retries++;
                        }
                    }
                }
                break;
            default:
                action = false;
                break;
        }
        // new Handler() binds to the calling thread's looper, so ticks continue on the thread that
        // called startSetup, which must have a looper.
        if (action) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runSetupStep();
                }
            }, 500);
        }
    }

    /**
     * Failed waits in the current step, shared by runSetupStep and unlockStep. More than 2 fails
     * the step.
     */
    int retries = 0;

    @Override
    public void onCommandResult(LockController lock, Boolean result, String command)
    {
        // Receives the results of commands run by the lock controller
        if (result) {
            lock.secure = true;
            switch (command){
                case "SETFOBCODE":
                    // Advances the fob code chain started by startAddFobCodes until
                    // AppController.fobCodes is exhausted.
                    codeIndex++;
                    if (codeIndex < AppController.fobCodes.size()) {
                        addNextFobCode(lock);
                    } else {
                        disconnectGatt(lock);
                        AppController.locks.remove(lock.displayName);
                        Intent i = new Intent("CODESADDED");
                        broadcast(i);
                    }
                    break;
                case "GETBATTERY":
                    // The battery bytes are read as one big-endian hex number: {0x0E, 0x10}
                    // becomes 0E10 and then 3600. Integer.parseInt throws a NumberFormatException
                    // for values above 7FFFFFFF.
                    String batteryStateString = ByteUtils.bytesToHex(lock.packet.battery);
                    lock.state = Integer.parseInt(batteryStateString, 16);
                    break;
                case "UNLOCK":
                    Intent i = new Intent("UNLOCKED");
                    i.putExtra("LOCKID", lock.lockType);
                    i.putExtra("ownered", lock.isOwner);
                    // Carries the state from the last GETBATTERY result, or whatever lock.state
                    // held before one arrived.
                    i.putExtra("batterylevel", lock.state);
                    broadcast(i);
                    if (lock.message.equals("onetime")) {
                        Intent m = new Intent("ONETIME");
                        m.putExtra("LOCKID", lock.lockType);
                        broadcast(m);
                    }
                    break;
                case "REKEYCONTINUE":
                    // From here on the controller's password field holds newLockKey.
                    lock.password = lock.newLockKey;
                    break;
                case "RESETLOCK":
                    // For 1F-1.0 fobs the address field names the job again: NEW_FOB closes
                    // without a broadcast, while RESET_FOB and REMOVE_FOB also broadcast FOBRESET
                    // or FOBREMOVE. Other fob versions are just removed and disconnected. Non-fob
                    // controllers keep their connection.
                    lock.password = lock.newPassword;
                    if (lock.deviceType.equals("fob")) {
                        if (lock.lockName.equalsIgnoreCase("1F-1.0")) {
                            switch (lock.address) {
                                case "NEW_FOB":
                                    AppController.locks.remove(lock.displayName);
                                    disconnectGatt(lock);
                                    break;
                                case "RESET_FOB":
                                    disconnectGatt(lock);
                                    AppController.locks.remove(lock.displayName);
                                    Intent l = new Intent("FOBRESET");
                                    broadcast(l);
                                    break;
                                case "REMOVE_FOB":
                                    disconnectGatt(lock);
                                    AppController.locks.remove(lock.displayName);
                                    Intent k = new Intent("FOBREMOVE");
                                    broadcast(k);
                                    break;
                            }
                        } else {
                            AppController.locks.remove(lock.displayName);
                            disconnectGatt(lock);
                        }
                    }
                    break;
                case "REMOVELOCKFROMFOB":
                    disconnectGatt(lock);
                    AppController.locks.remove(lock.displayName);
                    Intent o = new Intent("CODEREMOVED");
                    broadcast(o);
            }
        }
    }
}

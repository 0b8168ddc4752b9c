/*
 * Walks the user through sending new firmware to a fob or lock over Bluetooth, as a numbered step
 * machine held in state that updateUi redraws for steps 0 to 5. Pressing Next sets the Bluetooth
 * service's target address, and the service's local broadcasts then drive the steps. A connection
 * during an update sends command 14, an UPDATE_FIRMWARE broadcast starts a DFU transfer from
 * bundled raw resources, and DFU completion rebuilds the device's LockController. App data with
 * byte 96 then ends the flow. The status receiver and DFU listener are registered in bindServices,
 * removed in onPause and registered again in onResume.
 */
package com.belsato.noke.ui.activity;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.lock.LockRecord;
import com.belsato.noke.services.DfuService;
import com.belsato.noke.services.NewNokeBluetoothService;

public class FirmwareUpdatingActivity extends AppCompatActivity {

    /**
     * Current step, 0 to 5. updateUi switches on it, and the Next button acts only at 0 (start)
     * and 5 (finish).
     */
    int state;

    Button nextButton;
    TextView statusText;
    ProgressBar progressBar;

    /**
     * Only one of lockData and fobData is filled in onCreate, chosen by deviceType; the other
     * stays null, so each use sits behind the same FOB test.
     */
    LockDetails lockData;
    LockRecord fobData;

    /**
     * Compared case-insensitively with "FOB", and any other value is handled as a lock. It must be
     * non-null, since updateUi and the click handler dereference it.
     */
    private String deviceType;
    /**
     * Set once the service connection reports in. It picks the bindService flags in bindServices
     * and gates the unbind in onDestroy.
     */
    private boolean serviceBound;
    /**
     * Tracks the LocalBroadcastManager registration so that onPause and onResume neither
     * unregister twice nor register twice.
     */
    private boolean receiverRegistered;
    private Handler handler;
    /**
     * True from steps 0 and 1 until step 4. While it is true, a NOKE_CONNECTED broadcast advances
     * the update; afterwards that broadcast goes to the sync or unlock request instead.
     */
    private boolean isUpdating;

    /**
     * Null until onServiceConnected runs, and again after onServiceDisconnected. The Next handler,
     * startFirmwareUpdate and step 4 call it without a null check.
     */
    private NewNokeBluetoothService bluetoothService = null;

    private NokeApiClient apiClient;

    /**
     * Picks the image and init file by the controller's address tag (NOKE_FW, N3P_FW or NFOB_FW);
     * any other address starts nothing. Each branch stops scanning, writes a packet count as a
     * string to the default preferences (2, 12 and 2 respectively), then starts DfuService. The
     * DFU target is the address of the device behind the controller's GATT connection, not the
     * tag.
     */
    private void startFirmwareUpdate(LockController lockController) {
        Log.w("FIRMWARE", "UPDATE FIRMWARE!!!");

        if (lockController.address.equals("NOKE_FW")) {
            bluetoothService.stopScan();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            settings.edit().putString("settings_number_of_packets", String.valueOf(2)).apply();

            final DfuServiceInitiator dfuStarter = new DfuServiceInitiator(lockController.gatt.getDevice().getAddress())
                    .setDeviceName(lockController.gatt.getDevice().getName())
                    .setKeepBond(true)
                    .setDisableNotification(true)
                    .setBinOrHex(4, R.raw.padlocksdk26bin)
                    .setInitFile(R.raw.padlocksdk26dat);

            dfuStarter.start(this, DfuService.class);
        } else if (lockController.address.equals("N3P_FW")) {
            bluetoothService.stopScan();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            settings.edit().putString("settings_number_of_packets", String.valueOf(12)).apply();

            final DfuServiceInitiator dfuStarter = new DfuServiceInitiator(lockController.gatt.getDevice().getAddress())
                    .setDeviceName(lockController.gatt.getDevice().getName())
                    .setKeepBond(true)
                    .setDisableNotification(true)
                    .setBinOrHex(4, R.raw.padlock3p210bin)
                    .setInitFile(R.raw.padlock3p210dat);

            dfuStarter.start(this, DfuService.class);
        } else if (lockController.address.equals("NFOB_FW")) {
            bluetoothService.stopScan();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            settings.edit().putString("settings_number_of_packets", String.valueOf(2)).apply();

            final DfuServiceInitiator dfuStarter = new DfuServiceInitiator(lockController.gatt.getDevice().getAddress())
                    .setDeviceName(lockController.gatt.getDevice().getName())
                    .setKeepBond(true)
                    .setDisableNotification(true)
                    .setBinOrHex(4, R.raw.fob29bin)
                    .setInitFile(R.raw.fob29dat);
            dfuStarter.start(this, DfuService.class);
            Log.w("FIRMWARE", "STARTING FIRMWARE FOB UPDATE: "+lockController.gatt.getDevice().getAddress());
        }
    }


    //Bind to the bluetooth service
    private void bindServices() {

        // With no connection yet, the service is started explicitly and bound with
        // BIND_AUTO_CREATE. Once bound, a rebind passes flag 0, which does not create the service.
        // Binding goes through the application context, so onDestroy must unbind through that
        // context too.
        Intent nokeBLEServiceIntent = new Intent(this, NewNokeBluetoothService.class);
        if (!serviceBound) {
            startService(nokeBLEServiceIntent);
            getApplicationContext().bindService(nokeBLEServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            getApplicationContext().bindService(nokeBLEServiceIntent, serviceConnection, 0);
        }
        //register to receive status updates on app task completions and app functionality events
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, createIntentFilter());
        // Marked here so that the first onResume after onCreate skips its own registration.
        receiverRegistered = true;

        // Paired with the receiver: onPause removes both, and onResume adds both back.
        DfuServiceListenerHelper.registerProgressListener(this, dfuListener);
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // Assumes a non-null action. Each action below is matched by its full string.
            String action = intent.getAction();

            //handle state changes reported from service
            if (action.equals("nokeSDKService.NOKE_CONNECTED")) {

                String address = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");

                // During an update, the connection continues the flow. Otherwise it is the
                // reconnection after step 4, and it is handed to the API client with the
                // controller's key hex: syncFob for a fob, sendUnlockV2 for a lock.
                if (isUpdating) {
                    LockController lockController = AppController.locks.get(address);
                    if (lockController != null) {
                        //Once connected, advance to step 2 and send command 14 to the device
                        state = 2;
                        updateUi();
                        lockController.beginCommand((byte) 14);
                    }
                } else {
                    LockController lockController = AppController.locks.get(address);
                    if (lockController == null) {
                        // An address that is not in AppController.locks is ignored here too.
                    } else if (deviceType.equalsIgnoreCase("FOB")) {
                        apiClient.syncFob(address, lockController.getKeyHex());
                    } else {
                        apiClient.sendUnlockV2(address, lockController.getKeyHex());
                    }
                }
            }



            // Not part of an else chain with the NOKE_CONNECTED test above, so this test runs for
            // every broadcast.
            if (action.equals("nokeSDKService.UPDATE_FIRMWARE")) {
                Log.w("FIRMWARE", "CONNECTED TO UPDATE FIRMWARE");
                String address = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");
                LockController lockController = AppController.locks.get(address);
                // Step 3 is drawn before the transfer starts, which cancels the step 2 timeout.
                // The controller's address must hold one of the firmware tags, or
                // startFirmwareUpdate starts nothing.
                state = 3;
                updateUi();
                startFirmwareUpdate(lockController);
            } else if (intent.getAction().equalsIgnoreCase("nokeSDKService.INVALID_NOKE_DEVICE")) {
                // Only the text changes; the step stays where it was.
                statusText.setText("An error occured. \nPlease toggle bluetooth off and on. Then squeeze fob to try again.");
            } else if (intent.getAction().equalsIgnoreCase("nokeSDKService.RECEIVED_APP_DATA")) {

                String address = intent.getStringExtra("nokeSDKService.MAC_ADDRESS");

                LockController lockController = AppController.locks.get(address);
                byte[] receivedData = intent.getByteArrayExtra("nokeSDKService.EXTRA_DATA");

                // An empty, non-null packet queue triggers an upload of pending submissions on
                // every app data broadcast for this device.
                if (lockController != null && lockController.packets != null && lockController.packets.size() == 0){
                    apiClient.uploadPendingSubmissions();
                }

                // receivedData must hold at least two bytes. Only the value 96 at index 1 is
                // handled, and it reaches step 5 only once the controller's packet queue is empty;
                // other values do nothing here.
                switch (receivedData[1]) {
                    case 96:
                        if (lockController != null && lockController.packets.size() <= 0) {
                            state = 5;
                            updateUi();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Lists the four service actions the receiver handles, plus the connectivity action. A new
     * filter is built for each registration.
     */
    private static IntentFilter createIntentFilter() {

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("nokeSDKService.NOKE_CONNECTED");
        filter.addAction("nokeSDKService.UPDATE_FIRMWARE");
        filter.addAction("nokeSDKService.RECEIVED_APP_DATA");
        filter.addAction("nokeSDKService.INVALID_NOKE_DEVICE");

        return filter;
    }

    //binder to link bluetooth service to activity
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for an in-process service that returns its LocalBinder.
            NewNokeBluetoothService.LocalBinder binder = (NewNokeBluetoothService.LocalBinder) service;
            bluetoothService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // serviceBound stays true here, so onDestroy still unbinds and a later bindServices
            // uses flag 0.
            bluetoothService = null;
        }
    };

    /**
     * Only four callbacks act. onProgressChanged copies percent to the bar, onDfuCompleted advances
     * to step 4, and onDfuAborted and onError show the error dialog. The rest are deliberately empty.
     */
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {

        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            progressBar.setProgress(percent);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Step 4 rewrites the device's controller and clears the service target, then waits
            // for the device to reconnect.
            state = 4;
            updateUi();
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {

        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {

        }
        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {

        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            showUpdateError();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String errorMessage) {
            showUpdateError();
        }
    };

    /**
     * Redraws the screen for the current step and runs that step's side effects, so calling it
     * twice for one step repeats them. For example, step 2 arms its timeout again and step 4
     * replaces the fob controller again. A value outside 0 to 5 changes nothing.
     */
    protected void updateUi() {
        switch (state) {
            case 0:
                if (deviceType.equalsIgnoreCase("FOB")) {
                    statusText.setText("Updating fob firmware can take up to five minutes. \nCarefully follow instructions and keep fob and phone close together.\n\nPress \"Next\" when you are ready to begin.");
                } else {
                    statusText.setText("Updating lock firmware can take up to five minutes. \nCarefully follow instructions and keep lock and phone close together.\n\nPress \"Next\" when you are ready to begin.");
                }
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                isUpdating = true;
                nextButton.setText("Next");
                break;
            case 1:
                if (deviceType.equalsIgnoreCase("FOB")) {
                    statusText.setText("Squeeze fob until light turns red. \nThen, set the fob next to your phone.");
                } else {
                    statusText.setText("Press lock shackle once. \nThen, set lock next to your phone. \n This process can take up to 5 minutes.");
                }
                nextButton.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(false);
                progressBar.setProgress(0);
                // Indeterminate while waiting for a connection; step 2 switches to a determinate
                // bar for the DFU percentages.
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                isUpdating = true;
                break;
            case 2:
                statusText.setText("Beginning firmware update");
                if (deviceType.equalsIgnoreCase("FOB")) {
                }
                // Step 2 arms a 10 s (10000 ms) timeout that shows the error dialog unless step 3
                // cancels it first. handler is created only here, so step 3 depends on step 2
                // having run. A second connection cancels the timeout armed by the first.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateError();
                    }
                }, 10000);
                nextButton.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(false);
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 3:
                if (deviceType.equalsIgnoreCase("FOB")) {
                    statusText.setText("Firmware update in progress.\nDo not touch phone or fob.");
                } else {
                    statusText.setText("Firmware update in progress.\nDo not touch phone or lock.");
                }
                handler.removeCallbacksAndMessages(null);
                nextButton.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(false);
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 4:
                if (deviceType.equalsIgnoreCase("FOB")) {
                    statusText.setText("Firmware successfully sent to fob. \nTo complete process, squeeze fob once and set next to phone");
                    // The fob's old controller is discarded and replaced by a fresh one under the
                    // same MAC, marked as a fob.
                    AppController.locks.remove(fobData.mac);
                    AppController.locks.put(fobData.mac, new LockController(fobData.name,fobData.mac, 0,0,"000102030405",true));
                    AppController.locks.get(fobData.mac).deviceType = "fob";
                } else {
                    statusText.setText("Firmware successfully sent to lock. \nTo complete process, press lock shackle once and set next to phone");
                    // Locks are looked up by lockData.mac, the same value set as the
                    // target address when Next is pressed. The controller's address then becomes
                    // lockData.keyName.
                    LockController lockController = AppController.locks.get(lockData.mac);
                    lockController.lockName = "2P-2.6";
                    lockController.address = lockData.keyName;
                }
                nextButton.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(false);
                progressBar.setVisibility(View.INVISIBLE);
                // Clears the target set by Next. With isUpdating false, the device's next
                // connection goes to the sync or unlock request, whose app data reply leads to
                // step 5.
                bluetoothService.setTargetAddress(null);
                isUpdating = false;
                break;
            case 5:
                // Step 5 is the only step besides 0 that shows the button. Its Done label matches
                // the click handler's state 5 branch.
                statusText.setText("Update complete.  \nPress \"Done\" to exit");
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
                nextButton.setText("Done");
                break;
        }
    }

    /**
     * Posts to the main looper, so the dialog is built on the UI thread whichever thread calls
     * this, including the step 2 timeout and the DFU callbacks.
     */
    protected void showUpdateError() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(FirmwareUpdatingActivity.this);
                errorBuilder.setTitle("Firmware Upate Error");
                errorBuilder.setMessage("Firmware updating was unsuccessful.  Please try again.");
                errorBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming goes back to step 1, the press or squeeze instructions. The
                        // target address set by Next is left as it was.
                        state = 1;
                        updateUi();
                    }
                });
                // Not cancelable, so the only way out is the button that returns to step 1.
                errorBuilder.setCancelable(false);

                // Any exception from show, such as one raised once the activity's window is gone,
                // is dropped and no dialog appears.
                try {
                    errorBuilder.show();
                } catch (Exception e) {

                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_updating);
        // Stops any running Bluetooth service first. bindServices then sees serviceBound false, so
        // it starts the service afresh and binds with BIND_AUTO_CREATE.
        Intent intent = new Intent(this, NewNokeBluetoothService.class);
        stopService(intent);
        bindServices();
        statusText = (TextView) findViewById(R.id.instructiontext);
        state = 0;
        //store intent states from last activity
        Intent newintent = getIntent();
        deviceType = newintent.getStringExtra("devicetype");
        // The launching intent must carry devicetype. devicedata is read as a LockRecord for a fob
        // and as LockDetails otherwise.
        if (deviceType.equalsIgnoreCase("FOB")) {
            fobData = (LockRecord) newintent.getSerializableExtra("devicedata");
        } else {
            lockData = (LockDetails) newintent.getSerializableExtra("devicedata");
        }
        apiClient = new NokeApiClient(getApplicationContext());
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next at step 0 points the service at the chosen device's MAC before drawing step
                // 1. bluetoothService must be connected by then.
                if (state == 0) {
                    state = 1;
                    if (deviceType.equalsIgnoreCase("FOB")) {
                        bluetoothService.setTargetAddress(fobData.mac);
                    } else {
                        bluetoothService.setTargetAddress(lockData.mac);
                    }
                    updateUi();
                } else if (state == 5) {
                    // At step 5 the activity leaves with the slide-back animation. At other steps
                    // the click does nothing, and the button is hidden at most of them.
                    onBackPressed();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.firmwareProgressBar);
        // Runs last because step 0 touches statusText, nextButton and progressBar, which must all
        // be set first.
        updateUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The DFU listener is removed even when the receiver flag is already false. Broadcasts and
        // DFU progress arriving while the activity is paused are not seen.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuListener);
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume, because bindServices has already registered both. After a
        // pause, it restores both.
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, createIntentFilter());
            receiverRegistered = true;
            DfuServiceListenerHelper.registerProgressListener(this, dfuListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds through the application context that did the binding. serviceBound is never
        // reset, so this runs whenever a connection has ever succeeded.
        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }
}

// Stand-in for no.nordicsemi.android.dfu.DfuBaseService (Nordic Android DFU library 1.x, not served;
// 2.x needs AndroidX). A plain service, not the library: like an IntentService it handles one start
// intent at a time and stops itself when none is left. It reads the firmware and init files (raw
// resources), writes them over BLE to the device in its bootloader, and reports progress,
// completion or errors as local broadcasts, which DfuServiceListenerHelper turns into
// DfuProgressListener calls.
//
// The DFU protocol of this stand-in (a device stand-in implements the other side):
//   DFU_SERVICE_UUID holds DFU_CONTROL_POINT_UUID (write + notify, with the CCCD) and DFU_PACKET_UUID (write).
//   1. Notifications on the control point are enabled (CCCD write).
//   2. Control point <- 01 type size[4] initSize[4]   (start; sizes little-endian)      -> 10 01 status
//   3. Packet        <- the init file, then the firmware, 20 bytes a write, each write sent when the
//                       previous one has completed (onCharacteristicWrite)
//   4. Control point <- 02                            (validate)                        -> 10 02 status
//   5. Control point <- 03                            (activate and reset); when that write completes
//                       the service disconnects and reports completion.
//   Status 01 is success; any other status ends the update with error ERROR_REMOTE_MASK | status.
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Runs queued firmware updates one at a time. onStartCommand queues each intent, startNext loads
 * the files and connects, and each GATT callback is posted to the main-thread handler so the
 * protocol steps run in order. complete or fail then closes the connection and starts the next
 * intent. Unlike the library's class, which extends IntentService, this stub is a plain Service
 * that shows no progress notification, so getNotificationTarget is never called.
 */
public abstract class DfuBaseService extends Service {

    private static final String TAG = "DfuBaseService";

    /**
     * The library's legacy DFU service is 00001530-1212-EFDE-1523-785FEABCD123, with control point
     * 00001531 and packet 00001532 on the same base. This stub uses its own UUIDs, so only a
     * device offering these is updated.
     */
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("df000001-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("df000002-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_PACKET_UUID = UUID.fromString("df000003-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte OP_START = 0x01;
    public static final byte OP_VALIDATE = 0x02;
    public static final byte OP_ACTIVATE_AND_RESET = 0x03;
    public static final byte OP_RESPONSE = 0x10;
    public static final byte STATUS_SUCCESS = 0x01;
    public static final int PACKET_SIZE = 20;

    // Broadcasts and their extras
    public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME";
    /**
     * This stub never reads EXTRA_KEEP_BOND, EXTRA_DISABLE_NOTIFICATION or EXTRA_DEVICE_NAME,
     * which the library uses for bonding and for its notification.
     */
    public static final String EXTRA_KEEP_BOND = "no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND";
    public static final String EXTRA_DISABLE_NOTIFICATION = "no.nordicsemi.android.dfu.extra.EXTRA_DISABLE_NOTIFICATION";
    public static final String EXTRA_FILE_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE";
    public static final String EXTRA_FILE_RES_ID = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_RES_ID";
    public static final String EXTRA_INIT_FILE_RES_ID = "no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_RES_ID";
    // progress 0..100 or one of the PROGRESS_ states; for BROADCAST_ERROR the error code
    public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    public static final String EXTRA_SPEED_B_PER_MS = "no.nordicsemi.android.dfu.extra.EXTRA_SPEED_B_PER_MS";
    public static final String EXTRA_AVG_SPEED_B_PER_MS = "no.nordicsemi.android.dfu.extra.EXTRA_AVG_SPEED_B_PER_MS";
    public static final String EXTRA_ERROR_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.dfu.extra.EXTRA_ERROR_MESSAGE";

    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_VALIDATING = -3;
    public static final int PROGRESS_DISCONNECTING = -4;
    public static final int PROGRESS_COMPLETED = -5;

    public static final int ERROR_FILE_NOT_FOUND = 1;
    public static final int ERROR_FILE_IO = 2;
    public static final int ERROR_DEVICE_DISCONNECTED = 3;
    public static final int ERROR_SERVICE_NOT_FOUND = 4;
    public static final int ERROR_GATT = 5;
    public static final int ERROR_REMOTE_MASK = 0x100;

    public static final int ERROR_TYPE_OTHER = 0;
    public static final int ERROR_TYPE_COMMUNICATION = 1;
    public static final int ERROR_TYPE_DFU_REMOTE = 2;

    private final LinkedList<Intent> queue = new LinkedList<>();
    private Handler handler;
    private boolean running;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic controlPoint;
    private BluetoothGattCharacteristic packet;
    private String deviceAddress;
    private int fileType;
    private byte[] data;            // the init file followed by the firmware
    private int initSize;
    private int offset;
    private int lastPercent;
    private long startTime;
    private long lastTime;
    private int lastOffset;
    private boolean activating;

    /**
     * The activity a progress notification would open.
     */
    protected abstract Class<? extends Activity> getNotificationTarget();

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The library's IntentService runs each update on a worker thread. Here everything runs on
        // the main thread, and an intent that arrives while running is true waits in the queue
        // until complete or fail calls startNext.
        if (intent != null) {
            queue.add(intent);
        }
        if (!running) {
            startNext();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startNext() {
        Intent intent = queue.poll();
        if (intent == null) {
            running = false;
            stopSelf();
            return;
        }
        running = true;
        activating = false;
        deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        fileType = intent.getIntExtra(EXTRA_FILE_TYPE, 0);

        byte[] image;
        byte[] init;
        try {
            image = readFile(intent.getIntExtra(EXTRA_FILE_RES_ID, 0));
            init = readFile(intent.getIntExtra(EXTRA_INIT_FILE_RES_ID, 0));
        } catch (IOException e) {
            fail(ERROR_FILE_IO, ERROR_TYPE_OTHER, e.toString());
            return;
        }
        if (image == null || image.length == 0) {
            fail(ERROR_FILE_NOT_FOUND, ERROR_TYPE_OTHER, "No firmware file");
            return;
        }
        if (init == null) {
            init = new byte[0];
        }
        data = new byte[init.length + image.length];
        System.arraycopy(init, 0, data, 0, init.length);
        System.arraycopy(image, 0, data, init.length, image.length);
        initSize = init.length;
        offset = 0;
        lastPercent = -1;

        sendProgress(PROGRESS_CONNECTING, 0f, 0f);
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(deviceAddress);
        gatt = device.connectGatt(this, false, gattCallback);
    }

    /**
     * Only raw resources are read here, by id. The library also takes the firmware as a file path
     * or a content URI.
     */
    private byte[] readFile(int resId) throws IOException {
        if (resId == 0) {
            return null;
        }
        InputStream in = getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> onConnectionState(status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            handler.post(() -> onServices(status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(() -> onNotificationsEnabled(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            handler.post(() -> onWritten(uuid, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            handler.post(() -> onResponse(value));
        }
    };

    private void onConnectionState(int status, int newState) {
        if (gatt == null) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (activating) {
                complete();
            } else {
                fail(ERROR_DEVICE_DISCONNECTED, ERROR_TYPE_COMMUNICATION, "Device disconnected (status " + status + ")");
            }
        } else {
            fail(ERROR_GATT, ERROR_TYPE_COMMUNICATION, "Connection state " + newState + " status " + status);
        }
    }

    private void onServices(int status) {
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(DFU_SERVICE_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            fail(ERROR_SERVICE_NOT_FOUND, ERROR_TYPE_COMMUNICATION, "DFU service not found");
            return;
        }
        controlPoint = service.getCharacteristic(DFU_CONTROL_POINT_UUID);
        packet = service.getCharacteristic(DFU_PACKET_UUID);
        BluetoothGattDescriptor config = controlPoint == null ? null : controlPoint.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (packet == null || config == null) {
            fail(ERROR_SERVICE_NOT_FOUND, ERROR_TYPE_COMMUNICATION, "DFU characteristics not found");
            return;
        }
        gatt.setCharacteristicNotification(controlPoint, true);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(config);
    }

    private void onNotificationsEnabled(int status) {
        if (gatt == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(ERROR_GATT, ERROR_TYPE_COMMUNICATION, "Enabling notifications failed, status " + status);
            return;
        }
        sendProgress(PROGRESS_STARTING, 0f, 0f);
        int imageSize = data.length - initSize;
        write(controlPoint, new byte[] { OP_START, (byte) fileType,
                (byte) imageSize, (byte) (imageSize >> 8), (byte) (imageSize >> 16), (byte) (imageSize >> 24),
                (byte) initSize, (byte) (initSize >> 8), (byte) (initSize >> 16), (byte) (initSize >> 24) });
    }

    private void onResponse(byte[] value) {
        if (gatt == null || value == null || value.length < 3 || value[0] != OP_RESPONSE) {
            return;
        }
        if (value[2] != STATUS_SUCCESS) {
            fail(ERROR_REMOTE_MASK | (value[2] & 0xFF), ERROR_TYPE_DFU_REMOTE, "Remote error on op code " + value[1]);
            return;
        }
        if (value[1] == OP_START) {
            startTime = SystemClock.elapsedRealtime();
            lastTime = startTime;
            lastOffset = 0;
            writeNextPacket();
        } else if (value[1] == OP_VALIDATE) {
            activating = true;
            sendProgress(PROGRESS_DISCONNECTING, 0f, 0f);
            write(controlPoint, new byte[] { OP_ACTIVATE_AND_RESET });
        }
    }

    private void onWritten(UUID uuid, int status) {
        if (gatt == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(ERROR_GATT, ERROR_TYPE_COMMUNICATION, "Write failed, status " + status);
            return;
        }
        if (DFU_PACKET_UUID.equals(uuid)) {
            reportProgress();
            if (offset < data.length) {
                writeNextPacket();
            } else {
                sendProgress(PROGRESS_VALIDATING, 0f, 0f);
                write(controlPoint, new byte[] { OP_VALIDATE });
            }
        } else if (activating) {
            complete();
        }
    }

    private void writeNextPacket() {
        int length = Math.min(PACKET_SIZE, data.length - offset);
        byte[] chunk = new byte[length];
        System.arraycopy(data, offset, chunk, 0, length);
        offset += length;
        write(packet, chunk);
    }

    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        if (!gatt.writeCharacteristic(characteristic)) {
            fail(ERROR_GATT, ERROR_TYPE_COMMUNICATION, "Write not started");
        }
    }

    private void reportProgress() {
        int imageSize = data.length - initSize;
        int sent = Math.max(0, offset - initSize);
        int percent = imageSize == 0 ? 100 : (int) (100L * sent / imageSize);
        if (percent != lastPercent) {
            lastPercent = percent;
            long now = SystemClock.elapsedRealtime();
            float speed = now > lastTime ? (float) (offset - lastOffset) / (now - lastTime) : 0f;
            float avgSpeed = now > startTime ? (float) offset / (now - startTime) : 0f;
            lastTime = now;
            lastOffset = offset;
            sendProgress(percent, speed, avgSpeed);
        }
    }

    private void complete() {
        closeGatt();
        sendProgress(PROGRESS_COMPLETED, 0f, 0f);
        startNext();
    }

    private void fail(int error, int errorType, String message) {
        Log.e(TAG, "DFU error " + error + ": " + message);
        closeGatt();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(EXTRA_DATA, error);
        intent.putExtra(EXTRA_ERROR_TYPE, errorType);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        startNext();
    }

    private void closeGatt() {
        if (gatt != null) {
            BluetoothGatt old = gatt;
            gatt = null;
            old.disconnect();
            old.close();
        }
    }

    private void sendProgress(int progress, float speed, float avgSpeed) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(EXTRA_DATA, progress);
        intent.putExtra(EXTRA_SPEED_B_PER_MS, speed);
        intent.putExtra(EXTRA_AVG_SPEED_B_PER_MS, avgSpeed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

// Stands in for one Bluetooth LE device of the lock service (padlock or fob, legacy or V2) over
// Robolectric's Bluetooth shadows: it advertises to the app's current LeScanCallback, serves its
// GATT table to every connectGatt on it, answers writes on the main looper, and on command 14 (or
// enterBootloader) restarts as its DFU bootloader, takes the DfuBaseService stand-in's transfer and
// comes back as itself with the new version. LockDevice and FobDevice add what each kind keeps.
//
// Normal mode: service bed00001 with write bed00002, notify bed00003 (+ CCCD 2902) and state
// bed00004 (20 bytes: the V2 session of this connection). Legacy ("1P"/"1F") writes are single
// 16-byte AES-128/ECB blocks of a frame 7E len op payload checksum, under K(0) for the connect
// frame (op 1, answered by op 2 with a nonce) and K(nonce) after it; K(c) = 00..0F with c added to
// bytes 5..8. A refused key is answered 55 55 55 01 00 00 00 (plain). V2 writes are checked with
// V2Commands and answered 51 xx. Bootloader: service 1bc50001 with notify 1bc50002 (+ CCCD) and the
// DFU service of no.nordicsemi.android.dfu.DfuBaseService.
package com.belsato.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.belsato.noke.services.ByteUtils;
import com.belsato.stubs.V2Commands;
import com.belsato.stubs.server.Store;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.Shadows.shadowOf;

public abstract class Device {
    public static final String FACTORY_KEY = Store.LEGACY_FACTORY_KEY;
    static final SecureRandom RANDOM = new SecureRandom();

    public final String mac;
    public String version;
    public int battery = 3000;          // mV, answered to command 8 and in V2 reports
    public boolean silent;              // true: writes get no answer (a lock out of reach)
    public boolean abortTransfer;       // true: the bootloader aborts a firmware transfer
    public boolean bootloader;
    public int rssi = -60;
    public int failStatus;              // nonzero: every connection fails with this GATT status (e.g. 133)
    public final List<String> log = new ArrayList<>();     // what it was asked, in order
    final List<Conn> conns = new ArrayList<>();
    final Handler main = new Handler(Looper.getMainLooper());

    /** One GATT connection: the app's callback and this connection's session state. */
    final class Conn {
        BluetoothGatt gatt;
        BluetoothGattCallback app;
        BluetoothGattCharacteristic notify, control;
        final byte[] session = random(20);
        byte[] nonce;                   // legacy: set by the connect frame
        boolean rekey, aborted, activated;
        int record = -1, expect;        // record: the fob-code record read last (-1: no keyed op 45 yet)
        ByteArrayOutputStream image = new ByteArrayOutputStream();
    }

    Device(String mac, String version) {
        this.mac = mac;
        this.version = version;
    }

    public boolean v2() {
        return !version.startsWith("1");
    }

    public String name() {
        return bootloader ? bootName() : appName();
    }

    abstract String appName();

    abstract String bootName();

    abstract byte kind();

    /** A legacy frame (op, payload) from the app, after the connect frame; op 8 and 14 are answered here. */
    abstract void legacy(Conn c, int op, byte[] p);

    /** A V2 command the device accepted (its answer is already sent). */
    abstract void v2(Conn c, V2Commands.Command cmd, byte[] answer);

    /** Whether a legacy payload starts with a key this device takes. */
    abstract boolean accepts(byte[] p);

    void subscribed(Conn c) {
    }

    String suffix() {
        return mac.replace(":", "").substring(8);
    }

    public boolean connected() {
        for (Conn c : conns) {
            if (open(c)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers one scan result to the app's current LeScanCallback; false if it is not scanning. */
    public boolean advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback cb : callbacks) {
            cb.onLeScan(device, rssi, record());
        }
        return !callbacks.isEmpty();
    }

    /** Advertises once, as soon as the app scans (within 60 s of looper time). */
    public void advertiseSoon() {
        main.post(new Runnable() {
            int tries;

            @Override
            public void run() {
                if (!advertise() && tries++ < 240) {
                    main.postDelayed(this, 250);
                }
            }
        });
    }

    /** Flags, manufacturer data (kind, major, minor: record bytes 7..9) and the service UUID. */
    public byte[] record() {
        String v = version.substring(version.indexOf('-') + 1);
        byte major = (byte) Integer.parseInt(v.substring(0, v.indexOf('.')));
        byte minor = (byte) Integer.parseInt(v.substring(v.indexOf('.') + 1));
        byte[] r = {2, 1, 6, 6, (byte) 0xFF, 0x59, 0, kind(), major, minor, 17, 7};
        byte[] u = V2Commands.unhex((bootloader ? ByteUtils.ALT_SERVICE_UUID : ByteUtils.SERVICE_UUID).toString().replace("-", ""));
        byte[] out = Arrays.copyOf(r, r.length + 16);
        for (int k = 0; k < 16; k++) {
            out[r.length + k] = u[15 - k];
        }
        return out;
    }

    /** Restarts as the bootloader (dropping every link) and advertises as it. */
    public void enterBootloader() {
        log.add("bootloader " + bootName());
        bootloader = true;
        dropAll();
        advertiseSoon();
    }

    void dropAll() {
        for (Conn c : new ArrayList<>(conns)) {
            conns.remove(c);
            shadowOf(c.gatt).notifyDisconnection(mac);
        }
    }

    // ---- GATT ----

    private void connect(BluetoothGatt gatt) {
        final Conn c = new Conn();
        c.gatt = gatt;
        c.app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(wrap(c));
        if (bootloader) {
            BluetoothGattService boot = new BluetoothGattService(ByteUtils.ALT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            c.notify = characteristic(boot, ByteUtils.ALT_NOTIFY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
            BluetoothGattService dfu = new BluetoothGattService(DfuBaseService.DFU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            c.control = characteristic(dfu, DfuBaseService.DFU_CONTROL_POINT_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
            characteristic(dfu, DfuBaseService.DFU_PACKET_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
            shadowOf(gatt).addDiscoverableService(boot);
            shadowOf(gatt).addDiscoverableService(dfu);
        } else {
            BluetoothGattService s = new BluetoothGattService(ByteUtils.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(s, ByteUtils.WRITE_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
            c.notify = characteristic(s, ByteUtils.NOTIFY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
            characteristic(s, ByteUtils.STATE_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(c.session);
            shadowOf(gatt).addDiscoverableService(s);
        }
        conns.add(c);
        main.post(() -> {
            if (failStatus != 0) {
                c.app.onConnectionStateChange(gatt, failStatus, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadowOf(gatt).notifyConnection(mac);
            }
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            ch.addDescriptor(new BluetoothGattDescriptor(ByteUtils.CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        s.addCharacteristic(ch);
        return ch;
    }

    /** The app's callback, seen through: writes reach the device, replies are posted. */
    private BluetoothGattCallback wrap(final Conn c) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_DISCONNECTED && conns.remove(c) && c.activated) {
                    main.post(Device.this::restart);
                }
                c.app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                c.app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                c.app.onCharacteristicRead(g, ch, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                c.app.onDescriptorWrite(g, d, status);
                main.post(() -> subscribed(c));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                final byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
                final UUID uuid = ch.getUuid();
                main.post(() -> written(c, uuid, value));
                c.app.onCharacteristicWrite(g, ch, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                c.app.onCharacteristicChanged(g, ch);
            }
        };
    }

    boolean open(Conn c) {
        return conns.contains(c) && !shadowOf(c.gatt).isClosed();
    }

    /** Sends a notification on the main looper. */
    void notify(final Conn c, final BluetoothGattCharacteristic ch, final byte[] value) {
        main.post(() -> {
            if (open(c)) {
                ch.setValue(value);
                c.app.onCharacteristicChanged(c.gatt, ch);
            }
        });
    }

    private void written(Conn c, UUID uuid, byte[] v) {
        if (silent || !open(c)) {
            return;
        }
        if (bootloader) {
            dfu(c, uuid, v);
        } else if (!v2()) {
            legacyWrite(c, v);
        } else {
            String key = V2Commands.deviceKey(mac);
            String session = V2Commands.hex(c.session);
            V2Commands.Command cmd = V2Commands.check(key, session, v);
            byte[] answer = V2Commands.answer(cmd);
            log.add("v2 " + (cmd == null ? "refused" : "op " + cmd.op + " " + (cmd.index + 1) + "/" + cmd.count));
            notify(c, c.notify, answer);
            if (cmd != null) {
                v2(c, cmd, answer);
            }
        }
    }

    // ---- legacy frames ----

    private void legacyWrite(Conn c, byte[] v) {
        if (v.length < 16) {
            return;
        }
        byte[] f = crypt(v, null, Cipher.DECRYPT_MODE);
        if (valid(f) && f[2] == 1) {
            c.nonce = random(4);
            c.rekey = false;
            log.add("legacy connect");
            reply(c, null, 2, c.nonce);
            return;
        }
        if (c.nonce == null || !valid(f = crypt(v, c.nonce, Cipher.DECRYPT_MODE))) {
            log.add("legacy unreadable");
            return;
        }
        int op = f[2] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 3, f[1] - 1);
        log.add("legacy op " + op);
        if (op == 8) {
            reply(c, 9, battery >> 8, battery);
        } else if (op == 14 && accepts(p)) {
            reply(c, 15);
            main.post(this::enterBootloader);
        } else {
            legacy(c, op, p);
        }
    }

    void reply(Conn c, int op, int... payload) {
        byte[] p = new byte[payload.length];
        for (int k = 0; k < p.length; k++) {
            p[k] = (byte) payload[k];
        }
        reply(c, c.nonce, op, p);
    }

    void reply(Conn c, byte[] nonce, int op, byte[]... parts) {
        byte[] f = new byte[16];
        int n = 3;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, f, n, part.length);
            n += part.length;
        }
        f[0] = 0x7E;
        f[1] = (byte) (n + 1);
        f[2] = (byte) op;
        for (int k = 0; k < n; k++) {
            f[n] += f[k];
        }
        notify(c, c.notify, crypt(f, nonce, Cipher.ENCRYPT_MODE));
    }

    /** The plain 7-byte answer to a key the device does not take. */
    void reject(Conn c) {
        log.add("legacy key refused");
        notify(c, c.notify, new byte[] {0x55, 0x55, 0x55, 1, 0, 0, 0});
    }

    boolean keyIs(byte[] p, String keyHex) {
        return p.length >= 6 && keyHex != null && V2Commands.hex(Arrays.copyOf(p, 6)).equalsIgnoreCase(keyHex);
    }

    private static boolean valid(byte[] f) {
        int n = f[1];
        if (f[0] != 0x7E || n < 4 || n > 16) {
            return false;
        }
        byte sum = 0;
        for (int k = 0; k < n - 1; k++) {
            sum += f[k];
        }
        return sum == f[n - 1];
    }

    private static byte[] crypt(byte[] block, byte[] nonce, int mode) {
        byte[] key = new byte[16];
        for (int k = 0; k < 16; k++) {
            key[k] = (byte) (k + (nonce != null && k >= 5 && k < 9 ? nonce[k - 5] : 0));
        }
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(mode, new SecretKeySpec(key, "AES"));
            return aes.doFinal(block, 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    // ---- bootloader ----

    private void dfu(Conn c, UUID uuid, byte[] v) {
        if (DfuBaseService.DFU_PACKET_UUID.equals(uuid)) {
            c.image.write(v, 0, v.length);
            if (abortTransfer && !c.aborted) {
                c.aborted = true;
                log.add("dfu aborted");
                notify(c, c.control, new byte[] {DfuBaseService.OP_RESPONSE, DfuBaseService.OP_START, 6});
            }
        } else if (DfuBaseService.DFU_CONTROL_POINT_UUID.equals(uuid) && v.length > 0) {
            log.add("dfu op " + v[0]);
            if (v[0] == DfuBaseService.OP_START && v.length >= 10) {
                c.expect = le32(v, 2) + le32(v, 6);
                c.image.reset();
                notify(c, c.control, new byte[] {DfuBaseService.OP_RESPONSE, DfuBaseService.OP_START, DfuBaseService.STATUS_SUCCESS});
            } else if (v[0] == DfuBaseService.OP_VALIDATE) {
                notify(c, c.control, new byte[] {DfuBaseService.OP_RESPONSE, DfuBaseService.OP_VALIDATE,
                        (byte) (c.image.size() == c.expect && !c.aborted ? DfuBaseService.STATUS_SUCCESS : 5)});
            } else if (v[0] == DfuBaseService.OP_ACTIVATE_AND_RESET && c.image.size() == c.expect && !c.aborted) {
                c.activated = true;
            }
        }
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    /** After an activated transfer: back as itself with the new firmware. */
    private void restart() {
        String boot = bootName();
        version = boot.equals("NFOB_FW") ? "2F-2.9" : boot.equals("N3P_FW") ? "3P-2.10" : "2P-2.6";
        log.add("restarted as " + version);
        bootloader = false;
        dropAll();
        advertiseSoon();
    }
}

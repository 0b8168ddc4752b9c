// Stands in for the command protocol the lock service shares with its V2 padlocks and fobs
// ("2P-2.8" / "2F-2.8"). The one place the stand-in server (v2/lock/unlock, v2/fob/sync, v2/upload)
// and the stand-in devices agree on what the app relays between them.
//
// Session: the 20 bytes a V2 device shows in its STATE characteristic for one connection (the app
// sends them to the server as 40 hex characters). Device key: 16 bytes the device and the server
// share, deviceKey(mac) (a factory key computed from the MAC).
//
// Command (server -> app -> device), 20 bytes, sent as 40 hex characters:
//   [0] op (OP_UNLOCK, OP_FOB_CLEAR, OP_FOB_ADD)  [1] index  [2] count
//   [3..11] argument: unlock = server time (4 bytes, seconds, big-endian) + 5 zeros;
//           fob add = lock MAC (6 bytes) + fobCode(lock key, fob MAC) (3 bytes); clear = zeros
//   [12..19] tag = first 8 bytes of HMAC-SHA256(device key, session + bytes 0..11)
// Device answer to each command: 0x51 then a status: 0x01 accepted (more follow), 0x60 last
// unlock command done (the app's success marker), 0x64 last fob command done (the app drops the
// link and reports CODESADDED), 0xE1 refused (bad tag, other session, or bad index/count).
// Report (device -> app -> server via v2/upload), 20 bytes: [0] 0x50 [1] event (EVENT_UNLOCKED,
// EVENT_LOCKED) [2..3] battery mV big-endian [4..11] zeros [12..19] tag as above.
package com.belsato.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class V2Commands {
    public static final byte OP_UNLOCK = 0x01;
    public static final byte OP_FOB_CLEAR = 0x02;
    public static final byte OP_FOB_ADD = 0x03;
    public static final byte ACK = 0x01;
    public static final byte DONE_UNLOCK = 0x60;
    public static final byte DONE_FOB = 0x64;
    public static final byte REFUSED = (byte) 0xE1;
    public static final byte EVENT_UNLOCKED = 0x01;
    public static final byte EVENT_LOCKED = 0x02;

    private V2Commands() {
    }

    /** A command a device accepted: what to do. */
    public static final class Command {
        public byte op;
        public int index;
        public int count;
        public byte[] arg;

        /** For OP_FOB_ADD: the lock MAC "AA:BB:CC:DD:EE:FF". */
        public String lockMac() {
            return macString(Arrays.copyOfRange(arg, 0, 6));
        }

        /** For OP_FOB_ADD: the 3-byte code the lock expects from this fob, hex. */
        public String fobCode() {
            return hex(Arrays.copyOfRange(arg, 6, 9));
        }

        /** For OP_UNLOCK: server time in seconds. */
        public long time() {
            return ((arg[0] & 0xFFL) << 24) | ((arg[1] & 0xFF) << 16) | ((arg[2] & 0xFF) << 8) | (arg[3] & 0xFF);
        }
    }

    /** A report a server accepted. */
    public static final class Report {
        public byte event;
        public int battery;
    }

    /** The factory key of the V2 device with this MAC, 32 hex characters. */
    public static String deviceKey(String mac) {
        byte[] h = hmac("stub-v2-factory".getBytes(StandardCharsets.UTF_8), macBytes(mac));
        return hex(Arrays.copyOf(h, 16));
    }

    /** The code a V2 lock (by its key) expects from a fob (by its MAC), 6 hex characters. */
    public static String fobCode(String lockKeyHex, String fobMac) {
        return hex(Arrays.copyOf(hmac(unhex(lockKeyHex), macBytes(fobMac)), 3));
    }

    /**
     * The commands for one session. operation "unlock": one OP_UNLOCK at timeSeconds.
     * operation "sync" (fob): OP_FOB_CLEAR, then one OP_FOB_ADD per entry of locks, each entry
     * {lock MAC, fob code hex}.
     */
    public static List<String> build(String deviceKeyHex, String sessionHex, String operation, long timeSeconds, List<String[]> locks) {
        List<byte[]> args = new ArrayList<>();
        List<Byte> ops = new ArrayList<>();
        if ("unlock".equals(operation)) {
            byte[] a = new byte[9];
            a[0] = (byte) (timeSeconds >> 24);
            a[1] = (byte) (timeSeconds >> 16);
            a[2] = (byte) (timeSeconds >> 8);
            a[3] = (byte) timeSeconds;
            ops.add(OP_UNLOCK);
            args.add(a);
        } else if ("sync".equals(operation)) {
            ops.add(OP_FOB_CLEAR);
            args.add(new byte[9]);
            for (String[] lock : locks == null ? Collections.<String[]>emptyList() : locks) {
                byte[] a = new byte[9];
                System.arraycopy(macBytes(lock[0]), 0, a, 0, 6);
                System.arraycopy(unhex(lock[1]), 0, a, 6, 3);
                ops.add(OP_FOB_ADD);
                args.add(a);
            }
        } else {
            throw new IllegalArgumentException("operation " + operation);
        }
        byte[] key = unhex(deviceKeyHex);
        byte[] session = unhex(sessionHex);
        List<String> out = new ArrayList<>();
        for (int k = 0; k < ops.size(); k++) {
            byte[] c = new byte[20];
            c[0] = ops.get(k);
            c[1] = (byte) k;
            c[2] = (byte) ops.size();
            System.arraycopy(args.get(k), 0, c, 3, 9);
            System.arraycopy(tag(key, session, c), 0, c, 12, 8);
            out.add(hex(c));
        }
        return out;
    }

    /** Unlock commands: build(key, session, "unlock", time, null). */
    public static List<String> unlock(String deviceKeyHex, String sessionHex, long timeSeconds) {
        return build(deviceKeyHex, sessionHex, "unlock", timeSeconds, null);
    }

    /**
     * Fob sync commands; each entry of locks is {lock MAC, lock key hex}: the fob code of every
     * lock is computed here from the lock key and the fob MAC.
     */
    public static List<String> sync(String fobKeyHex, String fobMac, String sessionHex, List<String[]> locks) {
        List<String[]> withCodes = new ArrayList<>();
        for (String[] l : locks) {
            withCodes.add(new String[] {l[0], fobCode(l[1], fobMac)});
        }
        return build(fobKeyHex, sessionHex, "sync", 0, withCodes);
    }

    /** The device side: the command if it is meant for this key and session, else null. */
    public static Command check(String deviceKeyHex, String sessionHex, byte[] packet) {
        if (packet == null || packet.length < 20) {
            return null;
        }
        byte[] expect = tag(unhex(deviceKeyHex), unhex(sessionHex), packet);
        if (!Arrays.equals(expect, Arrays.copyOfRange(packet, 12, 20))) {
            return null;
        }
        Command c = new Command();
        c.op = packet[0];
        c.index = packet[1] & 0xFF;
        c.count = packet[2] & 0xFF;
        c.arg = Arrays.copyOfRange(packet, 3, 12);
        if (c.count == 0 || c.index >= c.count) {
            return null;
        }
        return c;
    }

    /** The device side: the notification that answers a written command. */
    public static byte[] answer(String deviceKeyHex, String sessionHex, byte[] packet) {
        Command c = check(deviceKeyHex, sessionHex, packet);
        if (c == null) {
            return new byte[] {0x51, REFUSED};
        }
        if (c.index + 1 < c.count) {
            return new byte[] {0x51, ACK};
        }
        return new byte[] {0x51, c.op == OP_UNLOCK ? DONE_UNLOCK : DONE_FOB};
    }

    /** The device side: a 0x50 report for the server (relayed through the app to v2/upload). */
    public static byte[] report(String deviceKeyHex, String sessionHex, byte event, int batteryMillivolts) {
        byte[] r = new byte[20];
        r[0] = 0x50;
        r[1] = event;
        r[2] = (byte) (batteryMillivolts >> 8);
        r[3] = (byte) batteryMillivolts;
        System.arraycopy(tag(unhex(deviceKeyHex), unhex(sessionHex), r), 0, r, 12, 8);
        return r;
    }

    /** The server side: the report if it is genuine for this key and session, else null. */
    public static Report readReport(String deviceKeyHex, String sessionHex, String reportHex) {
        byte[] r = unhex(reportHex);
        if (r.length < 20 || r[0] != 0x50) {
            return null;
        }
        if (!Arrays.equals(tag(unhex(deviceKeyHex), unhex(sessionHex), r), Arrays.copyOfRange(r, 12, 20))) {
            return null;
        }
        Report rep = new Report();
        rep.event = r[1];
        rep.battery = ((r[2] & 0xFF) << 8) | (r[3] & 0xFF);
        return rep;
    }

    private static byte[] tag(byte[] key, byte[] session, byte[] packet) {
        byte[] msg = new byte[session.length + 12];
        System.arraycopy(session, 0, msg, 0, session.length);
        System.arraycopy(packet, 0, msg, session.length, 12);
        return Arrays.copyOf(hmac(key, msg), 8);
    }

    private static byte[] hmac(byte[] key, byte[] msg) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            return m.doFinal(msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] macBytes(String mac) {
        byte[] b = unhex(mac.replace(":", ""));
        return Arrays.copyOf(b, 6);
    }

    private static String macString(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < b.length; k++) {
            s.append(k == 0 ? "" : ":").append(String.format("%02X", b[k] & 0xFF));
        }
        return s.toString();
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }

    public static byte[] unhex(String h) {
        if (h == null) {
            return new byte[0];
        }
        String t = h.trim().toUpperCase(Locale.US);
        byte[] b = new byte[t.length() / 2];
        for (int k = 0; k < b.length; k++) {
            b[k] = (byte) Integer.parseInt(t.substring(2 * k, 2 * k + 2), 16);
        }
        return b;
    }
}

// Stands in for the command protocol the lock service shares with its V2 padlocks and fobs
// ("2P-2.8" / "2F-2.8"): the one place where the stand-in server (v2/lock/unlock, v2/fob/sync,
// v2/upload) and the stand-in devices agree on the packets the app relays between them.
//
// Session: the 20 bytes a V2 device shows in its STATE characteristic for one connection (the app
// sends them as 40 hex characters). Device key: 16 bytes device and server share; the factory key
// deviceKey(mac).
// Command (server -> app -> device), 20 bytes, 40 hex characters in the server's reply:
//   [0] op: OP_UNLOCK, OP_FOB_CLEAR or OP_FOB_ADD   [1] index   [2] count of commands
//   [3..11] argument: unlock = server time (4 bytes, seconds, big-endian) + 5 zeros; fob clear =
//           zeros; fob add = lock MAC (6 bytes) + fobCode(lock's device key, fob MAC) (3 bytes)
//   [12..19] tag = first 8 bytes of HMAC-SHA256(device key, session + bytes 0..11)
// The device answers every command with a notification 0x51 + status: ACK (more follow), DONE
// 0x60 for the last command (the app's success marker, once its queue is empty), REFUSED for a bad
// tag (other key or session) or a bad index/count. A fob then sends 0x51 + FOB_STORED 0x64 once its
// codes are stored (the app drops the link and reports CODESADDED).
// Report (device -> app -> server through v2/upload), 20 bytes: [0] 0x50 [1] EVENT_UNLOCKED or
// EVENT_LOCKED [2..3] battery in mV, big-endian [4..11] zeros [12..19] tag as above.
package com.belsato.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class V2Commands {
    public static final byte OP_UNLOCK = 0x01, OP_FOB_CLEAR = 0x02, OP_FOB_ADD = 0x03;
    public static final byte ACK = 0x01, DONE = 0x60, FOB_STORED = 0x64, REFUSED = (byte) 0xE1;
    public static final byte EVENT_UNLOCKED = 0x01, EVENT_LOCKED = 0x02;

    private V2Commands() {
    }

    /** A command a device accepted. */
    public static final class Command {
        public byte op;
        public int index, count;
        public byte[] arg;

        /** OP_FOB_ADD: the lock's MAC, "AA:BB:CC:DD:EE:FF". */
        public String lockMac() {
            return mac(arg);
        }

        /** OP_FOB_ADD: the code that lock expects from this fob (6 hex characters). */
        public String fobCode() {
            return hex(Arrays.copyOfRange(arg, 6, 9));
        }
    }

    /** A report the server accepted. */
    public static final class Report {
        public byte event;
        public int battery;
    }

    /** The factory key of the V2 device with this MAC, 32 hex characters. */
    public static String deviceKey(String mac) {
        return hex(Arrays.copyOf(hmac("stub-v2-factory".getBytes(StandardCharsets.UTF_8), macBytes(mac)), 16));
    }

    /** The code a V2 lock (by its device key) expects from a fob (by its MAC), 6 hex characters. */
    public static String fobCode(String lockKeyHex, String fobMac) {
        return hex(Arrays.copyOf(hmac(unhex(lockKeyHex), macBytes(fobMac)), 3));
    }

    /** The unlock command for one session of a V2 lock. */
    public static List<String> unlock(String deviceKeyHex, String sessionHex, long timeSeconds) {
        byte[] arg = Arrays.copyOf(unhex(String.format("%08X", timeSeconds & 0xFFFFFFFFL)), 9);
        return sign(deviceKeyHex, sessionHex, new byte[] {OP_UNLOCK}, Arrays.asList(arg));
    }

    /**
     * The commands for one session of a V2 fob: OP_FOB_CLEAR, then one OP_FOB_ADD for each lock it
     * is paired with, each given as {lock MAC, lock device key hex}.
     */
    public static List<String> sync(String fobKeyHex, String fobMac, String sessionHex, List<String[]> locks) {
        byte[] ops = new byte[locks.size() + 1];
        List<byte[]> args = new ArrayList<>();
        ops[0] = OP_FOB_CLEAR;
        args.add(new byte[9]);
        for (int k = 0; k < locks.size(); k++) {
            ops[k + 1] = OP_FOB_ADD;
            byte[] a = Arrays.copyOf(macBytes(locks.get(k)[0]), 9);
            System.arraycopy(unhex(fobCode(locks.get(k)[1], fobMac)), 0, a, 6, 3);
            args.add(a);
        }
        return sign(fobKeyHex, sessionHex, ops, args);
    }

    private static List<String> sign(String keyHex, String sessionHex, byte[] ops, List<byte[]> args) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < ops.length; k++) {
            byte[] c = new byte[20];
            c[0] = ops[k];
            c[1] = (byte) k;
            c[2] = (byte) ops.length;
            System.arraycopy(args.get(k), 0, c, 3, 9);
            System.arraycopy(tag(keyHex, sessionHex, c), 0, c, 12, 8);
            out.add(hex(c));
        }
        return out;
    }

    /** Device side: the command if it was made for this key and session, else null. */
    public static Command check(String deviceKeyHex, String sessionHex, byte[] packet) {
        if (packet == null || packet.length < 20 || !Arrays.equals(tag(deviceKeyHex, sessionHex, packet), Arrays.copyOfRange(packet, 12, 20))) {
            return null;
        }
        Command c = new Command();
        c.op = packet[0];
        c.index = packet[1] & 0xFF;
        c.count = packet[2] & 0xFF;
        c.arg = Arrays.copyOfRange(packet, 3, 12);
        return c.index < c.count ? c : null;
    }

    /** Device side: the notification that answers a written command. */
    public static byte[] answer(Command c) {
        byte status = c == null ? REFUSED : c.index + 1 < c.count ? ACK : DONE;
        return new byte[] {0x51, status};
    }

    /** Device side: a 0x50 report for the server. */
    public static byte[] report(String deviceKeyHex, String sessionHex, byte event, int batteryMillivolts) {
        byte[] r = {0x50, event, (byte) (batteryMillivolts >> 8), (byte) batteryMillivolts, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(tag(deviceKeyHex, sessionHex, r), 0, r, 12, 8);
        return r;
    }

    /** Server side: the report if it is genuine for this key and session, else null. */
    public static Report readReport(String deviceKeyHex, String sessionHex, String reportHex) {
        byte[] r = unhex(reportHex);
        if (r.length < 20 || r[0] != 0x50 || !Arrays.equals(tag(deviceKeyHex, sessionHex, r), Arrays.copyOfRange(r, 12, 20))) {
            return null;
        }
        Report rep = new Report();
        rep.event = r[1];
        rep.battery = ((r[2] & 0xFF) << 8) | (r[3] & 0xFF);
        return rep;
    }

    private static byte[] tag(String keyHex, String sessionHex, byte[] packet) {
        byte[] session = unhex(sessionHex), msg = Arrays.copyOf(session, session.length + 12);
        System.arraycopy(packet, 0, msg, session.length, 12);
        return Arrays.copyOf(hmac(unhex(keyHex), msg), 8);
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
        return Arrays.copyOf(unhex(mac.replace(":", "")), 6);
    }

    /** The first 6 bytes as a MAC, "AA:BB:CC:DD:EE:FF". */
    public static String mac(byte[] b) {
        return hex(Arrays.copyOf(b, 6)).replaceAll("(..)(?!$)", "$1:");
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }

    /** Hex to bytes; anything that is not hex gives no bytes. */
    public static byte[] unhex(String h) {
        if (h == null || !h.trim().matches("([0-9A-Fa-f]{2})*")) {
            return new byte[0];
        }
        byte[] b = new byte[h.trim().length() / 2];
        for (int k = 0; k < b.length; k++) {
            b[k] = (byte) Integer.parseInt(h.trim().substring(2 * k, 2 * k + 2), 16);
        }
        return b;
    }
}

// Stands in for a lock-service padlock: legacy "1P-1.0" (name NOKE06..., AES frames) or V2 "2P-2.8"
// (name NOKE2P..., server commands checked with V2Commands). It keeps open/locked, battery, and for
// a legacy lock the keys it takes, its quick-click code, whether fobs are enabled and its fob codes.
// Legacy answers: 6 unlock -> 07, 12 reset to the factory key -> 0D, 4 (key) -> 05 then 75 (new
// keys) -> 4C, 10 quick-click -> 0B, 32 fobs on/off -> 21, 45 (key) and each 47 after it -> one
// 2E record, 8 -> 09 battery, 14 -> 0F and the bootloader; a key it does not take -> 55 55 55.
// close() sends FF FF FF (legacy) or a 0x50 "locked" report (V2), at once or on the next connection.
package com.belsato.stubs.device;

import com.belsato.stubs.V2Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class LockDevice extends Device {
    public boolean open;
    public int unlocks;
    public final List<String> keys = new ArrayList<>();                 // legacy: keys it takes (12 hex)
    public final TreeMap<Integer, String> fobCodes = new TreeMap<>();   // legacy: position -> code (12 hex)
    public String quickClick = "";                                      // legacy: digits, e.g. "1212"
    public boolean fobsEnabled;
    private boolean closePending;

    LockDevice(String mac, String version, String... keyHex) {
        super(mac, version);
        for (String k : keyHex) {
            if (k != null && !k.isEmpty()) {
                keys.add(k.toUpperCase());
            }
        }
        if (keys.isEmpty()) {
            keys.add(FACTORY_KEY);
        }
        for (int p = 0; p < 8; p++) {
            fobCodes.put(p, V2Commands.hex(random(6)));
        }
    }

    @Override
    String appName() {
        return "NOKE" + (v2() ? version.substring(0, 2) : "06") + suffix();
    }

    @Override
    String bootName() {
        return version.startsWith("3P") ? "N3P_FW" : "NOKE_FW";
    }

    @Override
    byte kind() {
        return 1;
    }

    @Override
    boolean accepts(byte[] p) {
        for (String k : keys) {
            if (keyIs(p, k)) {
                return true;
            }
        }
        return false;
    }

    /** The shackle is pushed shut: reported now if connected, else on the next connection. */
    public void close() {
        open = false;
        log.add("closed");
        closePending = true;
        if (bootloader) {
            return;
        }
        for (Conn c : conns) {
            if (open(c)) {
                subscribed(c);
                return;
            }
        }
        advertiseSoon();
    }

    @Override
    void subscribed(Conn c) {
        if (closePending && !bootloader && open(c)) {
            closePending = false;
            notify(c, c.notify, v2() ? V2Commands.report(V2Commands.deviceKey(mac), V2Commands.hex(c.session), V2Commands.EVENT_LOCKED, battery)
                    : new byte[] {-1, -1, -1, -1, -1, -1, -1});
        }
    }

    @Override
    void v2(Conn c, V2Commands.Command cmd, byte[] answer) {
        if (cmd.op == V2Commands.OP_UNLOCK && answer[1] == V2Commands.DONE) {
            open = true;
            unlocks++;
            notify(c, c.notify, V2Commands.report(V2Commands.deviceKey(mac), V2Commands.hex(c.session), V2Commands.EVENT_UNLOCKED, battery));
        }
    }

    @Override
    void legacy(Conn c, int op, byte[] p) {
        if (op == 75 && c.rekey) {
            c.rekey = false;
            keys.clear();
            keys.add(V2Commands.hex(Arrays.copyOfRange(p, 0, 6)));
            keys.add(V2Commands.hex(Arrays.copyOfRange(p, 6, 12)));
            reply(c, 76);
        } else if (op == 47 && c.record >= 0 && c.record + 1 < fobCodes.size()) {
            c.record++;
            record(c);
        } else if (!accepts(p)) {
            reject(c);
        } else if (op == 6) {
            open = true;
            unlocks++;
            reply(c, 7);
        } else if (op == 12) {
            keys.clear();
            keys.add(FACTORY_KEY);
            reply(c, 13);
        } else if (op == 4) {
            c.rekey = true;
            reply(c, 5);
        } else if (op == 10) {
            int n = p[6], mask = (p[7] & 0xFF) << 8 | p[8] & 0xFF;
            StringBuilder digits = new StringBuilder();
            for (int k = n - 1; k >= 0; k--) {
                digits.append((mask >> k & 1) == 1 ? '2' : '1');
            }
            quickClick = digits.toString();
            reply(c, 11);
        } else if (op == 32) {
            fobsEnabled = p[6] == 1;
            reply(c, 33);
        } else if (op == 45) {
            c.record = 0;
            record(c);
        } else {
            reject(c);
        }
    }

    private void record(Conn c) {
        Integer position = new ArrayList<>(fobCodes.keySet()).get(c.record);
        reply(c, c.nonce, 46, new byte[] {(byte) (int) position, (byte) fobCodes.size()}, V2Commands.unhex(fobCodes.get(position)));
    }

    @Override
    public String toString() {
        return name() + " " + mac + " " + version + (open ? " open" : " locked") + (v2() ? "" : " keys " + keys + " quick-click "
                + quickClick + " fobs " + (fobsEnabled ? "on" : "off") + " codes " + fobCodes);
    }
}

// Stands in for a lock-service key fob: legacy "1F-1.0" (name FOB06..., AES frames under the
// factory key 000102030405) or V2 "2F-2.8" (name NOKE2F..., the server's sync commands checked with
// V2Commands). It keeps the codes it holds, lock MAC -> code. Legacy answers: 12 reset (clears the
// codes) -> 0D, 40 set a lock's code -> 29, 48 remove a lock -> 31, 8 -> 09 battery, 14 -> 0F and the
// bootloader NFOB_FW; a key it does not take -> 55 55 55. V2: OP_FOB_CLEAR, OP_FOB_ADD.
package com.belsato.stubs.device;

import com.belsato.stubs.V2Commands;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class FobDevice extends Device {
    public String key = FACTORY_KEY;
    public final Map<String, String> codes = new LinkedHashMap<>();

    FobDevice(String mac, String version, String... keyHex) {
        super(mac, version);
        if (keyHex.length > 0 && keyHex[0] != null && !keyHex[0].isEmpty()) {
            key = keyHex[0].toUpperCase();
        }
    }

    @Override
    String appName() {
        return v2() ? "NOKE2F" + suffix() : "FOB06" + suffix();
    }

    @Override
    String bootName() {
        return "NFOB_FW";
    }

    @Override
    byte kind() {
        return 2;
    }

    @Override
    boolean accepts(byte[] p) {
        return keyIs(p, key);
    }

    @Override
    void v2(Conn c, V2Commands.Command cmd, byte[] answer) {
        if (cmd.op == V2Commands.OP_FOB_CLEAR) {
            codes.clear();
        } else if (cmd.op == V2Commands.OP_FOB_ADD) {
            codes.put(cmd.lockMac(), cmd.fobCode());
        }
        if (answer[1] == V2Commands.DONE) {
            notify(c, c.notify, new byte[] {0x51, V2Commands.FOB_STORED});
        }
    }

    @Override
    void legacy(Conn c, int op, byte[] p) {
        String lockMac = V2Commands.mac(p);
        if (op == 40 && p.length >= 12) {
            codes.put(lockMac, V2Commands.hex(Arrays.copyOfRange(p, 6, 12)));
            reply(c, 41);
        } else if (op == 48 && p.length >= 6) {
            codes.remove(lockMac);
            reply(c, 49);
        } else if (op == 12 && accepts(p)) {
            codes.clear();
            reply(c, 13);
        } else {
            reject(c);
        }
    }

    @Override
    public String toString() {
        return name() + " " + mac + " " + version + " codes " + codes;
    }
}

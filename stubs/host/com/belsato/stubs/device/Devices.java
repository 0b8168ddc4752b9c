// Stands in for the lock service's hardware around the phone: makes the padlock and fob stand-ins
// (LockDevice, FobDevice) and keeps them by MAC for the host runner and tests.
//
//   LockDevice lock = Devices.lock("C0:FF:EE:00:00:01", "1P-1.0");      // new: factory key only
//   LockDevice mine = Devices.fromServer("C0:FF:EE:00:00:02");          // as the stand-in server knows it
//   lock.advertise();          // one scan result to the app's scanner now (false: not scanning)
//   lock.open / keys / quickClick / fobCodes, lock.close(), lock.silent = true, lock.enterBootloader()
// MACs are upper case, as the app keys AppController.locks.
package com.belsato.stubs.device;

import com.belsato.stubs.server.StubServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Devices {
    private static final Map<String, Device> BY_MAC = new LinkedHashMap<>();

    private Devices() {
    }

    /** A padlock; version "1P-1.0" or "2P-2.8"; keyHex: the legacy keys it takes (none: the factory key). */
    public static LockDevice lock(String mac, String version, String... keyHex) {
        return add(new LockDevice(mac, version, keyHex));
    }

    /** A fob; version "1F-1.0" or "2F-2.8"; keyHex: its legacy key (none: the factory key). */
    public static FobDevice fob(String mac, String version, String... keyHex) {
        return add(new FobDevice(mac, version, keyHex));
    }

    /** The padlock the stand-in server has under this MAC (StubServer.lock): its version, keys, quick-click and fob codes. */
    public static LockDevice fromServer(String mac) {
        Map<String, Object> info = StubServer.lockInfo(mac);
        LockDevice lock = lock(mac, (String) info.get("version"), (String) info.get("sharedLockKey"), (String) info.get("lockKey"));
        lock.quickClick = String.valueOf(info.get("quickClick"));
        Map<?, ?> codes = (Map<?, ?>) info.get("fobCodes");
        if (codes != null && !codes.isEmpty()) {
            lock.fobCodes.clear();
            for (Map.Entry<?, ?> e : codes.entrySet()) {
                lock.fobCodes.put(Integer.valueOf(String.valueOf(e.getKey())), String.valueOf(e.getValue()));
            }
        }
        return lock;
    }

    private static <T extends Device> T add(T device) {
        if (!device.mac.equals(device.mac.toUpperCase())) {
            throw new IllegalArgumentException("MAC must be upper case: " + device.mac);
        }
        BY_MAC.put(device.mac, device);
        return device;
    }

    public static Collection<Device> all() {
        return new ArrayList<>(BY_MAC.values());
    }

    /** Every device advertises once now; returns those the app's scanner saw. */
    public static List<Device> advertiseAll() {
        List<Device> seen = new ArrayList<>();
        for (Device d : all()) {
            if (d.advertise()) {
                seen.add(d);
            }
        }
        return seen;
    }

    /** Forgets every device (call between tests). */
    public static void reset() {
        BY_MAC.clear();
    }
}

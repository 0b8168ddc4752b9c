package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * A lock as the server and the local cache know it.
 */
public class LockDetails implements Serializable {
    public int id;
    public String keyName;
    public String mac;
    public String version;          // "1P-1.0", "2P-2.8"
    public String quickClickCode;
    public String lockKey;
    public String sharedLockKey;
    public Integer autoUnlock;      // 1 = one-step
    public String pictureUrl;
    public Integer notification;    // on (1) or off (0)
    public String serial;
    public int owned;               // 1 owned, 0 shared with me
    public String fobCodesRefreshState;
    public int fobCodesAvailable;
    public String qcCodesRefreshState;
    public int qcCodesAvailable;
    public int battery;
    public String psk;
    public String unlockCommand;
    public String shareType;
    public int online;
    public int allDay;
    public String startDay;
    public String endDay;
    public String startTime;
    public String endTime;
    public String repeatDays;
    public Object lockState;
    public int accessCount;
    public int lockRevision;
    public boolean isFound;         // seen nearby by the scan (list row state)
    public boolean isConnected;     // connected over Bluetooth (list row state)

    public LockDetails() {
    }
}

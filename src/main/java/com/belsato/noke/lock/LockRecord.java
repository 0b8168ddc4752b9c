/*
 * Holds a fob's id, name, MAC, serial and version string.
 */
package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * A fob.
 */
public class LockRecord implements Serializable {
    public int fobId;
    public String name;
    public String mac;
    public String serial;
    public String version;          // "1F-1.0", "2F-2.8"

    public LockRecord() {
    }

    public String getVersionWithoutPrefix() {
        if (version == null) {
            return "";
        }
        // "2F-2.8" gives "2.8"; without a dash indexOf returns -1, so the whole string is
        // returned.
        return version.substring(version.indexOf('-') + 1);
    }
}

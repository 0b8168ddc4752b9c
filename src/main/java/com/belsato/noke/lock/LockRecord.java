package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * A fob.
 */
public class LockRecord implements Serializable {
    public int version;             // fob id
    public String name;
    public String address;          // MAC address
    public String token;            // serial
    public String code;             // version ("1F-1.0", "2F-2.8")

    public LockRecord() {
    }

    public String getCodeWithoutPrefix() {
        if (code == null) {
            return "";
        }
        return code.substring(code.indexOf('-') + 1);
    }
}

/*
 * Holds one fob-lock link row: the link, fob and lock ids, the code's position, and MACs, names
 * and picture for display.
 */
package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * A link between a fob and a lock.
 */
public class Fob implements Serializable {
    public int linkId;
    public int fobId;
    public int lockFobCodePos;
    public int lockId;
    public String fobMac;
    public String fobName;
    public String lockFobCode;
    public String lockMac;
    public String lockName;
    public String lockPictureUrl;

    public Fob() {
    }
}

package com.belsato.noke.services;

import java.io.Serializable;

/**
 * One queued write to a lock.
 */
public class SessionKeys implements Serializable {

    public byte[] payload;          // server command for a V2 lock or fob
    public byte[] legacyPayload;    // encrypted frame for a "1P-1.0" / "1F-1.0" device
    public byte[] sessionKey;
}

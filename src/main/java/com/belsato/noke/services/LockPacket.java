package com.belsato.noke.services;

import java.io.Serializable;

/**
 * The fields of the last frame a legacy lock sent, and the values of the next one to send.
 */
public class LockPacket implements Serializable {

    public byte subOpcode;          // frame length
    public byte opcode;
    public byte messageType;
    public int timestamp;
    public byte statusCode;
    public byte errorCode;
    public byte payloadType;
    public byte recordIndex;
    public byte recordCount;
    public byte lockCount;          // count of locks on a fob

    public byte[] deviceId = new byte[4];
    public byte[] nonce = new byte[6];
    public byte[] battery = new byte[2];        // battery level bytes
    public byte[] reserved = new byte[2];
    public byte[] signature = new byte[10];
    public byte[] encryptedPayload = new byte[6];
    public byte[] peerAddress = new byte[6];
    public byte[] authKey = new byte[6];
    public byte[] sessionKey = new byte[6];
}

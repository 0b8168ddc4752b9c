package com.belsato.noke.services;

import java.util.UUID;

/**
 * Byte and hex utilities for the lock protocol, and the GATT UUIDs of the lock.
 */
public class ByteUtils {

    // Main lock service (advertised by legacy locks): state (read), write and notify characteristics
    public static final UUID SERVICE_UUID = UUID.fromString("bed00001-a42b-11e5-8f19-0002a5d5c51b");
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("bed00002-a42b-11e5-8f19-0002a5d5c51b");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("bed00003-a42b-11e5-8f19-0002a5d5c51b");
    public static final UUID STATE_CHAR_UUID = UUID.fromString("bed00004-a42b-11e5-8f19-0002a5d5c51b");

    // Service of a device in firmware-update mode, with its notify characteristic
    public static final UUID ALT_SERVICE_UUID = UUID.fromString("1bc50001-0200-d29e-e511-446c609db825");
    public static final UUID ALT_NOTIFY_CHAR_UUID = UUID.fromString("1bc50002-0200-d29e-e511-446c609db825");

    // Client characteristic configuration descriptor
    public static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * "0a1b" gives {0x0A, 0x1B}. Null or "" gives an empty array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }

    /**
     * Two uppercase hex characters per byte, as the service writes them.
     */
    public static String bytesToHex(byte[] bytes) {
        return NewNokeBluetoothService.bytesToHex(bytes);
    }

    public static void copyBytes(byte[] dest, byte[] source, int length) {
        System.arraycopy(source, 0, dest, 0, length);
    }

    public static void copyBytes(byte[] dest, int destOffset, byte[] source, int sourceOffset, int length) {
        System.arraycopy(source, sourceOffset, dest, destOffset, length);
    }

    public static void copyRange(byte[] dest, int destOffset, byte[] source, int sourceOffset, int length) {
        System.arraycopy(source, sourceOffset, dest, destOffset, length);
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}

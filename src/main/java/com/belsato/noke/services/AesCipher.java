package com.belsato.noke.services;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One AES-128 block (ECB, no padding), worked in place on data[0..16). Bytes past 16 are left alone.
 * Mode 0 encrypts, 1 decrypts.
 */
public class AesCipher {

    public static void crypt(byte[] data, byte[] key, byte mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
            byte[] block = cipher.doFinal(data, 0, 16);
            System.arraycopy(block, 0, data, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

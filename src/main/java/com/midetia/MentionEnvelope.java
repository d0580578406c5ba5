/*
 * Seals bytes in an AES-GCM envelope laid out as an eight-byte marker, a 12-byte IV, then the
 * ciphertext with its 16-byte tag. The caller's data is bound in as additional authenticated data,
 * so decrypt succeeds only with the same key, the same data and a matching size limit. isEncrypted
 * checks the marker alone, not authenticity.
 */
package com.midetia;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class MentionEnvelope {
    private static final byte[] MAGIC = {'M', 'E', 'N', 'T', 'I', 'O', 'N', '1'};
    private static final int IV_BYTES = 12;
    /**
     * 8 + 12 + 16 = 36 bytes, the size of an envelope whose plaintext is empty.
     */
    public static final int OVERHEAD = MAGIC.length + IV_BYTES + 16;

    private MentionEnvelope() {}

    public static boolean isEncrypted(byte[] value) {
        if (value.length < MAGIC.length) return false;
        for (int index = 0; index < MAGIC.length; index++) {
            if (value[index] != MAGIC[index]) return false;
        }
        return true;
    }

    public static byte[] encrypt(byte[] plain, SecretKey key, byte[] data, int maximum)
            throws GeneralSecurityException {
        // decrypt bounds the envelope by the same maximum, so both calls must use matching limits.
        if (plain.length > maximum) throw new GeneralSecurityException("Protected data is too large.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the provider generates one; it must be 12 bytes because decrypt
        // reads exactly that many.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(data);
        byte[] iv = cipher.getIV();
        if (iv.length != IV_BYTES) throw new GeneralSecurityException("Unsupported encryption nonce.");
        byte[] encrypted = cipher.doFinal(plain);
        byte[] value = new byte[MAGIC.length + IV_BYTES + encrypted.length];
        System.arraycopy(MAGIC, 0, value, 0, MAGIC.length);
        System.arraycopy(iv, 0, value, MAGIC.length, IV_BYTES);
        System.arraycopy(encrypted, 0, value, MAGIC.length + IV_BYTES, encrypted.length);
        return value;
    }

    public static byte[] decrypt(byte[] value, SecretKey key, byte[] data, int maximum)
            throws GeneralSecurityException {
        // With maximum 100, only envelopes of 36 to 136 bytes are accepted.
        if (!isEncrypted(value) || value.length < OVERHEAD || value.length > OVERHEAD + maximum)
            throw new GeneralSecurityException("Invalid protected file.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag matches the 16 bytes counted in OVERHEAD.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                128, Arrays.copyOfRange(value, MAGIC.length, MAGIC.length + IV_BYTES)));
        cipher.updateAAD(data);
        // The tag is verified here; a wrong key, different data or altered bytes throw a
        // GeneralSecurityException.
        return cipher.doFinal(value, MAGIC.length + IV_BYTES, value.length - MAGIC.length - IV_BYTES);
    }
}

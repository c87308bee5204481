package com.torrotro.deployit.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts the passwords stored in the configuration with the password encryption key.
 * Encrypted values read "{aes}" followed by the Base64 of the IV and the cipher text.
 */
public class PasswordEncrypter {
    private static final String PREFIX = "{aes}";
    /**
     * A 12-byte IV, the usual GCM nonce length, is drawn fresh for every value.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Must be set by init before any encrypted value is encrypted or decrypted.
     */
    private static SecretKey key;

    public static void init(SecretKey passwordEncryptionKey) {
        key = passwordEncryptionKey;
    }

    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // GCM must never reuse an IV with one key. A new IV per call also makes the same
            // password encrypt differently each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag is appended to the cipher text. "pw" becomes 12 IV + 2 text + 16 tag
            // = 30 bytes, which is 40 Base64 characters after "{aes}".
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt password", e);
        }
    }

    /**
     * A value that is not in the encrypted form is returned as it is.
     */
    public static String decrypt(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the rest is cipher text plus tag. A wrong key or
            // an altered value fails the tag check, a GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt password", e);
        }
    }
}

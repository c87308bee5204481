package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Generates the key store that holds the password encryption key.
 */
public class DeployitKeyStore {
    static final String KEY_STORE_FILE_NAME = "repository-keystore.jceks";
    static final String KEY_STORE_TYPE = "JCEKS";
    static final String PASSWORD_ENCRYPTION_KEY_ALIAS = "deployit-passwordencryption-key";

    /**
     * Null until generateRandomKeyStore has succeeded in this JVM.
     */
    private static SecretKey passwordEncryptionKey;

    /**
     * Writes a new random AES key into dir/repository-keystore.jceks. A null or empty password is
     * allowed, so no password has to be asked for when the server starts.
     */
    public static void generateRandomKeyStore(File dir, String password) {
        final char[] passwordChars = toChars(password);
        final File keyStoreFile = new File(dir, KEY_STORE_FILE_NAME);
        // If the directory cannot be made, opening the file fails and that surfaces as
        // DeployitKeyStoreException.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(keyStoreFile)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);
            SecretKey key = keyGenerator.generateKey();

            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            // Loading from null creates an empty store. The one password protects both the entry
            // and the file, and DeployitKeys reads both with it.
            keyStore.load(null, passwordChars);
            keyStore.setEntry(PASSWORD_ENCRYPTION_KEY_ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(passwordChars));
            keyStore.store(out, passwordChars);
            // Set only after the store has been written.
            passwordEncryptionKey = key;
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Cannot generate the key store " + keyStoreFile, e);
        }
    }

    public static SecretKey getPasswordEncryptionKey() {
        return passwordEncryptionKey;
    }

    /**
     * A null password becomes an empty one, so storing and reading agree.
     */
    static char[] toChars(String password) {
        return password == null ? new char[0] : password.toCharArray();
    }
}

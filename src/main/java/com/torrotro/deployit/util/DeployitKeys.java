package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.crypto.SecretKey;

/**
 * Reads the password encryption key from the key store under conf.
 */
public class DeployitKeys {

    /**
     * A null password reads as an empty one, the password of a key store generated without one.
     */
    public static SecretKey getPasswordEncryptionKey(String password) {
        final char[] passwordChars = DeployitKeyStore.toChars(password);
        // Relative to the working directory, so this finds only a store generated into "conf"
        // under it.
        final File keyStoreFile = new File("conf", DeployitKeyStore.KEY_STORE_FILE_NAME);
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance(DeployitKeyStore.KEY_STORE_TYPE);
            // A wrong password makes load or getKey throw, and a missing file fails when it is
            // opened; both become DeployitKeyStoreException. getKey returns null when no entry has
            // the alias.
            keyStore.load(in, passwordChars);
            return (SecretKey) keyStore.getKey(DeployitKeyStore.PASSWORD_ENCRYPTION_KEY_ALIAS, passwordChars);
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Cannot read the password encryption key from " + keyStoreFile, e);
        }
    }
}

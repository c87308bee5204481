/*
 * Reads and writes the server configuration as a Java properties file, encrypting the password
 * keys on write and decrypting them on read when asked to. Writing works on a copy of the
 * properties, so the configuration in memory keeps its plain values. Reading overlays the file
 * onto a configuration, with or without defaults, and marks it as no longer new. Decryption can be
 * deferred, leaving the passwords encrypted until the encryption key is known.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The properties file that holds the server configuration; passwords are stored encrypted.
 */
public class ServerConfigFile {
    private final File file;

    public ServerConfigFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public String getName() {
        return file.getName();
    }

    @Override
    public String toString() {
        return file.getPath();
    }

    /**
     * PasswordEncrypter must be initialised first.
     */
    public void writeConfiguration(ServerConfiguration configuration) {
        Properties properties = new Properties();
        // This is a copy, so the encryption below does not replace the plain passwords the caller
        // still holds.
        properties.putAll(configuration.properties);
        for (String key : ServerConfiguration.ENCRYPTED_KEYS) {
            if (properties.containsKey(key)) {
                properties.setProperty(key, PasswordEncrypter.encrypt(properties.getProperty(key)));
            }
        }
        // The absolute form has a parent even for a bare file name, whose relative File has none;
        // missing directories such as conf are created.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Server configuration");
        } catch (IOException e) {
            throw new RuntimeException("Cannot write the configuration to " + file, e);
        }
    }

    public void readIntoConfiguration(ServerConfiguration configuration) {
        readIntoConfiguration(configuration, true);
    }

    public ServerConfiguration loadConfig() {
        return loadConfig(true, true);
    }

    /**
     * @param decryptPasswords whether the passwords are decrypted now; otherwise they stay encrypted
     *                         until {@link ServerConfiguration#loadEncryptedPasswords()} is called
     * @param withDefaults     whether default values fill the keys missing from the file
     */
    public ServerConfiguration loadConfig(boolean decryptPasswords, boolean withDefaults) {
        // Without defaults, keys absent from the file stay absent, so getHttpPort, for example,
        // returns 0 instead of 4516.
        final ServerConfiguration configuration = withDefaults ? new ServerConfiguration() : new ServerConfiguration(new Properties());
        return readIntoConfiguration(configuration, decryptPasswords);
    }

    private ServerConfiguration readIntoConfiguration(ServerConfiguration configuration, boolean decryptPasswords) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read the configuration from " + file, e);
        }
        configuration.load(properties);
        configuration.newConfiguration = false;
        // Decryption needs PasswordEncrypter initialised; ServerLauncher defers it because the
        // repository key store password may first have to be read from this same file.
        if (decryptPasswords) {
            configuration.loadEncryptedPasswords();
        }
        return configuration;
    }
}

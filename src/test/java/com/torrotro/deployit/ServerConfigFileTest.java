/*
 * Checks how the server configuration is written and read. Before each test, a key store with
 * password "pw" is generated under conf and its key is read back into PasswordEncrypter. That
 * order is needed because the key must exist before it is read, and the encrypter must hold it
 * before any password is written or decrypted.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServerConfigFileTest {
    /**
     * Shared by both tests; it reads and writes conf/server.conf.
     */
    private final ServerConfigFile configFile = new ServerConfigFile(Launcher.CONFIG);

    @Before
    public void initialiseKey() {
        Launcher.cleanWorkingDirectory();
        // Also creates the conf directory, so the configuration can later be written into it.
        DeployitKeyStore.generateRandomKeyStore(new File("conf"), "pw");
        PasswordEncrypter.init(DeployitKeys.getPasswordEncryptionKey("pw"));
    }

    @Test
    public void passwordsRoundTripEncryptedAndPlainValuesReadAsPlain() throws Exception {
        final ServerConfiguration configuration = new ServerConfiguration();
        configuration.setKeyStorePassword("storesecret");
        configFile.writeConfiguration(configuration);
        final String written = Files.readString(Launcher.CONFIG.toPath());
        // The file holds only the encrypted form, never the plain password.
        assertFalse(written, written.contains("storesecret"));

        // Loaded this way, the password keeps its "{aes}" form until loadEncryptedPasswords
        // decrypts it.
        final ServerConfiguration encrypted = configFile.loadConfig(false, false);
        assertTrue(encrypted.getKeyStorePassword().startsWith("{aes}"));
        encrypted.loadEncryptedPasswords();
        assertEquals("storesecret", encrypted.getKeyStorePassword());

        // Replaces the whole file with one unencrypted value; decrypt returns values without the
        // prefix as they are.
        Files.writeString(Launcher.CONFIG.toPath(), "truststore.password=plain\n");
        final ServerConfiguration plain = configFile.loadConfig();
        assertEquals("plain", plain.getTrustStorePassword());
        // threads.max is absent from the file, so the default of 150 is used.
        assertEquals(150, plain.getMaxThreads());
        assertFalse(plain.isNewConfiguration());
        assertNull(configFile.loadConfig(true, false).getJcrRepositoryPath());
    }

    @Test
    public void derivesTheServerUrlFromSslBindAddressPortAndContextRoot() {
        final ServerConfiguration configuration = new ServerConfiguration();
        // Defaults: no SSL gives http, with localhost, port 4516 and root "/".
        assertEquals("http://localhost:4516/", configuration.getDerivedServerUrl());
        configuration.setSsl(true);
        configuration.setHttpBindAddress("example.org");
        configuration.setWebContextRoot("/deployit");
        // SSL switches the scheme to https, the bind address becomes the host, the default port
        // stays, and the context root is appended.
        assertEquals("https://example.org:4516/deployit", configuration.getServerUrl());
    }
}

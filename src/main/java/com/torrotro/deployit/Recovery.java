/*
 * Base for interactive repository recovery tools. Construction loads the server configuration,
 * sets up password encryption from the repository keystore password and boots the local
 * environment. run then asks the operator for confirmation before calling the subclass's recover
 * step. The keystore password from the launch options wins over the one in the configuration, both
 * here and in run. A key-loading failure aborts construction with an exception, but in run it only
 * ends with a message.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.Console;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Recovery {
    private final ServerLaunchOptions launchOptions;

    protected final ServerConfiguration serverConfiguration;

    public Recovery(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        this.launchOptions = launchOptions;
        this.serverConfiguration = initializeConfig(serverConfigFile);

        LocalBooter.boot();
    }

    /**
     * PasswordEncrypter is initialised before loadEncryptedPasswords is called, so the encryption
     * key is in place when the configuration's encrypted passwords are loaded.
     */
    private ServerConfiguration initializeConfig(ServerConfigFile serverConfigFile) {
        ServerConfiguration configuration = serverConfigFile.loadConfig(false, false);

        // a password given on the command line takes precedence over the config file
        String password = this.launchOptions.getRepositoryKeystorePassword();
        String repositoryKeyStorePassword = (password != null) ? password : configuration.getRepositoryKeyStorePassword();

        try {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            System.out.println("Could not load the encryption key. Cannot start the recovery.");
            // Rethrown after printing, so no Recovery object is created without a working key.
            throw e;
        }
        configuration.loadEncryptedPasswords();
        return configuration;
    }


    /**
     * Implemented by subclasses; it is called only from run, after the operator has confirmed and
     * the key has been initialised.
     */
    protected abstract void recover();



    /**
     * Asks for confirmation first, then re-initialises the key from the command-line password,
     * or else the config file password; a key failure prints a message and returns without
     * recovering.
     */
    public void run() {
        displayWarning();
        try {
            String password = this.launchOptions.getRepositoryKeystorePassword();
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey((password != null) ? password : serverConfiguration.getRepositoryKeyStorePassword());

            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            System.out.println("Could not load the encryption key.");
            return;
        }
        recover();
    }

    private void displayWarning() {
        System.out.println("*** We're going to attempt to run a recovery process on your repository. ***");
        System.out.println("***    It is HIGHLY recommended to make a backup before you proceed.     ***");
        System.out.println("***                 Are you sure you wish to continue?                   ***");
        Console console = System.console();
        // Without an attached console no answer can be read, so the process refuses to go on
        // rather than recover without confirmation.
        if( console == null ) {
            throw new IllegalStateException("Not running in interactive mode, please run recovery from a console. Quitting now.");
        }

        String answer = console.readLine("Please enter 'yes' if you wish to continue. [no] > ");
        // Any answer other than yes, in any letter case, ends the JVM with exit code 99 before
        // recovery starts. Pressing Enter alone gives an empty string, which also exits.
        if (!answer.equalsIgnoreCase("yes")) {
            System.exit(99);
        }
    }



    private static final Logger logger = LoggerFactory.getLogger(Recovery.class);
}

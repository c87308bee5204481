/*
 * Runs an interactive console setup for a server, or a non-interactive reinitialization when the
 * launch options ask for one, and writes the result to a server configuration file. run boots the
 * local environment and then takes one of two paths. reinitialize applies defaults and rewrites
 * the file. runComplete walks a chain of prompts, and each prompt reads and updates the shared
 * ServerConfiguration field. Decisions that are not configuration values (keystore generation,
 * repository initialization, a new password encryption key) are held in fields and acted on only
 * after the final review is confirmed. Subclasses supply repository initialization, which runs
 * after the written configuration has been reloaded.
 */
package com.torrotro.deployit.setup;

import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.ServerLaunchOptions;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

import static com.torrotro.deployit.setup.SetupHelperMethods.getBooleanResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.getStringResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.getValidIntegerResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.getValidNotEmptyStringResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.printEmptyLine;

/**
 * Subclasses provide only initializeRepository; the prompt order, saving, reloading and key
 * handling are fixed here.
 */
public abstract class Setup {
    private final String serverName;
    private final ServerConfigFile serverConfigFile;
    private final ServerLaunchOptions launchOptions;
    /**
     * Shared state of the whole flow: each ask method reads the current value to pick what it
     * offers and writes the answer back; after saving it is replaced by a fresh load of the file.
     */
    protected ServerConfiguration configuration;
    /**
     * When false, the importable packages prompt is skipped, the fixed value importablePackages is
     * stored instead, and the review omits the line.
     */
    private boolean askImportablePackagesPath = true;
    /**
     * Off by default, so the public URL prompt and its review line appear only when a caller turns
     * this on.
     */
    private boolean askServerUrl = false;
    protected boolean storeRepositoryIdWhenInitializingJcr = false;

    /**
     * Set only by askToGenerateKeys and starts false; when true after confirmation, keytool is run
     * against the configured keystore path.
     */
    private boolean generateKeyStore;
    /**
     * Decided in askToInitializeJcr; it controls whether initializeRepository runs after saving on
     * the interactive path.
     */
    private boolean initializeJcrRepository;
    /**
     * Asked only when the repository is to be initialized; on confirmation it selects a freshly
     * generated random keystore under conf instead of loading the existing key.
     */
    private boolean generatePasswordEncryptionKey;
    /**
     * Read from the confirmed password prompt and may be empty, which the prompt text presents as
     * avoiding a password prompt at server start.
     */
    private String passwordEncryptionKeyPassword;
    /**
     * Not read in this class; subclasses can use these fields when initializing the repository.
     */
    protected String repositoryId;
    protected String repositoryName = "deployit";

    /**
     * Never set in this class; subclasses can set it in initializeRepository, and callers read it
     * through isJcrRepositoryInitialized.
     */
    protected boolean jcrRepositoryInitialized = false;

    /**
     * Delegates with a new ServerConfiguration as the starting values that the prompts offer.
     */
    public Setup(final String serverName, final ServerConfigFile serverConfigFile, final ServerLaunchOptions deployitOptions) {
        this(serverName, serverConfigFile, deployitOptions, new ServerConfiguration());
    }

    /**
     * The given configuration supplies the values shown as current answers; editing an existing
     * file reads into it, and reinitialize resets it through setDefaults.
     */
    public Setup(final String serverName, final ServerConfigFile serverConfigFile, final ServerLaunchOptions deployitOptions, final ServerConfiguration defaultConfiguration) {
        this.serverName = serverName;
        this.serverConfigFile = serverConfigFile;
        this.launchOptions = deployitOptions;
        this.configuration = defaultConfiguration;
    }

    public boolean isAskImportablePackagesPath() {
        return askImportablePackagesPath;
    }

    public void setAskImportablePackagesPath(boolean askImportablePackagesPath) {
        this.askImportablePackagesPath = askImportablePackagesPath;
    }

    public void setAskServerUrl(boolean askServerUrl) {
        this.askServerUrl = askServerUrl;
    }


    /**
     * The local booter runs first in both modes, before any key handling or configuration access.
     */
    public void run() {
        LocalBooter.boot();

        // The reinitialize launch option selects the non-interactive path; otherwise the full
        // question sequence runs.
        if (launchOptions.isReinitialize()) {
            reinitialize();
        } else {
            runComplete();
        }
    }

    /**
     * Rebuilds the configuration from defaults without asking setup questions, then initializes
     * the repository and removes the task recovery file.
     */
    @SuppressWarnings("ConstantConditions")
    private void reinitialize() {
        // With force set the warning is skipped; otherwise the method returns without changes
        // unless the confirmation prompt returns true.
        if (!launchOptions.isForce()) {
            System.out.println(
                    "The -reinitialize will only work with a default repository setup; Not when you've configured " +
                            serverName + "  to integrate with a database.");
            System.out.println("Are you sure you want to continue (yes or no)?");

            if (!getBooleanResponse(false)) return;
        }

        final String repositoryKeystorePassword = launchOptions.getRepositoryKeystorePassword();
        SecretKey passwordEncryptionKey = null;
        // A repository keystore password in the launch options triggers a new random keystore
        // under conf, whose key is then used; without one, DeployitKeys is asked for the key with
        // the null password.
        if (null != repositoryKeystorePassword) {
            DeployitKeyStore.generateRandomKeyStore(new File("conf"), repositoryKeystorePassword);
            passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
        } else {
            passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeystorePassword);
        }
        // The encrypter is initialized before the configuration is written and the repository is
        // initialized, so both steps run with the key chosen above.
        PasswordEncrypter.init(passwordEncryptionKey);

        // The defaults file path may be null, in which case only the built-in defaults apply.
        useDefaultValues(launchOptions.getDefaultsFile());

        // Writing and then reloading means initializeRepository works from exactly what is in the
        // file, not from the in-memory defaults.
        serverConfigFile.writeConfiguration(configuration);
        configuration = serverConfigFile.loadConfig();
        initializeRepository();

        deleteTaskRecoveryFile();
    }


    /**
     * The simple path asks for the admin password on a new configuration, or fills missing
     * defaults on an edited one, and then asks only the repository question. The advanced path
     * asks every setting in a fixed order. SSL is asked before the port because the offered port
     * depends on it.
     */
    private void runComplete() {
        System.out.println("\nWelcome to the " + serverName + " setup.");
        System.out.println("You can always exit by typing 'exitsetup'.");
        System.out.println("To re-run this setup and make changes to the " + serverName + " configuration you can run run.cmd -setup on Windows or run.sh -setup on Unix.");

        boolean editingExistingConfiguration = false;
        // The file's values are read into configuration only when a file exists and the user
        // chooses to edit it. Answering no keeps the starting configuration without reading the
        // file.
        if (serverConfigFile.exists()) {
            if (askDoYouWantToEditTheExistingConfiguration()) {
                // The existing key is loaded with the launch option password and the encrypter
                // initialized before the file is read.
                SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
                PasswordEncrypter.init(passwordEncryptionKey);
                serverConfigFile.readIntoConfiguration(configuration);
                editingExistingConfiguration = true;
            }
        }

        if (askToUseSimpleSetup()) {
            if (!editingExistingConfiguration) {
                askAdminPassword();
            } else {
                upgradeConfigurationWithDefaultValues();
            }
            askToInitializeJcr();
        } else {
            // On an edited configuration the admin password prompt is skipped, so the stored
            // password is kept.
            if (!editingExistingConfiguration) {
                askAdminPassword();
            }
            if (askToEnableSsl()) {
                // Answering yes fixes the keystore path and passwords to built-in values;
                // answering no asks for them instead.
                if (askToGenerateKeys()) {
                    setDefaultKeyStoreSettings();
                } else {
                    askKeyStoreSettings();
                }
                if (askToEnableMutualSsl()) {
                    askTrustStoreSettings();
                }
            }
            askHttpBindAddressForJetty();
            askHttpPortForJetty();
            askWebContextRoot();
            askServerUrl();
            askMinimumAmountOfThreads();
            askMaximumAmountOfThreads();
            askJcrRepositoryPath();
            askToInitializeJcr();
            askImportablePackagesPath();
        }
        // Nothing is written unless the review is confirmed; declining prints an abort message and
        // leaves the file, keys and repository untouched.
        if (reviewAndConfirm()) {
            SecretKey passwordEncryptionKey = null;
            // A new key is generated only if the user asked for it during the repository question;
            // otherwise the existing key is loaded with the launch option password.
            if (generatePasswordEncryptionKey) {
                DeployitKeyStore.generateRandomKeyStore(new File("conf"), passwordEncryptionKeyPassword);
                passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
            } else {
                passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
            }
            PasswordEncrypter.init(passwordEncryptionKey);

            System.out.println("Saving to " + serverConfigFile);
            // The file is saved before the keystore is generated; a keystore failure only prints a
            // warning and does not undo the save.
            serverConfigFile.writeConfiguration(configuration);
            System.out.println("Configuration saved.");
            if (generateKeyStore) {
                generateKeyStore();
            }

            // The configuration is reloaded from the file before the repository is initialized, so
            // the subclass sees the saved values.
            configuration = serverConfigFile.loadConfig();
            if (initializeJcrRepository) {
                initializeRepository();
            }
            System.out.println("You can now start your " + serverName + " by executing the command run.cmd on Windows or run.sh on Unix.");
            System.out.println("Note: If your " + serverName + " is running please restart it.");
            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }
    }

    /**
     * setDefaults runs first; if a file path is given, its properties are then loaded into the
     * configuration on top of the defaults.
     */
    protected void useDefaultValues(final String defaultsFile) {
        configuration.setDefaults();
        if (null != defaultsFile) {
            File file = new File(defaultsFile);
            // A path that does not exist fails this state check before any reading happens.
            OverthereUtils.checkState(file.exists(), "The given file [%s] with defaults does not exist.", defaultsFile);

            Properties properties = new Properties();
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(file);
                properties.load(inStream);
            } catch (final IOException e) {
                // A read failure becomes an unchecked exception that carries only the file name,
                // not the cause; the stream is closed in either case.
                throw new RuntimeException("Cannot load [" + file + "] to read defaults from.");
            } finally {
                Closeables.closeQuietly(inStream);
            }

            configuration.load(properties);
        }
    }

    /**
     * An empty confirmed password falls back to the fixed value admin; any other value is stored
     * as typed.
     */
    private void askAdminPassword() {
        printEmptyLine();
        System.out.println("Please enter the admin password you wish to use for " + serverName);
        String password = SetupHelperMethods.getConfirmedPassword();
        if (Strings.isEmpty(password)) {
            System.out.println("Using default admin password.");
            configuration.setAdminPassword("admin");
        } else {
            configuration.setAdminPassword(password);
        }
    }

    private void askWebContextRoot() {
        printEmptyLine();

        System.out.println("Enter the web context root where " + serverName + " will run");
        // The answer is forced to start with a slash, so deployit becomes /deployit while
        // /deployit is kept as is.
        String contextRoot = getStringResponse("/");

        if (!contextRoot.startsWith("/")) {
            contextRoot = "/" + contextRoot;
        }
        configuration.setWebContextRoot(contextRoot);
    }


    /**
     * Does nothing unless askServerUrl was enabled.
     */
    private void askServerUrl() {
        if (!askServerUrl) {
            return;
        }
        printEmptyLine();

        System.out.println("Enter the public URL to access " + serverName);
        final String derivedUrl = configuration.getDerivedServerUrl();
        String serverUrl = getStringResponse(derivedUrl);
        // An explicit server URL is stored only when the answer differs from the derived one, so
        // accepting the derived URL leaves the stored serverUrl unchanged.
        if (!derivedUrl.equals(serverUrl)) {
            configuration.setServerUrl(serverUrl);
        }
    }

    /**
     * Used for an edited configuration under the simple setup. Zero thread counts are treated as
     * unset and become 30 and 150, and a null packages path becomes importablePackages; any other
     * stored values are kept.
     */
    private void upgradeConfigurationWithDefaultValues() {
        if (configuration.getMinThreads() == 0) {
            configuration.setMinThreads(30);
        }

        if (configuration.getMaxThreads() == 0) {
            configuration.setMaxThreads(150);
        }

        if (configuration.getImportablePackagesPath() == null) {
            configuration.setImportablePackagesPath("importablePackages");
        }
    }

    private void askMinimumAmountOfThreads() {
        printEmptyLine();

        System.out.println("Enter the minimum number of threads the HTTP server should use (recommended: 3 per client, so 30 for 10 concurrent users)");
        final int minThreads = 30;
        // A stored value of 0 counts as unset, so 30 is offered; a stored 40 is offered as 40.
        int suppliedMinThreads = (configuration.getMinThreads() == 0) ? minThreads : configuration.getMinThreads();
        configuration.setMinThreads(getValidIntegerResponse(suppliedMinThreads));
    }

    private void askMaximumAmountOfThreads() {
        printEmptyLine();

        System.out.println("Enter the maximum number of threads the HTTP server should use (recommended :3 per client, so 150 for 50 concurrent users)");
        final int maxThreads = 150;
        // Same rule as the minimum: a stored 0 offers 150, and any other stored count is offered
        // unchanged.
        int suppliedMaxThreads = (configuration.getMaxThreads() == 0) ? maxThreads : configuration.getMaxThreads();
        configuration.setMaxThreads(getValidIntegerResponse(suppliedMaxThreads));
    }

    private static boolean askToUseSimpleSetup() {
        printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out.println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");
        // The returned answer alone chooses between the simple and advanced paths in runComplete.
        return getBooleanResponse(true);
    }

    private boolean askToEnableSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");
        // A new configuration is offered SSL on; an existing one is offered its stored flag. The
        // result is read back from configuration.
        boolean suppliedSsl = configuration.isNewConfiguration() || configuration.isSsl();
        configuration.setSsl(getBooleanResponse(suppliedSsl));
        return configuration.isSsl();
    }

    private boolean askToGenerateKeys() {
        printEmptyLine();
        System.out.println("Would you like to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");
        System.out.println("Options are yes or no.");
        // The field still holds its initial false when this runs, because it is asked at most once
        // per run, so only a new configuration is offered yes.
        boolean suppliedGenerateKeys = configuration.isNewConfiguration() || generateKeyStore;
        generateKeyStore = getBooleanResponse(suppliedGenerateKeys);
        return generateKeyStore;
    }

    /**
     * These fixed values are the ones keytool is later run with when the keystore is generated.
     */
    private void setDefaultKeyStoreSettings() {
        configuration.setKeyStorePath("conf/keystore.jks");
        configuration.setKeyStorePassword("storesecret");
        configuration.setKeyStoreKeyPassword("keysecret");
    }

    private void askKeyStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the keystore?");
        // A new configuration is offered empty strings for all three values; an existing one is
        // offered its stored values.
        final String suppliedKeyStorePath = configuration.isNewConfiguration() ? "" : configuration.getKeyStorePath();
        configuration.setKeyStorePath(getStringResponse(suppliedKeyStorePath));

        printEmptyLine();
        System.out.println("What is the password to the keystore?");
        final String suppliedKeyStorePassword = configuration.isNewConfiguration() ? "" : configuration.getKeyStorePassword();
        configuration.setKeyStorePassword(getStringResponse(suppliedKeyStorePassword));

        printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        final String suppliedKeyStoreKeyPassword = configuration.isNewConfiguration() ? "" : configuration.getKeyStoreKeyPassword();
        configuration.setKeyStoreKeyPassword(getStringResponse(suppliedKeyStoreKeyPassword));
    }

    private boolean askToEnableMutualSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable mutual SSL?");
        System.out.println("Options are yes or no.");
        // A new configuration is offered mutual SSL on; otherwise the stored flag is offered.
        boolean suppliedMutualSsl = configuration.isNewConfiguration() || configuration.isMutualSsl();
        configuration.setMutualSsl(getBooleanResponse(suppliedMutualSsl));
        return configuration.isMutualSsl();
    }

    /**
     * Reached only when mutual SSL was enabled; it follows the same new-versus-stored pattern as
     * the keystore prompts.
     */
    private void askTrustStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the truststore?");
        final String suppliedTrustStorePath = configuration.isNewConfiguration() ? "" : configuration.getTrustStorePath();
        configuration.setTrustStorePath(getStringResponse(suppliedTrustStorePath));

        printEmptyLine();
        System.out.println("What is the password to the truststore?");
        final String suppliedTrustStorePassword = configuration.isNewConfiguration() ? "" : configuration.getTrustStorePassword();
        configuration.setTrustStorePassword(getStringResponse(suppliedTrustStorePassword));
    }

    private void askHttpBindAddressForJetty() {
        printEmptyLine();
        System.out.println("What http bind address would you like the server to listen on?");
        String defaultAddress = Strings.isEmpty(configuration.getHttpBindAddress()) ? "0.0.0.0" : configuration.getHttpBindAddress();
        configuration.setHttpBindAddress(getStringResponse(defaultAddress));
    }

    private void askHttpPortForJetty() {
        printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
        // The offered port depends on the SSL answer given earlier: a stored 0 with SSL on offers
        // 4517, with SSL off 4516; a nonzero stored port is offered as is.
        final int defaultPort = configuration.isSsl() ? 4517 : 4516;
        int suppliedPort = (configuration.getHttpPort() == 0) ? defaultPort : configuration.getHttpPort();
        configuration.setHttpPort(getValidIntegerResponse(suppliedPort));
    }

    private void askImportablePackagesPath() {
        if (askImportablePackagesPath) {
            printEmptyLine();
            System.out.println("Where would you like " + serverName + " to import packages from?");
            // A null stored path offers importablePackages, and the not-empty prompt keeps the
            // stored value from being blanked.
            String suppliedApplicationImportPath = (configuration.getImportablePackagesPath() == null) ? "importablePackages" : configuration.getImportablePackagesPath();
            configuration.setImportablePackagesPath(getValidNotEmptyStringResponse(suppliedApplicationImportPath));
        } else {
            configuration.setImportablePackagesPath("importablePackages");
        }
    }


    private boolean askDoYouWantToEditTheExistingConfiguration() {
        printEmptyLine();
        System.out.println("An existing " + serverName + " configuration was found. Do you want to edit it?");
        System.out.println("Options are yes or no. (selecting no will create an empty configuration)");
        // The value passed is true; the returned answer decides in runComplete whether the
        // existing file is read.
        boolean useOldConfig = getBooleanResponse(true);

        if (useOldConfig) {
            System.out.println("Editing the exisiting configuration.");
        } else {
            System.out.println("Starting configuration from scratch.");
        }
        return useOldConfig;
    }

    private void askJcrRepositoryPath() {
        printEmptyLine();
        System.out.println("Where would you like to store the JCR repository?");
        final String path;
        // A null stored path offers the relative path repository.
        if (configuration.getJcrRepositoryPath() == null) {
            path = "repository";
        } else {
            path = configuration.getJcrRepositoryPath();
        }
        String userEnteredRepoPath = getValidNotEmptyStringResponse(path);
        // The answer passes through convertAbsolutePathToFileUrlIfNeeded, so absolute paths are
        // stored as file URLs that resolveRepositoryHome later recognizes.
        configuration.setJcrRepositoryPath(convertAbsolutePathToFileUrlIfNeeded(userEnteredRepoPath));
    }

    private static String convertAbsolutePathToFileUrlIfNeeded(final String path) {
        if (path.startsWith("/") || (path.length() >= 3 && path.charAt(1) == ':' && path.charAt(2) == '\\')) {
            return "file://" + path;
        }
        return path;
    }

    private boolean askToInitializeJcr() {
        printEmptyLine();
        System.out.println("Do you want to initialize the JCR repository?");
        System.out.println("Options are yes or no.");


        // A new configuration is offered yes and an existing one no, so repositories of edited
        // configurations are not reinitialized by default.
        if (configuration.isNewConfiguration()) {
            initializeJcrRepository = getBooleanResponse(true);
        } else {
            initializeJcrRepository = getBooleanResponse(false);
        }

        // The encryption key question is asked only when the repository will be initialized, so
        // generatePasswordEncryptionKey stays false otherwise.
        if (initializeJcrRepository) {
            System.out.println(serverName + " will initialize the JCR repository.");
            askToCreatePasswordEncryptionKey();
        } else {
            System.out.println(serverName + " will NOT initialize the JCR repository.");
        }
        return initializeJcrRepository;
    }

    private boolean askToCreatePasswordEncryptionKey() {
        printEmptyLine();
        System.out.println("The password encryption key protects the passwords stored in the repository. ");
        System.out.println("Do you want to generate a new password encryption key?");
        System.out.println("Options are yes or no.");
        // When no new key is generated, passwordEncryptionKeyPassword is not set and the existing
        // key is loaded later instead.
        generatePasswordEncryptionKey = getBooleanResponse(true);
        if (generatePasswordEncryptionKey) {
            System.out.println("The password encryption key is optionally secured by a password.");
            System.out.println("Please enter the password you wish to use. (Use an empty password to avoid a password prompt when starting " + serverName + ".)");
            passwordEncryptionKeyPassword = SetupHelperMethods.getConfirmedPassword();
        }
        return generatePasswordEncryptionKey;
    }

    /**
     * Prints the collected answers, including keystore passwords when a keystore is not generated,
     * then returns the final yes or no. The value passed is true.
     */
    private boolean reviewAndConfirm() {
        printEmptyLine();
        System.out.println("Do you agree with the following settings for " + serverName + " and would you like to save them?");
        System.out.println("Changes will be saved in " + serverConfigFile.getName());
        System.out.println("\tSSL will be " + (configuration.isSsl() ? "enabled" : "disabled"));
        if (configuration.isSsl()) {
            if (generateKeyStore) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + configuration.getKeyStorePath());
                System.out.println("\tKeystore password is " + configuration.getKeyStorePassword());
                System.out.println("\tKeystore key password is " + configuration.getKeyStoreKeyPassword());
            }
        }
        System.out.println("\tHTTP bind address is " + configuration.getHttpBindAddress());
        System.out.println("\tHTTP port is " + configuration.getHttpPort());
        System.out.println("\tContext root is " + configuration.getWebContextRoot());
        if (askServerUrl) {
            System.out.println("\tPublic Server URL is " + configuration.getServerUrl());
        }

        System.out.println("\tHTTP server will use a minimum of " + configuration.getMinThreads() + " and a maximum of " + configuration.getMaxThreads() + " threads");
        try {
            // Resolves the stored repository path to an absolute file for display; a relative path
            // is resolved against the working directory. An IOException is rethrown unchecked,
            // which ends setup before anything is saved.
            System.out.println("\tJCR repository home is at " + resolveRepositoryHome().getFile().getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (initializeJcrRepository) {
            System.out.println("\tJCR repository will be initialized.");
            System.out.println("\tTask recovery file will be deleted");
        }

        if (generatePasswordEncryptionKey) {
            System.out.println("\tPassword encryption key will be generated.");
        }


        if (askImportablePackagesPath) {
            System.out.println("\tApplication import location is " + configuration.getImportablePackagesPath());
        }

        return getBooleanResponse(true);
    }

    /**
     * Runs the JDK keytool as a separate process to create an RSA key with alias jetty in a JKS
     * store, valid for 366 days, with a localhost distinguished name that includes the server
     * name.
     */
    private void generateKeyStore() {
        final String keyAlgorithm = "RSA";
        final String keyStoreKeyAlias = "jetty";
        final String dname = "CN=localhost,O=" + serverName + ",C=NL";

        try {
            final File keyStoreFile = new File(configuration.getKeyStorePath());
            // Any existing file at the path is deleted first, so the generated store holds only
            // the new key.
            if (keyStoreFile.exists()) {
                System.out.println("Existing keystore " + configuration.getKeyStorePath() + " deleted.");
                keyStoreFile.delete();
            }
            System.out.println("Generating keystore...");

            final String[] keytoolArgs = {"keytool", "-genkey", "-keyalg", keyAlgorithm, "-keystore", configuration.getKeyStorePath(), "-storetype", "JKS", "-storepass", configuration.getKeyStorePassword(), "-alias", keyStoreKeyAlias, "-keypass", configuration.getKeyStoreKeyPassword(), "-validity", "366", "-dname", dname};
            final Process p = Runtime.getRuntime().exec(keytoolArgs);
            // The process's standard output and error are each copied on their own thread, so
            // keytool cannot block on a full pipe while this thread waits; these threads are not
            // joined.
            final Thread outputThread = new Thread(new InputStreamToOutputStream(p.getInputStream(), System.out));
            outputThread.start();

            final Thread errorThread = new Thread(new InputStreamToOutputStream(p.getErrorStream(), System.err));
            errorThread.start();

            int exitValue;
            try {
                // An interrupted wait and a nonzero exit code are both turned into IOException,
                // which the outer catch reports as a warning instead of failing setup.
                exitValue = p.waitFor();
            } catch (InterruptedException exc) {
                throw new IOException(exc.toString());
            }

            if (exitValue != 0) {
                throw new IOException("keytool exited with status code " + exitValue);
            }
            System.out.println("Keystore generated.");

        } catch (IOException exc) {
            System.err.println("WARNING: Could not generate keystore " + configuration.getKeyStorePath() + ": " + exc.toString());
        }
    }

    /**
     * Called after the configuration has been written and reloaded: always in reinitialize, and in
     * runComplete only when the user chose to initialize the repository.
     */
    protected abstract void initializeRepository();

    /**
     * Copies one process stream to a console stream, with one instance per thread in
     * generateKeyStore.
     */
    private static class InputStreamToOutputStream implements Runnable {
        private InputStream in;
        private OutputStream out;

        public InputStreamToOutputStream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            OverthereUtils.write(in, out);
        }
    }


    protected Resource resolveRepositoryHome() {
        Resource repositoryHome;
        if (configuration.getJcrRepositoryPath().startsWith("file://")) {
            try {
                repositoryHome = new UrlResource(configuration.getJcrRepositoryPath());
            } catch (MalformedURLException e) {
                throw new RuntimeException("JCR Repository path is a malformed url. " + configuration.getJcrRepositoryPath());
            }
        } else {
            repositoryHome = new FileSystemResource(configuration.getJcrRepositoryPath());
        }
        return repositoryHome;
    }

    protected static void deleteTaskRecoveryFile() {
        // The recovery.dat path is relative to the working directory; a missing file is silently
        // ignored.
        final File taskRecoveryFile = new File("recovery.dat");
        if (taskRecoveryFile.exists()) {
            // A failed delete is reported on standard error rather than thrown, so reinitialize
            // still completes.
            if (taskRecoveryFile.delete()) {
                System.out.println("Task recovery file deleted");
            } else {
                System.err.println("Couldn't delete the task recovery file");
            }
        }
    }


    /**
     * Stored only; subclasses can consult the flag when initializing the repository.
     */
    public void setStoreRepositoryIdWhenInitializingJcr(final boolean storeRepositoryIdWhenInitializingJcr) {
        this.storeRepositoryIdWhenInitializingJcr = storeRepositoryIdWhenInitializingJcr;
    }

    public void setRepositoryId(final String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public void setRepositoryName(final String repositoryName) {
        this.repositoryName = repositoryName;
    }

    /**
     * Reports the flag that subclasses may set during initializeRepository; it is false until one
     * does.
     */
    public boolean isJcrRepositoryInitialized() {
        return jcrRepositoryInitialized;
    }
}

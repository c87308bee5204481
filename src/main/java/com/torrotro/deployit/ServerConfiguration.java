/*
 * Holds the server settings as string properties, with typed getters and setters that convert
 * booleans and ints to and from text. The properties object is shared within the package:
 * ServerConfigFile loads the file into it and writes it back, encrypting the keys in
 * ENCRYPTED_KEYS. loadEncryptedPasswords turns those keys back into plain text once the password
 * encrypter is ready. The newConfiguration flag stays true until the configuration has been read
 * from a file, which lets callers tell a fresh setup from an existing one.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Properties;

/**
 * The server settings, held as the properties of the config file. A new configuration carries
 * the defaults that the setup proposes.
 */
public class ServerConfiguration {
    /**
     * These are the property names as they appear in the config file; if one is renamed, an
     * existing file no longer supplies that setting.
     */
    static final String KEY_ADMIN_PASSWORD = "admin.password";
    static final String KEY_SSL = "ssl";
    static final String KEY_MUTUAL_SSL = "ssl.mutual";
    static final String KEY_KEYSTORE_PATH = "keystore.path";
    static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
    static final String KEY_KEYSTORE_KEY_PASSWORD = "keystore.keypassword";
    static final String KEY_TRUSTSTORE_PATH = "truststore.path";
    static final String KEY_TRUSTSTORE_PASSWORD = "truststore.password";
    static final String KEY_HTTP_BIND_ADDRESS = "http.bind.address";
    static final String KEY_HTTP_PORT = "http.port";
    static final String KEY_HTTP_CONTEXT_ROOT = "http.context.root";
    static final String KEY_SERVER_URL = "server.url";
    static final String KEY_MIN_THREADS = "threads.min";
    static final String KEY_MAX_THREADS = "threads.max";
    static final String KEY_JCR_REPOSITORY_PATH = "jcr.repository.path";
    static final String KEY_IMPORTABLE_PACKAGES_PATH = "importable.packages.path";
    static final String KEY_REPOSITORY_KEYSTORE_PASSWORD = "repository.keystore.password";
    static final String KEY_HIDE_INTERNALS = "hide.internals";
    /**
     * ServerLauncher passes this unchanged to the maintenance mode filter.
     */
    static final String KEY_MAINTENANCE_FORBIDDEN_PATHS = "maintenance.forbidden_paths";

    /**
     * Stored encrypted in the config file.
     */
    static final String[] ENCRYPTED_KEYS = {KEY_ADMIN_PASSWORD, KEY_KEYSTORE_PASSWORD, KEY_KEYSTORE_KEY_PASSWORD, KEY_TRUSTSTORE_PASSWORD};

    /**
     * Package-private so that ServerConfigFile can copy and overlay it directly.
     */
    final Properties properties;
    /**
     * ServerConfigFile clears it after a read; it stays true for a configuration built only from
     * defaults.
     */
    boolean newConfiguration = true;

    public ServerConfiguration() {
        this(new Properties());
        setDefaults();
    }

    ServerConfiguration(Properties properties) {
        this.properties = properties;
    }

    public void setDefaults() {
        // Clearing first makes this a reset, so only the seven defaults below remain; SSL, the
        // passwords and the server URL end up unset.
        properties.clear();
        setHttpBindAddress("0.0.0.0");
        setHttpPort(4516);
        setWebContextRoot("/");
        setMinThreads(30);
        setMaxThreads(150);
        setJcrRepositoryPath("repository");
        setImportablePackagesPath("importablePackages");
    }

    /**
     * Overlays the keys present in the given properties.
     */
    public void load(Properties overlay) {
        // Keys in the overlay replace existing values and keys absent from it keep theirs, so file
        // values win over defaults.
        properties.putAll(overlay);
    }

    /**
     * Decrypts the passwords that were read in their encrypted form.
     */
    public void loadEncryptedPasswords() {
        // The values must still be in encrypted form, as ServerConfigFile stores them; a null
        // result from decrypting removes the key through set.
        for (String key : ENCRYPTED_KEYS) {
            set(key, PasswordEncrypter.decrypt(properties.getProperty(key)));
        }
    }

    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    public String getDerivedServerUrl() {
        final String bindAddress = getHttpBindAddress();
        final String host = (Strings.isEmpty(bindAddress) || "0.0.0.0".equals(bindAddress)) ? "localhost" : bindAddress;
        return (isSsl() ? "https" : "http") + "://" + host + ":" + getHttpPort() + getWebContextRoot();
    }

    /**
     * The stored public URL, else the derived one.
     */
    public String getServerUrl() {
        // The derived URL is computed on every call, even when a stored one exists, because it is
        // passed as the default argument.
        return properties.getProperty(KEY_SERVER_URL, getDerivedServerUrl());
    }

    public void setServerUrl(String serverUrl) {
        set(KEY_SERVER_URL, serverUrl);
    }

    public void setAdminPassword(String adminPassword) {
        set(KEY_ADMIN_PASSWORD, adminPassword);
    }

    public boolean isSsl() {
        // An absent key parses as false; only the text true, in any letter case, turns SSL on.
        return Boolean.parseBoolean(properties.getProperty(KEY_SSL));
    }

    public void setSsl(boolean ssl) {
        set(KEY_SSL, Boolean.toString(ssl));
    }

    public boolean isMutualSsl() {
        return Boolean.parseBoolean(properties.getProperty(KEY_MUTUAL_SSL));
    }

    public void setMutualSsl(boolean mutualSsl) {
        set(KEY_MUTUAL_SSL, Boolean.toString(mutualSsl));
    }

    public String getKeyStorePath() {
        return properties.getProperty(KEY_KEYSTORE_PATH);
    }

    public void setKeyStorePath(String keyStorePath) {
        set(KEY_KEYSTORE_PATH, keyStorePath);
    }

    public String getKeyStorePassword() {
        return properties.getProperty(KEY_KEYSTORE_PASSWORD);
    }

    public void setKeyStorePassword(String keyStorePassword) {
        set(KEY_KEYSTORE_PASSWORD, keyStorePassword);
    }

    public String getKeyStoreKeyPassword() {
        return properties.getProperty(KEY_KEYSTORE_KEY_PASSWORD);
    }

    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        set(KEY_KEYSTORE_KEY_PASSWORD, keyStoreKeyPassword);
    }

    public String getTrustStorePath() {
        return properties.getProperty(KEY_TRUSTSTORE_PATH);
    }

    public void setTrustStorePath(String trustStorePath) {
        set(KEY_TRUSTSTORE_PATH, trustStorePath);
    }

    public String getTrustStorePassword() {
        return properties.getProperty(KEY_TRUSTSTORE_PASSWORD);
    }

    public void setTrustStorePassword(String trustStorePassword) {
        set(KEY_TRUSTSTORE_PASSWORD, trustStorePassword);
    }

    public String getHttpBindAddress() {
        return properties.getProperty(KEY_HTTP_BIND_ADDRESS);
    }

    public void setHttpBindAddress(String httpBindAddress) {
        set(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
    }

    public int getHttpPort() {
        // Stored as text; see getInt for absent and malformed values.
        return getInt(KEY_HTTP_PORT);
    }

    public void setHttpPort(int httpPort) {
        set(KEY_HTTP_PORT, Integer.toString(httpPort));
    }

    public String getWebContextRoot() {
        return properties.getProperty(KEY_HTTP_CONTEXT_ROOT);
    }

    public void setWebContextRoot(String webContextRoot) {
        set(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
    }

    public int getMinThreads() {
        return getInt(KEY_MIN_THREADS);
    }

    public void setMinThreads(int minThreads) {
        set(KEY_MIN_THREADS, Integer.toString(minThreads));
    }

    public int getMaxThreads() {
        return getInt(KEY_MAX_THREADS);
    }

    public void setMaxThreads(int maxThreads) {
        set(KEY_MAX_THREADS, Integer.toString(maxThreads));
    }

    public String getJcrRepositoryPath() {
        return properties.getProperty(KEY_JCR_REPOSITORY_PATH);
    }

    public void setJcrRepositoryPath(String jcrRepositoryPath) {
        set(KEY_JCR_REPOSITORY_PATH, jcrRepositoryPath);
    }

    public String getImportablePackagesPath() {
        return properties.getProperty(KEY_IMPORTABLE_PACKAGES_PATH);
    }

    public void setImportablePackagesPath(String importablePackagesPath) {
        set(KEY_IMPORTABLE_PACKAGES_PATH, importablePackagesPath);
    }

    /**
     * Kept in plain text; absent unless added to the config file by hand.
     */
    public String getRepositoryKeyStorePassword() {
        return properties.getProperty(KEY_REPOSITORY_KEYSTORE_PASSWORD);
    }

    public boolean isHideInternals() {
        return Boolean.parseBoolean(properties.getProperty(KEY_HIDE_INTERNALS));
    }

    /**
     * Comma-separated path:method entries, relative to the context root; none by default.
     */
    public String getMaintenanceForbiddenPaths() {
        return properties.getProperty(KEY_MAINTENANCE_FORBIDDEN_PATHS);
    }

    private int getInt(String key) {
        // An absent key reads as 0 and surrounding spaces are trimmed, so " 4516 " gives 4516;
        // text that is not a number throws NumberFormatException.
        return Integer.parseInt(properties.getProperty(key, "0").trim());
    }

    private void set(String key, String value) {
        // Properties rejects null values, so a null setter argument removes the key instead; after
        // that the string getters return null, getInt returns 0 and the boolean getters return
        // false.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }
}

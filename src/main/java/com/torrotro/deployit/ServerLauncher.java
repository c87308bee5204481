/*
 * Chooses one of three runs from the command line: setup or reinitialisation of the JCR
 * repository, its recovery, or the server itself. Starting the server loads conf/server.conf with
 * the passwords still encrypted and obtains the password encryption key from the repository key
 * store. It then decrypts the passwords and builds Jetty from the configuration. createServer
 * joins the maintenance filter, the Flex compatibility filter and a RESTEasy deployment into one
 * servlet context.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.core.rest.resteasy.PathInterceptor;
import com.torrotro.deployit.errors.LicenseMissingErrorHandler;
import com.torrotro.deployit.jetty.DelegatingErrorHandler;
import com.torrotro.deployit.jetty.FlexRestCompatibilityFilter;
import com.torrotro.deployit.jetty.MaintenanceModeFilter;
import com.torrotro.deployit.rest.mappers.DeployitExceptionMapper;
import com.torrotro.deployit.setup.JcrSetup;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.Console;
import java.io.File;
import java.util.EnumSet;

import javax.crypto.SecretKey;
import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * The start of the server: runs the setup, the recovery, or the server itself.
 */
public class ServerLauncher {
    static final String SERVER_NAME = "Server";
    static final String REST_PATH = "/deployit";

    public static void main(String[] args) throws Exception {
        final ServerLaunchOptions options;
        try {
            options = ServerLaunchOptions.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(ServerLaunchOptions.USAGE);
            System.exit(1);
            // This line is never reached after exit, but it lets the compiler see options as
            // assigned on every path that continues.
            return;
        }

        // Resolved against the working directory.
        final ServerConfigFile configFile = new ServerConfigFile(new File("conf", "server.conf"));
        // When several flags are given, setup or reinitialise wins over recovery, and recovery
        // wins over starting.
        if (options.isSetup() || options.isReinitialize()) {
            new JcrSetup(SERVER_NAME, configFile, options).run();
        } else if (options.isRecovery()) {
            new JcrRecovery(options, configFile).run();
        } else {
            start(options, configFile);
        }
    }

    private static void start(ServerLaunchOptions options, ServerConfigFile configFile) throws Exception {
        if (!configFile.exists()) {
            System.err.println("No configuration found at " + configFile + ". Please run run.sh -setup first.");
            System.exit(1);
        }
        // The passwords stay encrypted here because the key that decrypts them is not loaded yet;
        // this read only needs the repository key store password.
        final ServerConfiguration config = configFile.loadConfig(false, true);
        // The password from the command line takes precedence over the one in the config file;
        // either may be null.
        final String password = options.getRepositoryKeystorePassword() != null ? options.getRepositoryKeystorePassword() : config.getRepositoryKeyStorePassword();
        SecretKey passwordEncryptionKey;
        try {
            passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(password);
        } catch (DeployitKeyStoreException e) {
            // The key store is protected by a password that was not given: ask for it.
            final Console console = System.console();
            // Without a console, as when the server runs without a terminal, there is no way to
            // prompt, so the original error stands.
            if (console == null) {
                throw e;
            }
            passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(new String(console.readPassword("Repository keystore password: ")));
        }
        // The encrypter must be initialised before loadEncryptedPasswords, which decrypts through
        // it.
        PasswordEncrypter.init(passwordEncryptionKey);
        config.loadEncryptedPasswords();

        LocalBooter.boot();
        final Server server = createServer(config);
        server.start();
        System.out.println(SERVER_NAME + " started at " + config.getServerUrl());
        // Blocks the main thread until the server stops.
        server.join();
    }

    /**
     * Jetty with the web layer joined in: the maintenance filter, the Flex filter, RESTEasy at
     * /deployit with the exception mapper, and the error handler for the 402 page.
     */
    static Server createServer(ServerConfiguration config) {
        // QueuedThreadPool takes the maximum first and then the minimum; the defaults give 150 and
        // 30 threads.
        final Server server = new Server(new QueuedThreadPool(config.getMaxThreads(), config.getMinThreads()));

        final ServerConnector connector;
        if (config.isSsl()) {
            final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(config.getKeyStorePath());
            sslContextFactory.setKeyStorePassword(config.getKeyStorePassword());
            sslContextFactory.setKeyManagerPassword(config.getKeyStoreKeyPassword());
            // Mutual SSL makes clients present a certificate, which is checked against the trust
            // store.
            if (config.isMutualSsl()) {
                sslContextFactory.setNeedClientAuth(true);
                sslContextFactory.setTrustStorePath(config.getTrustStorePath());
                sslContextFactory.setTrustStorePassword(config.getTrustStorePassword());
            }
            connector = new ServerConnector(server, sslContextFactory);
        } else {
            connector = new ServerConnector(server);
        }
        connector.setHost(config.getHttpBindAddress());
        connector.setPort(config.getHttpPort());
        server.addConnector(connector);

        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        // Every filter and servlet path below is relative to this context root.
        context.setContextPath(config.getWebContextRoot());

        // Added before the Flex filter, so for the same mapping it runs first; it is mapped to
        // REQUEST dispatches only, so forwards, includes and error dispatches skip both filters.
        final FilterHolder maintenanceModeFilter = context.addFilter(MaintenanceModeFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        maintenanceModeFilter.setInitParameter(MaintenanceModeFilter.PARAMETER_CONTEXT_ROOT, config.getWebContextRoot());
        maintenanceModeFilter.setInitParameter(MaintenanceModeFilter.PARAMETER_MAINTENANCE_FORBIDDEN_REQUEST, config.getMaintenanceForbiddenPaths());
        context.addFilter(FlexRestCompatibilityFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

        final ResteasyDeployment deployment = new ResteasyDeployment();
        deployment.getProviders().add(new DeployitExceptionMapper(config));
        deployment.getActualProviderClasses().add(PathInterceptor.class);
        // The Jackson JSON provider is registered as a builtin provider, from its jar's service file.
        deployment.start();
        // HttpServletDispatcher picks up the started deployment from this attribute instead of
        // building its own, which is why start is called before this line.
        context.setAttribute(ResteasyDeployment.class.getName(), deployment);
        final ServletHolder restServlet = new ServletHolder(new HttpServletDispatcher());
        // This must match the servlet mapping so that RESTEasy strips /deployit before matching
        // resource paths.
        restServlet.setInitParameter("resteasy.servlet.mapping.prefix", REST_PATH);
        context.addServlet(restServlet, REST_PATH + "/*");

        context.setErrorHandler(new DelegatingErrorHandler(new LicenseMissingErrorHandler()));
        server.setHandler(context);
        return server;
    }
}

/*
 * Runs the setup with scripted answers and checks its output and the files it leaves in the
 * working directory. Most tests run ServerLauncher in this JVM through Launcher, whose empty or
 * scripted standard input stands in for the console. One test starts a server on the configuration
 * an edit wrote and checks that it serves HTTPS. Another runs the setup in a child JVM in a
 * temporary directory to check that the exit word ends it. Each test starts with the working files
 * deleted.
 */
package com.torrotro.deployit;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.server.Server;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SetupJobsTest {
    // simple setup; admin passwords differ once; initialise the repository; new key with an empty password
    private static final String SIMPLE_SETUP = "yes\na\nb\nsecret\nsecret\nyes\nyes\n\n\nyes\n";

    @Before
    public void cleanWorkingDirectory() {
        Launcher.cleanWorkingDirectory();
    }

    @Test
    public void simpleSetupWritesEncryptedConfigKeyStoreAndRepository() throws Exception {
        // The admin answers "a" and "b" differ, so the mismatch message is printed before "secret"
        // is accepted twice.
        final String printed = Launcher.run(SIMPLE_SETUP, "-setup");

        assertTrue(printed, printed.contains("Passwords do not match"));
        assertTrue(printed, printed.contains("Finished setup."));
        final Properties config = readConfig();
        // The admin password is stored encrypted, never as typed.
        assertTrue(config.getProperty("admin.password").startsWith("{aes}"));
        // An empty answer to the port question keeps the default 4516.
        assertEquals("4516", config.getProperty("http.port"));
        assertTrue(new File("conf/repository-keystore.jceks").exists());
        assertTrue(new File("repository/repository.xml").exists());
        assertTrue(new File("repository/workspaces/default").isDirectory());
    }

    @Test
    public void editingWithSslProposesStoredValuesAndGeneratesAKeyStoreThatServesHttps() throws Exception {
        Launcher.run(SIMPLE_SETUP, "-setup");
        // A free port is taken from the system and released, so the edited configuration can bind
        // the server to it.
        final int port = freePort();
        // edit; advanced; SSL with a generated key store; no mutual SSL; port "abc" is asked again
        final String printed = Launcher.run("yes\nno\nyes\nyes\nno\n\nabc\n" + port + "\nctx\n\n\n\nno\n\nyes\n", "-setup");

        assertTrue(printed, printed.contains("Editing the exisiting configuration."));
        // Without a console the prompt "[4516]: " is printed with no line break, so the message
        // for "abc" follows it on the same line.
        assertTrue(printed, printed.contains("[4516]: Illegal value, please enter a number."));
        assertTrue(printed, printed.contains("Keystore generated."));
        assertTrue(new File("conf/keystore.jks").exists());

        // The server is built from the configuration the edit just wrote, so it serves HTTPS on
        // the chosen port under /ctx.
        final Server server = ServerLauncher.createServer(new ServerConfigFile(Launcher.CONFIG).loadConfig());
        server.start();
        try {
            final SSLContext trustAll = SSLContext.getInstance("TLS");
            // Accepts any certificate chain, so the generated key store needs no trust setup on
            // the client.
            trustAll.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            final HttpResponse<String> response = HttpClient.newBuilder().sslContext(trustAll).build()
                    .send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/ctx/deployit/none")).build(), HttpResponse.BodyHandlers.ofString());
            // A 404 for an unknown path shows that the TLS handshake and the request went through.
            assertEquals(404, response.statusCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void reinitializeAsksWithoutForceAndWritesDefaultsOverlaidWithTheFile() throws Exception {
        // Without -force, reinitializing asks first; "no" leaves no configuration behind.
        Launcher.run("no\n", "-setup", "-reinitialize");
        assertFalse(Launcher.CONFIG.exists());

        // The file is written so the test can check that reinitializing deletes it.
        Files.writeString(new File("recovery.dat").toPath(), "tasks");
        final File defaults = new File("defaults.properties");
        // Only two keys are set here, so the others keep their defaults, as threads.max 150 shows.
        Files.writeString(defaults.toPath(), "http.port=4999\nhttp.context.root=/custom\n");
        // No answers are given, so -force, the key store password and the defaults file must cover
        // every question.
        final String printed = Launcher.run("", "-setup", "-reinitialize", "-force", "-repository-keystore-password", "pw", "-setup-defaults", defaults.getPath());

        assertTrue(printed, printed.contains("Task recovery file deleted"));
        final Properties config = readConfig();
        assertEquals("4999", config.getProperty("http.port"));
        assertEquals("/custom", config.getProperty("http.context.root"));
        assertEquals("150", config.getProperty("threads.max"));
        assertTrue(new File("repository/repository.xml").exists());
        assertFalse(new File("recovery.dat").exists());
    }

    @Test
    public void exitsetupEndsTheSetup() throws Exception {
        final File dir = Files.createTempDirectory("exitsetup").toFile();
        // A fresh temporary directory is used so no configuration exists, and the piped input
        // means the answers are read from standard input.
        final Process process = new ProcessBuilder(Launcher.JAVA,
                "-cp", System.getProperty("java.class.path"), ServerLauncher.class.getName(), "-setup")
                .directory(dir).redirectErrorStream(true).start();
        // "yes" answers the first question, and the exit word then ends the process with status 0.
        final String printed = Launcher.answer(process, "yes\nexitsetup\n");

        assertEquals(printed, 0, process.waitFor());
        assertTrue(printed, printed.contains("Exiting setup."));
        // The setup ended before writing, so no conf directory exists.
        assertFalse(new File(dir, "conf").exists());
    }

    private static Properties readConfig() throws Exception {
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(Launcher.CONFIG)) {
            properties.load(in);
        }
        return properties;
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system choose a free port; the socket is closed on return so the port
        // can be used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

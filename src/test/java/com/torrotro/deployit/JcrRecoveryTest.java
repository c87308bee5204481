package com.torrotro.deployit;

import com.torrotro.deployit.util.DeployitKeyStoreException;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JcrRecoveryTest {
    private final ServerConfigFile configFile = new ServerConfigFile(Launcher.CONFIG);

    @Before
    public void setUpRepository() throws Exception {
        Launcher.cleanWorkingDirectory();
        Launcher.run("", "-setup", "-reinitialize", "-force", "-repository-keystore-password", "pw");
    }

    @Test
    public void checksAndFixesEachWorkspace() throws Exception {
        final JcrRecovery recovery = new JcrRecovery(ServerLaunchOptions.parse("-recovery", "-repository-keystore-password", "pw"), configFile);
        final String printed = Launcher.capture("", recovery::recover);
        assertTrue(printed, printed.matches("(?s).*Workspace default: \\d+ nodes checked, 0 problems found\\..*"));
        assertTrue(printed, printed.contains("Workspace security: "));
        assertTrue(printed, printed.contains("Recovery finished."));
    }

    @Test
    public void runsFromAConsoleWithTheKeyStorePasswordInTheConfigFile() throws Exception {
        try (Writer writer = new FileWriter(Launcher.CONFIG, true)) {
            writer.write("repository.keystore.password=pw\n");
        }
        // recovery needs a console: script gives the child JVM a terminal
        final String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        final Process process = new ProcessBuilder("script", "-qec", "'" + java + "' -cp '" + System.getProperty("java.class.path")
                + "' " + ServerLauncher.class.getName() + " -recovery", "/dev/null").redirectErrorStream(true).start();
        process.getOutputStream().write("yes\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        final String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(printed, 0, process.waitFor());
        assertTrue(printed, printed.contains("Recovery finished."));
    }

    @Test
    public void aWrongKeyStorePasswordStopsTheRecovery() throws Exception {
        final String printed = Launcher.capture("", () -> {
            try {
                new JcrRecovery(ServerLaunchOptions.parse("-recovery", "-repository-keystore-password", "wrong"), configFile);
                fail();
            } catch (DeployitKeyStoreException expected) {
            }
        });
        assertTrue(printed, printed.contains("Could not load the encryption key. Cannot start the recovery."));
    }
}

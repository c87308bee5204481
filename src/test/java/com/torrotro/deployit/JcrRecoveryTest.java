/*
 * Checks the repository recovery. Before each test, the setup is run in this JVM with no answers
 * to build a fresh repository whose key store password is "pw". The tests then run the recovery
 * in-process, in a child JVM that has a terminal, and with a wrong password, and check what it
 * printed.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.DeployitKeyStoreException;

import java.io.FileWriter;
import java.io.Writer;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JcrRecoveryTest {
    /**
     * Points at conf/server.conf, which the setup in the method below writes.
     */
    private final ServerConfigFile configFile = new ServerConfigFile(Launcher.CONFIG);

    @Before
    public void setUpRepository() throws Exception {
        Launcher.cleanWorkingDirectory();
        // The input is empty, so any question the setup asked would hit the end of input and fail;
        // the flags must cover every answer.
        Launcher.run("", "-setup", "-reinitialize", "-force", "-repository-keystore-password", "pw");
    }

    @Test
    public void checksAndFixesEachWorkspace() throws Exception {
        final JcrRecovery recovery = new JcrRecovery(ServerLaunchOptions.parse("-recovery", "-repository-keystore-password", "pw"), configFile);
        // Recovery runs with empty standard input; only its printed text is checked.
        final String printed = Launcher.capture("", recovery::recover);
        // (?s) lets .* cross line breaks, so the workspace line may appear anywhere in the output.
        assertTrue(printed, printed.matches("(?s).*Workspace default: \\d+ nodes checked, 0 problems found\\..*"));
        assertTrue(printed, printed.contains("Workspace security: "));
        assertTrue(printed, printed.contains("Recovery finished."));
    }

    @Test
    public void runsFromAConsoleWithTheKeyStorePasswordInTheConfigFile() throws Exception {
        try (Writer writer = new FileWriter(Launcher.CONFIG, true)) {
            // Opened in append mode, so this line is added after the settings the setup wrote.
            writer.write("repository.keystore.password=pw\n");
        }
        // recovery needs a console: script gives the child JVM a terminal
        final Process process = new ProcessBuilder("script", "-qec", "'" + Launcher.JAVA + "' -cp '" + System.getProperty("java.class.path")
                + "' " + ServerLauncher.class.getName() + " -recovery", "/dev/null").redirectErrorStream(true).start();
        // Writes "yes" as the single answer and closes the child's input, then reads everything it
        // printed.
        final String printed = Launcher.answer(process, "yes\n");

        // The printed text is the assertion message, so a failing exit status shows the child's
        // output.
        assertEquals(printed, 0, process.waitFor());
        assertTrue(printed, printed.contains("Recovery finished."));
    }

    @Test
    public void aWrongKeyStorePasswordStopsTheRecovery() throws Exception {
        final String printed = Launcher.capture("", () -> {
            try {
                // The constructor itself must throw; reaching fail() means the wrong password was
                // accepted.
                new JcrRecovery(ServerLaunchOptions.parse("-recovery", "-repository-keystore-password", "wrong"), configFile);
                fail();
            } catch (DeployitKeyStoreException expected) {
            }
        });
        // The message is printed before the exception leaves the constructor, so it is in the
        // captured output.
        assertTrue(printed, printed.contains("Could not load the encryption key. Cannot start the recovery."));
    }
}

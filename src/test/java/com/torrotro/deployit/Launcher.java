package com.torrotro.deployit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.springframework.util.FileSystemUtils;

/**
 * Runs the start in this JVM, in the tests' working directory, with the given answers on standard
 * input, and returns what it printed.
 */
class Launcher {
    static final File CONFIG = new File("conf", "server.conf");
    /**
     * Child JVMs run the same Java installation as the tests.
     */
    static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

    static void cleanWorkingDirectory() {
        // These are everything a setup writes into the working directory; removing them makes the
        // next run a first setup.
        for (String name : new String[]{"conf", "repository", "recovery.dat"}) {
            FileSystemUtils.deleteRecursively(new File(name));
        }
    }

    interface Action {
        void run() throws Exception;
    }

    static String run(String input, String... args) throws Exception {
        return capture(input, () -> ServerLauncher.main(args));
    }

    /** Gives a child process the answers on standard input and returns what it printed. */
    static String answer(Process process, String input) throws Exception {
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing the stream gives the child end of input after these answers instead of leaving
        // it blocked.
        process.getOutputStream().close();
        // Reads until the child closes its output. With redirectErrorStream this includes standard
        // error.
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String capture(String input, Action action) throws Exception {
        final InputStream in = System.in;
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        // Autoflush, so nothing printed is left unwritten in the PrintStream's buffer.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }
}

/*
 * Parses the server's command line into flags and values, rejecting unknown flags and flags whose
 * value is missing. Flags may come in any order and combination. The nesting shown in USAGE is not
 * enforced here, and ServerLauncher decides which flags take precedence.
 */
package com.torrotro.deployit;

/**
 * The command line flags of the server.
 */
public class ServerLaunchOptions {
    public static final String USAGE = "Usage: run.sh [-setup [-reinitialize [-force] [-setup-defaults FILE]] | -recovery] [-repository-keystore-password PASSWORD]";

    private boolean setup;
    private boolean reinitialize;
    private boolean force;
    private boolean recovery;
    private String repositoryKeystorePassword;
    private String defaultsFile;

    /**
     * @throws IllegalArgumentException on an unknown flag or a flag without its value
     */
    public static ServerLaunchOptions parse(String... args) {
        final ServerLaunchOptions options = new ServerLaunchOptions();
        // A repeated boolean flag changes nothing; a repeated value flag keeps its last value.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-setup":
                    options.setup = true;
                    break;
                case "-reinitialize":
                    options.reinitialize = true;
                    break;
                case "-force":
                    options.force = true;
                    break;
                case "-recovery":
                    options.recovery = true;
                    break;
                case "-repository-keystore-password":
                    // The pre-increment takes the next argument as the value, so the loop resumes
                    // after it; a value that looks like a flag, such as -setup, is still taken as
                    // the value.
                    options.repositoryKeystorePassword = valueOf(args, ++i);
                    break;
                case "-setup-defaults":
                    options.defaultsFile = valueOf(args, ++i);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        return options;
    }

    private static String valueOf(String[] args, int i) {
        // This is called with the index already advanced, so args[i - 1] is the flag itself. For
        // the single argument -setup-defaults, i is 1, equal to the length, and the message names
        // -setup-defaults.
        if (i >= args.length) {
            throw new IllegalArgumentException("Option " + args[i - 1] + " needs a value");
        }
        return args[i];
    }

    public boolean isSetup() {
        return setup;
    }

    public boolean isReinitialize() {
        return reinitialize;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isRecovery() {
        return recovery;
    }

    /**
     * Null when not given.
     */
    public String getRepositoryKeystorePassword() {
        return repositoryKeystorePassword;
    }

    public String getDefaultsFile() {
        return defaultsFile;
    }
}

/*
 * Asks the setup's questions and turns the typed answers into booleans, strings, integers or a
 * confirmed password. Every question goes through readLine. It shows the default in brackets, or
 * "> " when there is none, and reads from the console when there is one and from standard input
 * otherwise. readLine also handles the exit word and the end of input. The asking methods loop
 * until an answer is valid. The standard-input reader is kept in static fields and reused across
 * questions.
 */
package com.torrotro.deployit.setup;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Asks the setup's questions on the console, or reads the answers as lines of standard input when
 * there is no console, so the setup can be scripted. Typing 'exitsetup' ends the setup.
 */
public class SetupHelperMethods {
    /**
     * Compared without regard to case against the trimmed line, so " ExitSetup " also ends the
     * setup.
     */
    private static final String EXIT_SETUP = "exitsetup";

    /**
     * The reader is kept between questions because a BufferedReader may read ahead several lines;
     * a new reader per question would lose answers already buffered.
     */
    private static InputStream readerSource;
    private static BufferedReader reader;

    public static void printEmptyLine() {
        System.out.println();
    }

    public static boolean getBooleanResponse(boolean defaultValue) {
        while (true) {
            // Example: with default true the prompt is "[yes]: "; an empty line returns true, "Y"
            // returns true, and "maybe" prints the message and asks again.
            final String answer = readLine(defaultValue ? "yes" : "no", false);
            if (answer.isEmpty()) {
                return defaultValue;
            } else if ("yes".equalsIgnoreCase(answer) || "y".equalsIgnoreCase(answer)) {
                return true;
            } else if ("no".equalsIgnoreCase(answer) || "n".equalsIgnoreCase(answer)) {
                return false;
            }
            System.out.println("Illegal value, please answer yes or no.");
        }
    }

    public static String getStringResponse(String defaultValue) {
        final String answer = readLine(defaultValue, false);
        // A blank answer gives the default, so a null default with an empty answer returns null.
        return answer.isEmpty() ? defaultValue : answer;
    }

    public static int getValidIntegerResponse(int defaultValue) {
        while (true) {
            // Example: " 42 " is trimmed and returns 42, while "abc" or "99999999999", which is
            // out of int range, makes parseInt throw and the question is asked again.
            final String answer = readLine(Integer.toString(defaultValue), false);
            if (answer.isEmpty()) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(answer);
            } catch (NumberFormatException e) {
                System.out.println("Illegal value, please enter a number.");
            }
        }
    }

    public static String getValidNotEmptyStringResponse(String defaultValue) {
        while (true) {
            final String answer = getStringResponse(defaultValue);
            // The null check matters only for a null default with an empty answer; a non-empty
            // default always ends the loop on the first answer.
            if (answer != null && !answer.isEmpty()) {
                return answer;
            }
            System.out.println("Illegal value, please enter a value.");
        }
    }

    /**
     * Asks for a password twice and asks again when the two differ; an empty password is allowed.
     */
    public static String getConfirmedPassword() {
        while (true) {
            System.out.println("Password:");
            // The answer is not trimmed, so "pw " and "pw" count as different passwords.
            final String password = readLine(null, true);
            System.out.println("Repeat password:");
            final String repeated = readLine(null, true);
            if (password.equals(repeated)) {
                return password;
            }
            System.out.println("Passwords do not match, please try again.");
        }
    }

    private static String readLine(String defaultValue, boolean secret) {
        // Example: default "4516" gives the prompt "[4516]: ".
        final String prompt = defaultValue == null ? "> " : "[" + defaultValue + "]: ";
        final Console console = System.console();
        final String line;
        if (console == null) {
            // The prompt has no line break, so it is flushed to appear before the blocking read,
            // and the answer's echo or message follows it on the same line.
            System.out.print(prompt);
            System.out.flush();
            line = readStandardInput();
        } else if (secret) {
            final char[] password = console.readPassword(prompt);
            // A null from readPassword at the end of input stays null, so the shared end-of-input
            // check below handles it.
            line = password == null ? null : new String(password);
        } else {
            line = console.readLine(prompt);
        }
        // Throwing here keeps the retry loops from asking forever once the input has run out.
        if (line == null) {
            throw new IllegalStateException("The input ended before the setup was finished.");
        }
        // Checked before any trimming of the returned value, so the exit word ends the process
        // with status 0 wherever it is typed, even as a password.
        if (EXIT_SETUP.equalsIgnoreCase(line.trim())) {
            System.out.println("Exiting setup.");
            System.exit(0);
        }
        // passwords are taken as typed
        return secret ? line : line.trim();
    }

    private static String readStandardInput() {
        // Compared by reference: when System.in is replaced, the reader is rebuilt so it does not
        // keep reading the old stream.
        if (readerSource != System.in) {
            readerSource = System.in;
            reader = new BufferedReader(new InputStreamReader(System.in));
        }
        try {
            return reader.readLine();
        } catch (IOException e) {
            // Made unchecked so the asking methods need not declare IOException.
            throw new IllegalStateException("Cannot read the answer", e);
        }
    }
}

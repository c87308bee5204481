package com.torrotro.deployit;

/**
 * Helpers for reporting exceptions.
 */
public class Exceptions {
    /**
     * The messages of the exception and of each of its causes, in order, one a line.
     */
    public static String getAllMessages(Throwable throwable) {
        StringBuilder messages = new StringBuilder();
        // Walks the whole cause chain. Causes with a null message are skipped, so a chain without
        // any message gives an empty string.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t.getMessage() != null) {
                messages.append(messages.length() > 0 ? "\n" : "").append(t.getMessage());
            }
        }
        return messages.toString();
    }
}

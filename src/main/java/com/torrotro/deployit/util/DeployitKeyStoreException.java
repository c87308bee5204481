package com.torrotro.deployit.util;

/**
 * Thrown when the repository key store cannot be written, is missing, or does not open with the
 * given password.
 */
public class DeployitKeyStoreException extends RuntimeException {
    /**
     * Unchecked, so the key store methods need no throws clause.
     */
    public DeployitKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

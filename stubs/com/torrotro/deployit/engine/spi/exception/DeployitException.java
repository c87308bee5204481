// Stand-in for the engine SPI library, which cannot be had: the base exception of the server.
package com.torrotro.deployit.engine.spi.exception;

/**
 * Base exception; it may carry an entity that is written out instead of the message.
 */
public class DeployitException extends RuntimeException {
    private Object entity;

    public DeployitException(String message) {
        super(message);
    }

    public DeployitException(String message, Throwable cause) {
        super(message, cause);
    }

    protected void setEntity(Object entity) {
        this.entity = entity;
    }

    public boolean hasEntity() {
        return entity != null;
    }

    public Object getEntity() {
        return entity;
    }
}

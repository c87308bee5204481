package com.torrotro.deployit;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps an exception to a response and closes the connection after it.
 */
public abstract class ClosingExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final boolean hideInternals;

    protected ClosingExceptionMapper(boolean hideInternals) {
        this.hideInternals = hideInternals;
    }

    public abstract Response handleException(T exception);

    @Override
    public Response toResponse(T exception) {
        // Response.fromResponse copies the status, entity and headers of the handled response, so
        // every mapped error also gets Connection: close on top of whatever the subclass set.
        return Response.fromResponse(handleException(exception)).header("Connection", "close").build();
    }

    /**
     * When internals are hidden, an internal error gets a response without its details, which are
     * only logged; otherwise null.
     */
    protected Response checkWhetherWeHideInternals(int status, Throwable e, String content) {
        // Only status 500 is hidden. Any other status, or any status when hideInternals is false,
        // returns null so the caller builds the detailed response itself.
        if (hideInternals && status == 500) {
            logger.error("Internal error, not shown to the client: {}", content, e);
            return Response.status(500).entity("An internal error occurred. Please see the server log for details.").type(MediaType.TEXT_PLAIN).build();
        }
        return null;
    }
}

package com.torrotro.deployit.core.rest.resteasy;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

/**
 * Records the path of the current request for the thread that handles it.
 */
@Provider
public class PathInterceptor implements ContainerRequestFilter {
    public static final ThreadLocal<String> PATH = new ThreadLocal<String>();

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // Never removed here, so a pooled thread keeps the last path until its next REST request
        // sets it. The path is relative to the REST base.
        PATH.set(requestContext.getUriInfo().getPath());
    }
}

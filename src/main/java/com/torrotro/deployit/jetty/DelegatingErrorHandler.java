/*
 * Lets a list of HttpErrorHandler instances replace Jetty's error page, asking them in the order
 * given.
 */
package com.torrotro.deployit.jetty;

import com.torrotro.deployit.HttpErrorHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Hands an error response to the first HttpErrorHandler that can handle it; otherwise Jetty's own
 * error page is written.
 */
public class DelegatingErrorHandler extends ErrorHandler {
    private final List<HttpErrorHandler> handlers;

    public DelegatingErrorHandler(HttpErrorHandler... handlers) {
        this.handlers = Arrays.asList(handlers);
    }

    @Override
    public void doError(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        for (HttpErrorHandler handler : handlers) {
            // The first handler that accepts wins, so constructor order sets priority; setHandled
            // marks the request as handled for Jetty.
            if (handler.canHandle(request, response.getStatus())) {
                baseRequest.setHandled(true);
                // The content type with its charset must be set before getWriter, or the writer's
                // encoding is already fixed.
                response.setContentType("text/html;charset=utf-8");
                handler.changeResponse(response);
                handler.writeErrorContent(response.getWriter());
                return;
            }
        }
        super.doError(target, baseRequest, request, response);
    }
}

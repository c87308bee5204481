/*
 * Lets a handler claim an HTTP error by request and status code, write the error page body, and
 * optionally adjust the response.
 */
package com.torrotro.deployit;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpErrorHandler {

    boolean canHandle(HttpServletRequest request, int errorCode);

    void writeErrorContent(Writer out) throws IOException;

    default void changeResponse(HttpServletResponse response) {
    }
}

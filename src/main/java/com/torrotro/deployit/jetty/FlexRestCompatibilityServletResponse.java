/*
 * Wraps a servlet response so that error and 204 statuses reach the client as 200, while the real
 * status travels in a header and in the body. Callers write the preamble, then the entity, then
 * the postamble. Together these wrap the entity in response and entity elements and append the
 * last status recorded. getOutputStream and getWriter both write to the stream captured at
 * construction.
 */
package com.torrotro.deployit.jetty;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexRestCompatibilityServletResponse extends HttpServletResponseWrapper {

    private int status = 200;
    private ServletOutputStream outputStream;

    public FlexRestCompatibilityServletResponse(HttpServletResponse response) throws IOException {
        super(response);

        outputStream = response.getOutputStream();
    }

    public void writePreamble() throws IOException {
        outputStream.println("<response>");
        outputStream.println("<entity>");
    }

    public void writePostamble() throws IOException {
        outputStream.println("</entity>");
        outputStream.println(String.format("<status>%d</status>", status));
        outputStream.println("</response>");
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    @Override
    public void reset() {
        // Resetting clears the buffered output, including a preamble already written, so the
        // preamble is written again to keep the envelope well formed.
        super.reset();

        try {
            writePreamble();
        } catch(IOException e) {
            throw new IllegalStateException("Cannot write flex compatibility preamble after resetting response.", e);
        }
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return new PrintWriter(outputStream);
    }

    @Override
    public void setStatus(int sc) {
        super.setStatus(determineCorrectStatusCode(sc));
    }

    @Override
    public void setStatus(int sc, String sm) {
        super.setStatus(determineCorrectStatusCode(sc), sm);
    }

    @Override
    public void sendError(int sc) throws IOException {
        super.sendError(determineCorrectStatusCode(sc));
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        super.sendError(determineCorrectStatusCode(sc), msg);
    }

    private int determineCorrectStatusCode(int sc) {
        // Runs for every status set or error sent, so each call adds another X-Original-Status
        // header and overwrites the status shown in the postamble. Example: sendError(404) adds
        // the header 404, records 404 and sends 200, while setStatus(302) records 302 and sends
        // 302 unchanged.
        addHeader("X-Original-Status", Integer.toString(sc));

        status = sc;

        // Error statuses and 204 are sent as 200; the real status is kept in the
        // X-Original-Status header and in the postamble.
        if(sc >= 400 || sc == 204) {
            logger.info("Hiding status code {} with {}", sc, 200);
            return 200;
        }

        return sc;
    }

    private final static Logger logger = LoggerFactory.getLogger(FlexRestCompatibilityServletResponse.class);
}

/*
 * Wraps the response for requests that ask for Flex compatibility and writes a preamble and a
 * postamble around whatever the rest of the chain produces; other requests pass through untouched.
 */
package com.torrotro.deployit.jetty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * For requests with the header X-Flex-Compatibility: true, frames the response as
 * FlexRestCompatibilityServletResponse does.
 */
public class FlexRestCompatibilityFilter implements Filter {
    public static final String FLEX_COMPATIBILITY_HEADER = "X-Flex-Compatibility";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A missing header gives null, which never equals true, so the request passes through; the
        // value is compared ignoring case.
        if (!"true".equalsIgnoreCase(((HttpServletRequest) request).getHeader(FLEX_COMPATIBILITY_HEADER))) {
            chain.doFilter(request, response);
            return;
        }
        final FlexRestCompatibilityServletResponse flexResponse = new FlexRestCompatibilityServletResponse((HttpServletResponse) response);
        flexResponse.writePreamble();
        chain.doFilter(request, flexResponse);
        // Written only after the chain returns normally; an exception from the chain leaves it
        // out.
        flexResponse.writePostamble();
    }

    @Override
    public void destroy() {
    }
}

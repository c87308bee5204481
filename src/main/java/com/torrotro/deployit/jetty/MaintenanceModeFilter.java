/*
 * Servlet filter that, while the server is in maintenance mode, rejects selected requests from
 * authenticated non-admin users with a 503 and a short text message; every other request continues
 * down the chain. The rejected requests are configured at init from a comma-separated list of
 * path:method entries. Each entry is prefixed with the context root and parsed into a
 * PathAndMethod rule. At request time the rules are tested in order against the request URI and
 * HTTP method, and the first match rejects the request.
 */
package com.torrotro.deployit.jetty;

import com.torrotro.deployit.ServerState;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.PermissionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

public class MaintenanceModeFilter implements Filter {

    public static final String PARAMETER_MAINTENANCE_FORBIDDEN_REQUEST = "maintenance.forbidden_paths";
    public static final String PARAMETER_CONTEXT_ROOT = "maintenance.context_root";

    private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeFilter.class);

    private List<PathAndMethod> forbiddenPaths = new ArrayList<PathAndMethod>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String contextRoot = filterConfig.getInitParameter(PARAMETER_CONTEXT_ROOT);
        // Guarantees a trailing slash, because the configured paths are appended to the context
        // root directly. For example, root /deployit and path service/x become
        // /deployit/service/x.
        if(!contextRoot.endsWith("/")) {
            contextRoot += "/";
        }

        final String pathsParam = filterConfig.getInitParameter(PARAMETER_MAINTENANCE_FORBIDDEN_REQUEST);
        forbiddenPaths = PathAndMethod.fromRequestParam(contextRoot, pathsParam);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        final HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        final HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

        final String method = httpRequest.getMethod();
        final String requestUri = httpRequest.getRequestURI();

        final ServerState serverState = ServerState.getInstance();
        final boolean inMaintenanceMode = ServerState.Mode.MAINTENANCE == serverState.getCurrentMode();

        // ************************ MAINTENANCE MODE handling *************************** //

        if(inMaintenanceMode) {
            logger.trace("Processing '{}' request for '{}' in MAINTENANCE mode." , method, requestUri);
            final Authentication authentication = Permissions.getAuthentication();
            // Requests without an authentication are never blocked here, even in maintenance mode.
            final boolean hasAuthentication = (null != authentication);


            if(hasAuthentication && !PermissionHelper.isCurrentUserAdmin() && isForbiddenInMaintenanceMode(httpRequest)) {
                // be kind and return 503 for this combination
                httpResponse.getWriter().write("Server is in MAINTENANCE mode (shutdown pending).");
                httpResponse.setStatus(503);
                return;
            }
        }

        // ************************ END/OTHERWISE MODE handling *************************** //
        // continue processing
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * True when some forbidden entry matches, so the request is rejected.
     */
    private boolean isForbiddenInMaintenanceMode(HttpServletRequest request) {
        boolean isRequestForbidden = false;
        final String uri = request.getRequestURI();
        final String method = request.getMethod();
        // Linear scan; an empty list, from a missing or blank parameter, forbids nothing.
        for(PathAndMethod pam : forbiddenPaths) {
            if(pam.matches(uri, method)) {
                isRequestForbidden = true;
                break;
            }
        }
        return isRequestForbidden;
    }

    /**
     * One forbidden rule: a URI prefix and an HTTP method, where * stands for any method. A rule
     * built with the no-argument constructor has null fields and never matches.
     */
    static class PathAndMethod {
        private String path;
        private String method;

        private PathAndMethod() {
        }

        private PathAndMethod(String path, String method) {
            this.path = path;
            this.method = method;
        }

        public static PathAndMethod parse(String pathAndMethod) {
            // The split on colons must give exactly two parts. Input with no colon, or with
            // several, such as a path that itself contains a colon, yields the empty rule.
            final String[] parts = pathAndMethod.split(":");
            if(parts.length == 2) {
                return new PathAndMethod(parts[0], parts[1]);
            } else {
                // default should be a no-op
                return new PathAndMethod();
            }
        }

        public static List<PathAndMethod> fromRequestParam(String contextRoot, String paths) {
            List<PathAndMethod> pathList = new ArrayList<PathAndMethod>();

            if (null != paths) {
                String[] pathAndMethodArray = paths.split(",");

                for (String pathAndMethodValue : pathAndMethodArray) {
                    // Whitespace around entries is trimmed, and empty entries, such as one after a
                    // trailing comma, are skipped. Example: root /deployit/ and parameter
                    // 'service/task:POST, ' give one rule with path /deployit/service/task and
                    // method POST.
                    pathAndMethodValue = pathAndMethodValue.trim();
                    if (pathAndMethodValue.length() > 0) {
                        pathAndMethodValue = contextRoot + pathAndMethodValue;
                        final PathAndMethod pathAndMethod = PathAndMethod.parse(pathAndMethodValue);
                        pathList.add(pathAndMethod);
                    }
                }
            }
            return pathList;
        }

        public boolean matches(String requestUri, String requestMethod) {
            boolean retval = false;
            if (null != method && null != path) {
                final boolean methodMatches = "*".equals(method) || method.equals(requestMethod);
                // Prefix match, so the path /deployit/service/task also covers
                // /deployit/service/tasks and /deployit/service/task/123. The method comparison is
                // case-sensitive.
                final boolean requestUriStartsWithPath = requestUri.startsWith(path);

                if(methodMatches && requestUriStartsWithPath) {
                    retval =  true;
                }
            }
            return retval;
        }
    }
}

package com.torrotro.deployit;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.rest.mappers.DeployitExceptionMapper;
import com.torrotro.deployit.service.validation.Validator;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test runs against a server built by the start's own code; the host's resources are added
 * to its RESTEasy deployment and context.
 */
public class ServerTest {
    /**
     * Pinned to HTTP/1.1, so the connection-level headers the server sends, such as Connection,
     * reach the assertions; HTTP/2 does not carry them.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Set by start; stop expects every test to have called start.
     */
    private Server server;
    private String baseUrl;

    @BeforeClass
    public static void shareAuthenticationWithServerThreads() {
        // MODE_GLOBAL keeps one security context for all threads, so an authentication set on the
        // test thread is seen by the server's request threads.
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_GLOBAL);
    }

    @After
    public void stop() throws Exception {
        // The state is reset before stopping because ServerState is a singleton, and MAINTENANCE
        // would otherwise carry into the next test.
        SecurityContextHolder.clearContext();
        ServerState.getInstance().setCurrentMode(ServerState.Mode.RUNNING);
        server.stop();
    }

    @Test
    public void answers402WithTheLicenseMissingPage() throws Exception {
        start(new Properties());
        final HttpResponse<String> response = send("GET", "/pay");
        assertEquals(402, response.statusCode());
        // The servlet only sends the status, so the page text comes from the server's own error
        // handling.
        assertTrue(response.body(), response.body().contains("license problem"));
    }

    @Test
    public void maintenanceModeRejectsNonAdminsOnForbiddenPathsAndMethods() throws Exception {
        final Properties settings = new Properties();
        // The value is path:method, so only POST under deployit/test is forbidden.
        settings.setProperty("maintenance.forbidden_paths", "deployit/test:POST");
        start(settings);
        ServerState.getInstance().setCurrentMode(ServerState.Mode.MAINTENANCE);

        // not rejected: the resource itself answers 405 to POST
        assertEquals(405, send("POST", "/deployit/test/plain").statusCode());
        // A user holding only ROLE_USER is rejected with 503, and the body names the mode.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("user", null, AuthorityUtils.createAuthorityList("ROLE_USER")));
        final HttpResponse<String> rejected = send("POST", "/deployit/test/plain");
        assertEquals(503, rejected.statusCode());
        assertTrue(rejected.body().contains("MAINTENANCE"));
        // GET is not a forbidden method, so the request reaches the resource, whose NotThere gives
        // 404.
        assertEquals(404, send("GET", "/deployit/test/plain").statusCode());
        // The path is outside the forbidden prefix, so there is no rejection, and no resource
        // matches, giving 404.
        assertEquals(404, send("POST", "/deployit/other").statusCode());
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, AuthorityUtils.createAuthorityList("ROLE_ADMIN")));
        // ROLE_ADMIN passes maintenance mode and gets the resource's own 405.
        assertEquals(405, send("POST", "/deployit/test/plain").statusCode());
    }

    @Test
    public void mapsADeployitExceptionToItsStatusHeadersAndMessages() throws Exception {
        start(new Properties());
        final HttpResponse<String> response = send("GET", "/deployit/test/plain");
        // The 404 comes from the HttpResponseCodeResult annotation on NotThere.
        assertEquals(404, response.statusCode());
        assertEquals("true", response.headers().firstValue("X-Deployit-Exception").orElse(null));
        assertEquals(NotThere.class.getName(), response.headers().firstValue("X-Exception-Type").orElse(null));
        // The path is relative to the RESTEasy root, without /ctx/deployit.
        assertEquals("/test/plain", response.headers().firstValue("X-Path").orElse(null));
        assertEquals("close", response.headers().firstValue("Connection").orElse(null));
        assertFalse(response.headers().firstValue("X-Entity").isPresent());
        // The body is the exception's message, a line break, then the cause's message.
        assertEquals("not there\nroot cause", response.body());

        // cdata=true makes the resource turn on CDATA wrapping before it throws.
        assertEquals("<![CDATA[not there\nroot cause]]>", send("GET", "/deployit/test/plain?cdata=true").body());
        // A DeployitException without the annotation maps to 500.
        assertEquals(500, send("GET", "/deployit/test/internal").statusCode());
    }

    @Test
    public void writesTheEntityAsXmlOrAsJson() throws Exception {
        start(new Properties());
        final HttpResponse<String> xml = send("GET", "/deployit/test/invalid");
        // A validation failure carries the failing items as an entity, written as XML when no JSON
        // type is asked for.
        assertEquals(400, xml.statusCode());
        assertEquals("true", xml.headers().firstValue("X-Entity").orElse(null));
        assertTrue(xml.body(), xml.body().contains("<id>Infrastructure/host</id>"));

        final HttpResponse<String> json = send("GET", "/deployit/test/invalid", "Accept-Type", "application/json", "Accept", "application/json");
        assertEquals(400, json.statusCode());
        // With JSON accepted, the same entity is written as JSON listing each item's id.
        assertEquals("{\"cis\":[{\"id\":\"Infrastructure/host\"}]}", json.body());
    }

    @Test
    public void hidesInternalsOfInternalErrorsOnly() throws Exception {
        final Properties settings = new Properties();
        // With hide.internals the 500 body loses its detail and type header, while the message of
        // the annotated 404 stays visible.
        settings.setProperty("hide.internals", "true");
        start(settings);
        final HttpResponse<String> internal = send("GET", "/deployit/test/internal");
        assertEquals(500, internal.statusCode());
        assertFalse(internal.body().contains("secret"));
        assertNull(internal.headers().firstValue("X-Exception-Type").orElse(null));
        assertTrue(send("GET", "/deployit/test/plain").body().contains("not there"));
    }

    @Test
    public void flexClientsGetErrorsAs200InAnEnvelope() throws Exception {
        start(new Properties());
        final HttpResponse<String> response = send("GET", "/deployit/test/plain", "X-Flex-Compatibility", "true");
        // A Flex client always gets 200; the real status moves to X-Original-Status and into the
        // envelope.
        assertEquals(200, response.statusCode());
        assertEquals("404", response.headers().firstValue("X-Original-Status").orElse(null));
        // Carriage returns are removed so the comparison does not depend on the line endings used.
        assertEquals("<response>\n<entity>\nnot there\nroot cause</entity>\n<status>404</status>\n</response>\n", response.body().replace("\r", ""));
    }

    private void start(Properties settings) throws Exception {
        final ServerConfiguration config = new ServerConfiguration();
        config.setHttpBindAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, and the real port is read after start.
        config.setHttpPort(0);
        config.setWebContextRoot("/ctx");
        config.load(settings);
        server = ServerLauncher.createServer(config);
        final ServletContextHandler context = (ServletContextHandler) server.getHandler();
        ((ResteasyDeployment) context.getAttribute(ResteasyDeployment.class.getName())).getRegistry().addPerRequestResource(TestResource.class);
        context.addServlet(PaymentRequiredServlet.class, "/pay");
        server.start();
        // The connector knows its local port only once the server has started.
        baseUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ctx";
    }

    /**
     * @param headers header names and values, in pairs
     */
    private HttpResponse<String> send(String method, String path, String... headers) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method, HttpRequest.BodyPublishers.noBody());
        // Names and values come in pairs; an odd count would run past the end of the array.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @HttpResponseCodeResult(statusCode = 404)
    public static class NotThere extends DeployitException {
        public NotThere() {
            // The cause's message becomes the second line of the mapped body.
            super("not there", new IllegalStateException("root cause"));
        }
    }

    public static class Host implements ConfigurationItem {
        /**
         * This id is what both the XML and the JSON entity assertions look for.
         */
        private final String id = "Infrastructure/host";

        @Override
        public String getId() {
            return id;
        }
    }

    @Path("/test")
    public static class TestResource {
        @GET
        @Path("plain")
        public String plain(@QueryParam("cdata") @DefaultValue("false") boolean cdata) {
            // Set from the query parameter before throwing, so the exception mapper wraps the body
            // only when the request asked for it.
            DeployitExceptionMapper.doCDataWrapping(cdata);
            throw new NotThere();
        }

        @GET
        @Path("internal")
        public String internal() {
            // The words "secret detail" are what the hide.internals test checks are kept out of
            // the body.
            throw new DeployitException("secret detail");
        }

        @GET
        @Path("invalid")
        public String invalid() {
            throw new Validator.ValidationsFailedException(Collections.<ConfigurationItem>singletonList(new Host()));
        }
    }

    public static class PaymentRequiredServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // sendError leaves the page body to the server's error handling.
            response.sendError(402);
        }
    }
}

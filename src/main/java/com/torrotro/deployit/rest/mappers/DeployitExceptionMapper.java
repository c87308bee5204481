/*
 * JAX-RS mapper that turns a DeployitException into an HTTP response. It logs the exception and
 * takes the status from the class's HttpResponseCodeResult annotation, or 500. The body is either
 * the exception's entity serialised with XStream or all its messages as plain text. The inherited
 * checkWhetherWeHideInternals step can replace the whole response, using the hide-internals
 * setting passed to the superclass. Otherwise marker headers are added, and entity bodies are sent
 * as XML, or as the raw entity when the request asks for JSON.
 */
package com.torrotro.deployit.rest.mappers;

import com.thoughtworks.xstream.XStream;
import com.torrotro.deployit.ClosingExceptionMapper;
import com.torrotro.deployit.Exceptions;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.rest.resteasy.PathInterceptor;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.engine.spi.exception.SuppressStackTrace;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltype.serialization.xstream.XStreamReaderWriter;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Provider
@Component
public class DeployitExceptionMapper extends ClosingExceptionMapper<DeployitException>
    implements ExceptionMapper<DeployitException> {
    @Context
    private HttpServletRequest request;

    private XStream xStream;

    /**
     * Per-thread switch; an unset (null) value counts as false, and a value stays on the thread
     * until it is set again.
     */
    private static ThreadLocal<Boolean> doCDataWrapping = new ThreadLocal<Boolean>();

    private static String logMsg = "Intercepting DeployitException";

    /**
     * Sets, for the current thread, whether exception messages without an entity are wrapped in a CDATA block.
     *
     * @param wrap flag to indicate writing stuff in CDATA (true) or not (false)
     */
    public static void doCDataWrapping(boolean wrap) {
        doCDataWrapping.set(wrap);
    }

    @Autowired
    public DeployitExceptionMapper(ServerConfiguration config) {
        this(XStreamReaderWriter.getConfiguredXStream(), config);
    }

    public DeployitExceptionMapper(XStream xStream, ServerConfiguration config) {
        super(config.isHideInternals());
        this.xStream = xStream;
    }

    @Override
    public Response handleException(DeployitException exception) {
        handleLogging(exception);

        int status = getResponseStatus(exception);

        String content;
        if (exception.hasEntity()) {
            content = xStream.toXML(exception.getEntity());
        } else {
            content = Exceptions.getAllMessages(exception);
            // if we need to write as CDATA
            Boolean wrap = doCDataWrapping.get();
            if (wrap != null && wrap) {
                // Any ]]> inside the message is replaced so it cannot close the block early; for
                // example, the message a]]>b becomes <![CDATA[a___b]]>.
                content = "<![CDATA[" + content.replace("]]>", "___") + "]]>";
            }
        }
        final Response resp = checkWhetherWeHideInternals(status, exception, content);
        if(resp != null) {
            return resp;
        }

        Response.ResponseBuilder response = Response.status(status);
        response.header("X-Deployit-Exception", "true");
        response.header("X-Exception-Type", exception.getClass().getName());
        response.header("X-Path", PathInterceptor.PATH.get());

        if (exception.hasEntity()) {
            // The choice reads the Accept-Type request header, and only an exact application/json
            // value selects JSON.
            if ("application/json".equals(request.getHeader("Accept-Type"))) {
                response.entity(getJsonEntity(exception));
            } else {
                response.entity(content);
                response.type(MediaType.APPLICATION_XML);
            }
            response.header("X-Entity", "true");
        } else {
            response.entity(content);
            response.type(MediaType.TEXT_PLAIN);
        }
        return response.build();
    }

    private Object getJsonEntity(DeployitException exception) {
        // A failed validation that carries a collection is wrapped in Validator.ValidatedCis for
        // JSON; any other entity is returned as is.
        if (exception instanceof Validator.ValidationsFailedException && exception.getEntity() instanceof Collection) {
            List<ConfigurationItem> cis = (List) exception.getEntity();
            return new Validator.ValidatedCis(cis);
        } else {
            return exception.getEntity();
        }
    }

    private void handleLogging(DeployitException exception) {
        SuppressStackTrace annotation = exception.getClass().getAnnotation(SuppressStackTrace.class);
        logger.info(exception.getMessage());
        // The message is always logged at info; the stack trace drops to trace level only when the
        // class is annotated with suppressStackTrace set.
        if (annotation != null && annotation.suppressStackTrace()) {
            logger.trace(logMsg, exception);
        } else {
            logger.info(logMsg, exception);
        }
    }

    private int getResponseStatus(DeployitException exception) {
        HttpResponseCodeResult annotation = exception.getClass().getAnnotation(HttpResponseCodeResult.class);
        int status = 500;
        // Example: an exception class annotated with statusCode 404 yields 404, and an unannotated
        // one yields 500.
        if( annotation != null ) {
            status=annotation.statusCode();
        }
        return status;
    }

}

/*
 * Writes every error as a JSON body holding the status and a message. Errors can come from route
 * handlers, through badRequest and internalServerError, or from Jetty, through the
 * generateResponse override. All three paths end in write, which sets the status and content type
 * and completes the response through the callback.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Errors as a JSON body {"status": code, "message": text}, for the handlers and for Jetty.
 */
public class ApiErrorHandler extends ErrorHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiErrorHandler.class);

    public static void badRequest(Response response, Callback callback, String message) {
        write(response, callback, HttpStatus.BAD_REQUEST_400, message);
    }

    public static void internalServerError(Response response, Callback callback, Exception e) {
        LOGGER.error(e.getMessage(), e);
        // The full stack trace goes to the log, while the client gets the text
        // ExceptionUtils.concatenateAllCause builds from e.
        write(response, callback, HttpStatus.INTERNAL_SERVER_ERROR_500, ExceptionUtils.concatenateAllCause(e));
    }

    @Override
    protected void generateResponse(Request request, Response response, int code, String message, Throwable cause, Callback callback) {
        // Jetty may pass a null message; the code's standard reason phrase is used instead, so 404
        // gives "Not Found".
        write(response, callback, code, message != null ? message : HttpStatus.getMessage(code));
    }

    private static void write(Response response, Callback callback, int status, String message) {
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("status", status);
            body.put("message", message);
            response.setStatus(status);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
            // last=true ends the response, and Jetty completes the callback when the write
            // finishes.
            response.write(true, ByteBuffer.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(body)), callback);
        } catch (Exception e) {
            // If serialising fails, the callback is failed so that Jetty does not wait on a
            // response that was never written.
            callback.failed(e);
        }
    }
}

/*
 * Looks up the handler's base URL in the app registry and posts the FUN to
 * url/api/version/executeFun through a fresh client on each call. A 200 answer is streamed into
 * out. Failures inside the call leave as MicroExecutorServiceCallerException.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpResponse;

/**
 * Executes a FUN on another ME, the one the app's registry gives the base URL of, and copies its
 * answer onto the stream.
 */
public class MicroExecutorServiceCaller {
    private final ApiVersion version;

    public MicroExecutorServiceCaller() {
        // With no version given, V2 is used in the route.
        this(ApiVersion.V2);
    }

    public MicroExecutorServiceCaller(ApiVersion version) {
        this.version = version;
    }

    public void dispatch(String handler, Fun fun, ExecutionContext context, OutputStream out) throws MicroExecutorServiceCallerException {
        // The registry lookup sits outside the try, so a failure reaching the registry is not
        // wrapped.
        String url = context.getApp().getRegistry().getHandlers().get(handler);
        if (url == null) {
            throw new MicroExecutorServiceCallerException("No URL of micro executor " + handler + " in the registry", null);
        }
        try (MicroExecutorHTTPClient client = MicroExecutorHTTPClient.newClient()) {
            HttpResponse<InputStream> response = client
                    .withInterceptor(request -> request.uri(URI.create(url + "/api/" + version + "/executeFun")))
                    .executeFun(fun, context, false);
            try (InputStream body = response.body()) {
                // Only status 200 counts as success; any other status, other 2xx ones included,
                // becomes an exception whose message carries the whole error body, decoded with
                // the platform charset.
                if (response.statusCode() != 200) {
                    throw new MicroExecutorServiceCallerException("Micro executor " + handler + " answered " + response.statusCode() + ": " + new String(body.readAllBytes()), null);
                }
                // Copied as it is read, so the answer is never held whole in memory here.
                body.transferTo(out);
            }
            out.flush();
        } catch (MicroExecutorServiceCallerException e) {
            throw e;
        } catch (Exception e) {
            // I/O errors, timeouts, interruption and a missing URI all end here with the original
            // as cause.
            throw new MicroExecutorServiceCallerException("Call to micro executor " + handler + " failed", e);
        }
    }
}

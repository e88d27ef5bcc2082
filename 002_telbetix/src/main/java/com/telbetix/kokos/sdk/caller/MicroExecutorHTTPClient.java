/*
 * Wraps one java.net.http HttpClient. newClient builds it with the configured connect timeout, and
 * withInterceptor sets a hook that may change each request builder. executeFun serializes the FUN
 * and a reduced context into a JSON POST, lets the hook finish it, sends it synchronously and
 * returns the body unread as a stream, which the caller closes.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Consumer;

/**
 * Posts FUNs to the executeFun route of other MEs; the interceptor completes each request (at
 * least with its URI). Requests time out after the configured timeout for external calls.
 */
public class MicroExecutorHTTPClient implements AutoCloseable {
    private final HttpClient client;
    /**
     * The default hook does nothing, so without withInterceptor the request has no URI and build
     * throws IllegalStateException.
     */
    private Consumer<HttpRequest.Builder> interceptor = builder -> {
    };

    private MicroExecutorHTTPClient() {
        // Connect timeout; the same configured value also bounds each whole request in executeFun.
        client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall()))
                .build();
    }

    public static MicroExecutorHTTPClient newClient() {
        return new MicroExecutorHTTPClient();
    }

    /**
     * Replaces any earlier hook rather than chaining it, and returns this so calls can be chained.
     */
    public MicroExecutorHTTPClient withInterceptor(Consumer<HttpRequest.Builder> interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    /**
     * The FUN with the user and batch of the context; coreResponse asks for the core response
     * format.
     */
    public HttpResponse<InputStream> executeFun(Fun fun, ExecutionContext context, boolean coreResponse) throws IOException, InterruptedException {
        // Only the user and the batch context cross to the other ME; no other field of the context
        // is sent.
        ExecutionContextDTO contextDTO = new ExecutionContextDTO();
        contextDTO.setUser(context.getUser());
        contextDTO.setBatchContext(context.getBatchContext());
        ExecuteFunPayloadDTO payload = new ExecuteFunPayloadDTO();
        // The FUN travels as its string form.
        payload.setFun(fun.toString());
        payload.setContext(contextDTO);
        HttpRequest.Builder request = HttpRequest.newBuilder()
                .timeout(Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(ObjectMapperWrapper.getWriter().writeValueAsBytes(payload)));
        // Without coreResponse no Accept header is set.
        if (coreResponse) {
            request.header("Accept", "application/telbetix-json");
        }
        interceptor.accept(request);
        // Blocks until headers arrive; a timeout surfaces as HttpTimeoutException, an IOException,
        // while any HTTP status, including errors, is returned rather than thrown.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
    }

    @Override
    public void close() {
        // Closing the HttpClient waits for requests already submitted to finish.
        client.close();
    }
}

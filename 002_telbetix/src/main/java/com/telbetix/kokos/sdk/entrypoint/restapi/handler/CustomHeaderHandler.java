/*
 * Wraps another handler and sets Content-Type to application/json before delegating, so the
 * wrapped handler can still replace it; that handler's return value passes through unchanged.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Answers of the wrapped handler are JSON.
 */
public class CustomHeaderHandler extends Handler.Wrapper {

    public CustomHeaderHandler(Handler handler) {
        super(handler);
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        return super.handle(request, response, callback);
    }
}

/*
 * Liveness route: every request gets the fixed {"status":"UP"} body as the last content, and
 * returning true tells Jetty the request was handled.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * The ME process is alive while it answers.
 */
public class LivezHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        Content.Sink.write(response, true, "{\"status\":\"UP\"}", callback);
        return true;
    }
}

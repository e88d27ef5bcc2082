package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * The ME takes FUNs once its server has started, which is when this route is served.
 */
public class ReadyzHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        Content.Sink.write(response, true, "{\"status\":\"READY\"}", callback);
        return true;
    }
}

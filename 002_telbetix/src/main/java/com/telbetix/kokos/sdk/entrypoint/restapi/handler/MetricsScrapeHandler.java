/*
 * Serves the text from Metrics.scrape as the whole response body, marked with the Prometheus text
 * exposition content type, version 0.0.4, in UTF-8; each request calls scrape afresh.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.metrics.Metrics;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class MetricsScrapeHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/plain; version=0.0.4; charset=utf-8");
        Content.Sink.write(response, true, Metrics.scrape(), callback);
        return true;
    }
}

package com.telbetix.kokos.sdk.trace;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

/**
 * An OpenTelemetry span of the SDK, current from startSpan to endSpan (or close); it records
 * nothing until an OpenTelemetry SDK is installed.
 */
public class TelbetixSpan implements AutoCloseable {
    private static final Tracer TRACER = GlobalOpenTelemetry.getTracer("com.telbetix.kokos");

    private Span span;
    private Scope scope;

    public TelbetixSpan startSpan(String name) {
        endSpan();
        span = TRACER.spanBuilder(name).startSpan();
        scope = span.makeCurrent();
        return this;
    }

    public TelbetixSpan setAttribute(String key, String value) {
        if (span != null) {
            span.setAttribute(key, value);
        }
        return this;
    }

    public void endSpan() {
        if (span != null) {
            scope.close();
            span.end();
            span = null;
        }
    }

    @Override
    public void close() {
        endSpan();
    }
}

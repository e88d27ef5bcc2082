/*
 * Holds one process-wide Prometheus registry. initMetrics creates it and binds JVM memory, GC,
 * thread and processor meters, and bindJettyServerMetrics adds a server's thread pool. scrape
 * renders everything. initMetrics must run before the other two, which use the registry as it is.
 */
package com.telbetix.kokos.sdk.metrics;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import org.eclipse.jetty.server.Server;

/**
 * The Prometheus registry of the ME: JVM, processor and Jetty thread pool metrics.
 */
public class Metrics {
    private static PrometheusMeterRegistry registry;

    public static synchronized void initMetrics() {
        // The synchronized null check makes repeated or concurrent calls create and bind the
        // meters only once.
        if (registry == null) {
            registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
            new JvmMemoryMetrics().bindTo(registry);
            new JvmGcMetrics().bindTo(registry);
            new JvmThreadMetrics().bindTo(registry);
            new ProcessorMetrics().bindTo(registry);
        }
    }

    public static void bindJettyServerMetrics(Server server) {
        // Each call binds a new binder for the given server's pool.
        new JettyServerThreadPoolMetrics(server.getThreadPool(), Tags.empty()).bindTo(registry);
    }

    /**
     * The metrics in the Prometheus text format.
     */
    public static String scrape() {
        return registry.scrape();
    }
}

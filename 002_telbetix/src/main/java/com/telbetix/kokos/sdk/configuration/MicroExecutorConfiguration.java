package com.telbetix.kokos.sdk.configuration;

import lombok.Getter;
import lombok.Setter;

/**
 * The configuration of an ME served over HTTP: the base settings and those of its server.
 */
@Getter
@Setter
public class MicroExecutorConfiguration extends MicroExecutorBaseConfiguration {
    private Server server = new Server();

    /**
     * Port, thread pool (virtual threads, or at most maxThreads platform threads) and idle
     * timeout in milliseconds.
     */
    @Getter
    @Setter
    public static class Server {
        private int port = 8080;
        private boolean useVirtualThreads = true;
        private int maxThreads = 200;
        private int idleTimeout = 60000;
    }
}

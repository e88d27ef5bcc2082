package com.telbetix.kokos.sdk.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;

/**
 * The REST server of an ME: the one server of the Java/RPGLE MEs, with their routes.
 */
public class RestApi {

    /**
     * Loads the configuration, starts the server and blocks until it stops.
     */
    public static <T extends MicroExecutorConfiguration> void startServer(MicroExecutorStartupContext<T> startupContext) throws Exception {
        com.telbetix.kokos.sdk.rpgle.entrypoint.restapi.RestApi.startServer(startupContext);
    }
}

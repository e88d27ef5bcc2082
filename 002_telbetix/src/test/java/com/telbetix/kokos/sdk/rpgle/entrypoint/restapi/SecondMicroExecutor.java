package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.rpgle.configuration.MicroExecutorRpgleConfiguration;

/**
 * The example ME started as Main starts it, on the port of the first argument.
 */
public class SecondMicroExecutor {

    public static void main(String[] args) throws Exception {
        MicroExecutorStartupContext<MicroExecutorRpgleConfiguration> context =
                new MicroExecutorStartupContext<>("me-java-rpgle-example", MicroExecutorRpgleConfiguration.class);
        context.setCallBackFunction(configuration -> configuration.getServer().setPort(Integer.parseInt(args[0])));
        RestApi.startServer(context);
    }
}

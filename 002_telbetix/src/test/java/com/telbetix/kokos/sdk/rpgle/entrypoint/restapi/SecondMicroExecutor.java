package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.rpgle.configuration.MicroExecutorRpgleConfiguration;

/**
 * The example ME started as Main starts it, on the port of the first argument; the others, if
 * given, are the base URL of the stand-in ME and the URI of the document database.
 */
public class SecondMicroExecutor {

    public static void main(String[] args) throws Exception {
        MicroExecutorStartupContext<MicroExecutorRpgleConfiguration> context =
                new MicroExecutorStartupContext<>("me-java-rpgle-example", MicroExecutorRpgleConfiguration.class);
        context.setCallBackFunction(configuration -> {
            configuration.getServer().setPort(Integer.parseInt(args[0]));
            if (args.length > 1) {
                configuration.getApps().get("demo").getRegistry().getHandlers().put("me-stand-in", args[1]);
                configuration.getDataDocumentDBDataSource().setUri(args[2]);
            }
        });
        RestApi.startServer(context);
    }
}

package com.telbetix.kokos.me.entrypoint.restapi;

import com.telbetix.kokos.me.Metadata;
import com.telbetix.kokos.me.configuration.MeJavaRpgleStdConfiguration;
import com.telbetix.kokos.repository.KokosObjectAggregatorRepository;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entity.EntityRegistry;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.documentdb.WanderlustDocumentDbBootstrap;
import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.relationaldb.WanderlustRelationalDbBootstrap;
import com.telbetix.kokos.sdk.entity.wanderlust.service.WanderlustServiceBootstrap;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;
import com.telbetix.kokos.sdk.model.KokosObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Main entry point for <strong>Java/RPGLE Std</strong> MicroExecutor. It loads up metadata and key
 * information from property file attached to the application as a resource.
 */
public class Main {

  /** MicroExecutor Identifier */
  public static final String ME_ID = "me-java-rpgle-std";

  /**
   * Main entrypoint for the application.
   *
   * @param args a list of startup arguments
   * @throws Exception if anything goes wrong during startup
   */
  public static void main(String[] args) throws Exception {
    // Register entity handlers
    EntityRegistry.getInstance()
        .register("OG", new KokosObject(), new KokosObjectAggregatorRepository());
    // Register Entity reserved ME Id to this microexecutor
    EntityRegistry.getInstance().register("*", new Entity(), new WanderlustRepository());
    // Register all bootstrap classes
    WanderlustRelationalDbBootstrap.register();
    // All three bootstraps are registered here, before RestApi.startServer is called.
    WanderlustDocumentDbBootstrap.register();
    WanderlustServiceBootstrap.register();

    // Create a Map containing some metadata
    Map<String, String> metadata = new HashMap<>();
    // The value is "VERSION, REVISION", for example "1.4.0, 3f9a2c1". With no properties resource
    // it is just ", ".
    metadata.put(ME_ID, String.format("%s, %s", Metadata.VERSION, Metadata.REVISION));

    // Create startup context
    MicroExecutorStartupContext<MeJavaRpgleStdConfiguration> startupContext =
        new MicroExecutorStartupContext<>(ME_ID, MeJavaRpgleStdConfiguration.class);
    // The metadata map is keyed by ME_ID, the same id passed to the startup context.
    startupContext.setMicroExecutorMetadata(metadata);

    // Start the server!
    RestApi.startServer(startupContext);
  }
}

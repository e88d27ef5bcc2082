/*
 * Starts the micro executor by passing a startup context, built from a fixed identifier and the
 * RPGLE configuration class, to RestApi.startServer, which blocks until the server stops.
 */
package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.rpgle.configuration.MicroExecutorRpgleConfiguration;

/**
 * Start the server of the micro executor.
 */
public class Main {
  private static final String ME_ID = "me-java-rpgle-example";

  public static void main(String[] args) throws Exception {
    RestApi.startServer(
        new MicroExecutorStartupContext<>(ME_ID, MicroExecutorRpgleConfiguration.class));
  }
}

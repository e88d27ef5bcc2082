package com.telbetix.kokos.sdk.rpgle.configuration;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;

/**
 * Configuration of the Java/RPGLE example ME; its RPGLE settings are the "rpgle" section of the
 * file, read into KokosRpgleConfiguration.
 */
public class MicroExecutorRpgleConfiguration extends MicroExecutorConfiguration {
}

package com.telbetix.kokos.me.configuration;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;

/**
 * Configuration model object for <code>me-java-rpgle-std</code>.
 */
public class MeJavaRpgleStdConfiguration extends MicroExecutorConfiguration {}

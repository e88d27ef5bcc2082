package com.telbetix.kokos.sdk.rpgle.configuration;

import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.model.ExecutionContext;

/**
 * Settings read again while an app is developed.
 */
public class ConfigurationUtils {

    /**
     * The native-DB connections of the user's app, from the table configuration and data sources
     * of its libraries as they are now.
     */
    public static void refreshReloadConfiguration(ExecutionContext context) throws Exception {
        var libraries = context.getApp().getLibraries();
        KokosRpgleConfiguration.getInstance().getReloadConnectionConfigs().put(context.getUser().getApp(),
                TableConfigurationManager.load(libraries, DataSourceConfigurationManager.loadAtRuntime(libraries, context.getUser())));
    }
}

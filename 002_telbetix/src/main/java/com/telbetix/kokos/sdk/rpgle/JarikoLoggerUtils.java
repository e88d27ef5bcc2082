package com.telbetix.kokos.sdk.rpgle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loggers of the interpreter: one per log channel, and the one of native-DB (reload) access.
 */
public class JarikoLoggerUtils {
    private static final JarikoLoggerUtils INSTANCE = new JarikoLoggerUtils();

    public static JarikoLoggerUtils getInstance() {
        return INSTANCE;
    }

    public Logger getReloadLogger() {
        return LoggerFactory.getLogger("jariko.reload");
    }

    public Logger getJarikoLoggerByChannel(String channel) {
        return LoggerFactory.getLogger("jariko." + channel.toLowerCase());
    }
}

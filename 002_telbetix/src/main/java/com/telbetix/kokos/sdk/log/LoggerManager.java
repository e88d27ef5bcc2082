package com.telbetix.kokos.sdk.log;

import org.slf4j.MDC;

/**
 * Puts the request's session, app, user and FUN into the logging context of the thread.
 */
public class LoggerManager {

    public static void setMDCArgument(String sessionId, String app, String user, String fun) {
        MDC.put("sessionId", sessionId);
        MDC.put("app", app);
        MDC.put("user", user);
        MDC.put("fun", fun);
    }
}

/*
 * Writes each FUN state as one info log line and stores nothing else.
 */
package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracking into the log only, when no tracking store is at hand.
 */
public class FallbackTrackingDAO implements TrackingDAO {
    private static final Logger LOGGER = LoggerFactory.getLogger(FallbackTrackingDAO.class);

    @Override
    public void trackFun(String meId, ExecutionContext context, Fun fun, FunStatus status, Throwable e) {
        // For meId me1, status FAILED and an exception with message timeout, the line reads me1,
        // the FUN's toString, then FAILED: timeout.
        LOGGER.info("{} {} {}{}", meId, fun, status, e != null ? ": " + e.getMessage() : "");
    }
}

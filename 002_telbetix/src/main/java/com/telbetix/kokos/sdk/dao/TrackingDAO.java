package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;

/**
 * Records the states of a FUN run by a service; e is the failure, or null.
 */
public interface TrackingDAO {
    void trackFun(String meId, ExecutionContext context, Fun fun, FunStatus status, Throwable e);
}

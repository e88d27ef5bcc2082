package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

/**
 * A service of the tests that outlasts their FUN timeout.
 */
public class KS_TEST_WAIT extends KokosService {

    @ServiceMethod("")
    public void waitLong(Fun fun, ExecutionContext context) throws InterruptedException {
        Thread.sleep(20000);
    }
}

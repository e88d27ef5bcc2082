package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;

/**
 * A service of the tests that answers the first node of the FUN of its INPUT, run through its context.
 */
public class KS_TEST_NEST extends KokosService {

    @ServiceMethod("")
    public void nested(Fun fun, ExecutionContext context) throws Exception {
        writeDataNode(context.executeFun(Fun.fromString(fun.getINPUT()), TelbetixDataTree.class).getChildren().getFirst(), false);
    }
}

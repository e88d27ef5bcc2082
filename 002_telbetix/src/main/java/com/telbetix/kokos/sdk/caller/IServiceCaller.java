package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;

/**
 * Runs a FUN for a context and reads its answer into the given structure.
 */
public interface IServiceCaller {
    <T extends TelbetixDataStructure> T executeFun(ExecutionContext context, Fun fun, Class<T> responseType) throws Exception;
}

package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.lang.Language;
import lombok.Getter;
import lombok.Setter;

/**
 * What a FUN runs with: the user, the user's app, the batch it belongs to (a batch context with
 * no job id outside a batch), the session variables and the caller that runs nested FUNs.
 */
@Getter
public class ExecutionContext {
    @Setter
    private App app;
    @Setter
    private KokosUser user;
    @Setter
    private BatchContext batchContext = new BatchContext();
    @Setter
    private VariableContext variableContext = new VariableContext();
    @Setter
    private IServiceCaller serviceCaller;
    private final ApiVersion version = ApiVersion.V2;
    private final Language language = new Language();

    /**
     * Runs the FUN through the service caller and reads its answer as responseType.
     */
    public <T extends TelbetixDataStructure> T executeFun(Fun fun, Class<T> responseType) throws Exception {
        return serviceCaller.executeFun(this, fun, responseType);
    }
}

package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;

import java.io.ByteArrayOutputStream;

/**
 * Runs FUNs from outside an ME: on the ME the app's registry routes the service to (after its
 * alias), else on its default handler.
 */
public class ServiceCaller implements IServiceCaller {

    @Override
    public <T extends TelbetixDataStructure> T executeFun(ExecutionContext context, Fun fun, Class<T> responseType) throws Exception {
        Registry registry = context.getApp().getRegistry();
        String service = registry.getAliases().getOrDefault(fun.getService(), fun.getService());
        fun.setService(service);
        String handler = registry.getServices().getOrDefault(service, registry.getDefaultHandler());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new MicroExecutorServiceCaller(context.getVersion()).dispatch(handler, fun, context, stream);
        return CallerUtils.readResponse(stream.toByteArray(), responseType);
    }
}

/*
 * Tracking brackets every run: RUNNING is recorded before the method lookup, FAILED when no method
 * matches or the method throws, and COMPLETED only after a normal return. The lookup matches the
 * FUN's function name against each ServiceMethod value.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the Java services: execute runs the public method whose ServiceMethod value is the FUN
 * function, with (Fun, ExecutionContext), writing through the printer onto out.
 */
public abstract class KokosService extends AbstractStreamingService {

    public void execute(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer, String meId) throws Throwable {
        // Set before the call, because the service method receives only the FUN and the context
        // and writes its answer through these fields.
        this.out = out;
        this.printer = printer;

        BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.RUNNING, null);

        Method method = null;
        // getMethods returns only public methods, inherited ones included, so a non-public method
        // is never found. The first match wins.
        for (Method m : getClass().getMethods()) {
            if (m.isAnnotationPresent(ServiceMethod.class)) {
                ServiceMethod funMethod = m.getAnnotation(ServiceMethod.class);

                if (funMethod != null && funMethod.value().equals(fun.getFunction())) {
                    method = m;
                    break;
                }
            }
        }

        if (method == null) {
            KokosException e = new KokosException("Method " + fun.getFunction() + " not declared for service " + fun.getService());
            BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.FAILED, e);
            throw e;
        }

        try {
            method.invoke(this, fun, context);
        } catch (InvocationTargetException e) {
            BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.FAILED, e);
            throw e.getCause();
        }

        BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.COMPLETED, null);
    }
}

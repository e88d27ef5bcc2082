package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.caller.AbstractStreamingService;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public abstract class KokosService extends AbstractStreamingService {
    private ProgramCaller programCaller;

    public void execute(Fun fun, ProgramCaller programCaller) throws Throwable {
        this.programCaller = programCaller;
        this.out = programCaller.getOut();
        this.printer = programCaller.getTelbetixDataStructurePrinter();

        String meId = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
        ExecutionContext context = programCaller.getExecutionContext();
        // RUNNING is recorded before the method lookup, so an undeclared function is also recorded
        // as RUNNING, then FAILED.
        BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.RUNNING, null);

        Method method = null;
        // getMethods sees only public methods, inherited ones included, in no fixed order; the
        // first whose ServiceMethod value equals the function is used.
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
            // Target methods must accept (Fun, ExecutionContext) in that order.
            method.invoke(this, fun, context);
        } catch (InvocationTargetException e) {
            BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.FAILED, e);
            // Rethrows the method's own exception, unwrapped, after recording FAILED.
            throw e.getCause();
        }

        BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.COMPLETED, null);
    }

    public LinkedHashMap<String, Value> callProgram(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
        return programCaller.call(programName, programParams);
    }

    public RpgProgramHelper getRpgProgramHelper(String programName) {
        return programCaller.getRpgProgramHelper(programName);
    }

    public <T extends TelbetixDataStructure> T executeFun(Fun fun, Class<T> responseType) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Output is buffered in memory and read back into responseType only after dispatch
        // returns.
        new ServiceCaller(programCaller.getExecutionContext(), stream).dispatch(fun);

        T response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), responseType);
        // The first ERROR message aborts with an exception; messages of other gravities are
        // ignored and the response is returned.
        if (response != null && response.getMessages() != null && !response.getMessages().isEmpty()) {
            for (TelbetixMessage msg: response.getMessages()) {
                if (msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR)) {
                    throw new Exception("Failed to execute fun: " + msg.getMessage());
                }
            }
        }

        return response;
    }
}

/*
 * Service base that binds a ProgramCaller and passes the caller's context, output stream and
 * printer, plus this micro executor's id, to the inherited execute. Once bound, a subclass can
 * call programs through the caller or run a nested fun whose JSON output is read back into a typed
 * structure.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;

public abstract class KokosService extends com.telbetix.kokos.sdk.caller.KokosService {
    private ProgramCaller programCaller;

    public void execute(Fun fun, ProgramCaller programCaller) throws Throwable {
        this.programCaller = programCaller;
        execute(fun, programCaller.getExecutionContext(), programCaller.getOut(), programCaller.getTelbetixDataStructurePrinter(),
                MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId());
    }

    public LinkedHashMap<String, Value> callProgram(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
        return programCaller.call(programName, programParams);
    }

    public RpgProgramHelper getRpgProgramHelper(String programName) {
        return programCaller.getRpgProgramHelper(programName);
    }

    /**
     * Dispatches the fun into an in-memory buffer and deserializes the whole buffer as
     * responseType. It throws on the first message with ERROR gravity and otherwise returns the
     * response, ignoring messages of other gravities.
     */
    public <T extends TelbetixDataStructure> T executeFun(Fun fun, Class<T> responseType) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        new ServiceCaller(programCaller.getExecutionContext(), stream).dispatch(fun);

        T response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), responseType);
        // A null response, or one with no messages, is returned unchanged.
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

/*
 * Dispatches a program call to the runtime that the program registry gives for that program name.
 * The registry is looked up on every call through KokosPolyglotConfiguration for the context
 * user's environment, so the context must carry a non-null user. callProgram covers JAVA, JS,
 * RPGLE and SPL and throws for any other runtime. callNotRpgProgram covers the same runtimes
 * except RPGLE, and returns null instead of throwing.
 */
package com.telbetix.kokos.polyglot;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.KokosRuntimes;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.polyglot.java.JavaProgramCaller;
import com.telbetix.kokos.polyglot.js.JsProgramCaller;
import com.telbetix.kokos.polyglot.register.ProgramRegistryManager;
import com.telbetix.kokos.polyglot.rpg.RpgProgramCaller;
import com.telbetix.kokos.polyglot.spl.SplProgramCaller;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.Map;

/**
 * Load and call a program based on the definition in register
 */
public class ProgramCaller implements IProgramCaller {
    /**
     * Created once per ProgramCaller and reused for every call it dispatches.
     */
    private final JavaProgramCaller javaProgramCaller = new JavaProgramCaller();
    private final JsProgramCaller jsProgramCaller = new JsProgramCaller();
    private final RpgProgramCaller rpgProgramCaller = new RpgProgramCaller();
    private final SplProgramCaller splProgramCaller = new SplProgramCaller();
    
    @Override
    public Map<String, Value> callProgram(String programName, Map<String, Value> parameters, ExecutionContext context) throws KokosException {
        KokosRuntimes runtime = getProgramRuntime(context, programName);
        // A null runtime from the registry makes this enum switch throw NullPointerException
        // before any case is tried. Any enum constant without a case reaches the default branch
        // and throws KokosException.
        switch (runtime) {
            case JAVA:
                return javaProgramCaller.callProgram(programName, parameters, context);
            case JS:
                return jsProgramCaller.callProgram(programName, parameters, context);
            case RPGLE:
                return rpgProgramCaller.callProgram(programName, parameters, context);
            case SPL:
                return splProgramCaller.callProgram(programName, parameters, context);
            default:
                throw new KokosException("Runtime not found");
        }
    }
    
    /**
     * Uses the same lookup as callProgram, but RPGLE and any unlisted runtime fall to default. A
     * null result therefore means the program was not run here. A null runtime still throws
     * NullPointerException at the switch.
     */
    public Map<String, Value> callNotRpgProgram(String programName, Map<String, Value> parameters, ExecutionContext context) throws KokosException {
        KokosRuntimes runtime = getProgramRuntime(context, programName);
        switch (runtime) {
            case JAVA:
                return javaProgramCaller.callProgram(programName, parameters, context);
            case JS:
                return jsProgramCaller.callProgram(programName, parameters, context);
            case SPL:
                return splProgramCaller.callProgram(programName, parameters, context);
            default:
                return null;
        }
    }

    /**
     * Resolves the registry on every call. In dev mode getProgramRegistry rebuilds it from the
     * source libraries each time, so a changed registry is seen on the next call.
     */
    private KokosRuntimes getProgramRuntime(ExecutionContext context, String programName) {
        return ProgramRegistryManager.getProgramRuntime(KokosPolyglotConfiguration.getInstance(context.getUser().getEnvironment()).getProgramRegistry(context.getUser()), programName);
    }
    
}

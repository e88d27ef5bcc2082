/*
 * Runs a Fun-based service call on the interpreter that the program registry names for the
 * service. The service is looked up in the registry for the user's environment. Its interpreter
 * string is mapped to KokosInterpreters, defaulting to RPGLE. A new caller for that interpreter is
 * then created and given the service's registered name, not the requested one.
 */
package com.telbetix.kokos.polyglot;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.model.KokosInterpreters;
import com.telbetix.kokos.model.KokosService;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.polyglot.java.JavaServiceCaller;
import com.telbetix.kokos.polyglot.js.JsServiceCaller;
import com.telbetix.kokos.polyglot.register.ProgramRegistryManager;
import com.telbetix.kokos.polyglot.rpg.RpgServiceCaller;
import com.telbetix.kokos.polyglot.spl.SplServiceCaller;
import com.telbetix.service.dto.TelbetixDataStructureDTO;

/**
 * Use service call (complying with 'funization' pattern) using another runtime
 * The runtime is found using the program registry
 * 
 */
public class ServiceCaller implements IServiceCaller {
    @Override
    public TelbetixDataStructureDTO callFunizedProgram(String serviceName, Fun fun, ExecutionContext executionContext)
            throws KokosException {
        KokosService service = ProgramRegistryManager.getService(KokosPolyglotConfiguration.getInstance(executionContext.getUser().getEnvironment()).getProgramRegistry(executionContext.getUser()), serviceName);
        // valueOf is case-sensitive and throws on null or unknown names. A missing interpreter, or
        // one spelled "java", therefore falls back to RPGLE rather than failing.
        KokosInterpreters interpreter = null;
        try {
            interpreter = KokosInterpreters.valueOf(service.getInterpreter());            
        } catch (Exception e) {
            interpreter = KokosInterpreters.RPGLE;
        }
        switch (interpreter) {
            case JAVA:
                // A new caller is built on every call, and no caller instance is shared between
                // calls.
                return new JavaServiceCaller().callFunizedProgram(service.getName(), fun, executionContext);
            case JS:
                return new JsServiceCaller().callFunizedProgram(service.getName(), fun, executionContext);
            case RPGLE:
                return new RpgServiceCaller().callFunizedProgram(service.getName(), fun, executionContext);
            case SPL:
                return new SplServiceCaller().callFunizedProgram(service.getName(), fun, executionContext);
            default:
                throw new KokosException("Interpreter not found");
        }
    }
}

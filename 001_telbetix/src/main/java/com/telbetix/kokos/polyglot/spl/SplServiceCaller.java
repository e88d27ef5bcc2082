/*
 * Runs an SPL program as a service for a fun. The program file is resolved through the
 * configuration for the caller user's environment, and createProgramEntry flattens the fun into
 * named input variables. The text the program produced is handed, with the fun, to DTOConverter to
 * build the response structure. An IOException while running becomes a KokosException naming the
 * program.
 */
package com.telbetix.kokos.polyglot.spl;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.IServiceCaller;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.polyglot.converter.DTOConverter;
import com.telbetix.kokos.util.SourceManager;
import com.telbetix.runtimeproto.core.Program;
import com.telbetix.service.dto.TelbetixDataStructureDTO;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * IServiceCaller implementation for SPL
 */
public class SplServiceCaller implements IServiceCaller {

    @Override
    public TelbetixDataStructureDTO callFunizedProgram(String programName, Fun fun, ExecutionContext context) throws KokosException {
        // A new context per call keeps this run's output and variables apart from other calls.
        SplExecutionContext executionContext = new SplExecutionContext();
        try {
            Program p = new Program();
            File programPath = SourceManager.get(KokosPolyglotConfiguration.getInstance(context.getUser().getEnvironment()).getSplSourcePaths(context.getUser()), programName, ".spl");

            p.execute(SplExecutor.class.getName(), executionContext, programPath, createProgramEntry(fun));
            // When the program wrote nothing the output is null, and an empty string is converted
            // instead.
            String response = executionContext.getProgramOutput() == null ? "" : executionContext.getProgramOutput().toString();
            return new DTOConverter().getServiceAnswer(response, fun);
        } catch (IOException e) {
            throw new KokosException("Failed to call " + programName, e);
        }
    }

    /**
     * Builds 23 input variables under fixed keys: three for component, service and function, then
     * a T, P and K entry for each of the six objects, then the fun's P and INPUT. LinkedHashMap
     * keeps this insertion order, and every getObjN must return non-null or a NullPointerException
     * is thrown.
     */
    public static Map<String, Object> createProgramEntry(Fun fun) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("£UIBPG", fun.getComponent());
        entry.put("£UIBFU", fun.getService());
        entry.put("£UIBME", fun.getFunction());
        entry.put("£UIBT1", fun.getObj1().getT());
        entry.put("£UIBP1", fun.getObj1().getP());
        entry.put("£UIBK1", fun.getObj1().getK());
        entry.put("£UIBT2", fun.getObj2().getT());
        entry.put("£UIBP2", fun.getObj2().getP());
        entry.put("£UIBK2", fun.getObj2().getK());
        entry.put("£UIBT3", fun.getObj3().getT());
        entry.put("£UIBP3", fun.getObj3().getP());
        entry.put("£UIBK3", fun.getObj3().getK());
        entry.put("£UIBT4", fun.getObj4().getT());
        entry.put("£UIBP4", fun.getObj4().getP());
        entry.put("£UIBK4", fun.getObj4().getK());
        entry.put("£UIBT5", fun.getObj5().getT());
        entry.put("£UIBP5", fun.getObj5().getP());
        entry.put("£UIBK5", fun.getObj5().getK());
        entry.put("£UIBT6", fun.getObj6().getT());
        entry.put("£UIBP6", fun.getObj6().getP());
        entry.put("£UIBK6", fun.getObj6().getK());
        entry.put("£UIBPA", fun.getP());
        entry.put("£UIBD1", fun.getINPUT());
        return entry;
    }
}

/*
 * Runs an SPL program as a subroutine with in-out parameters. The .spl file is found through the
 * configuration for the caller user's environment, and each parameter goes in as its string form.
 * After the run, the variable of the same name is read back from the fresh SplExecutionContext. An
 * IOException becomes a KokosException naming the program.
 */
package com.telbetix.kokos.polyglot.spl;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.IProgramCaller;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.util.SourceManager;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.runtimeproto.core.Program;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * IProgramCaller implementation for SPL
 */
public class SplProgramCaller implements IProgramCaller {

    @Override
    public Map<String, Value> callProgram(String programName, Map<String, Value> params, ExecutionContext context) throws KokosException {
        SplExecutionContext executionContext = new SplExecutionContext();
        try {
            Program p = new Program();
            File programPath = SourceManager.get(KokosPolyglotConfiguration.getInstance(context.getUser().getEnvironment()).getSplSourcePaths(context.getUser()), programName, ".spl");
            // Collectors.toMap rejects null values, so a parameter whose string value is null
            // throws NullPointerException here.
            Map<String, Object> splProgramParams = params
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().asString().getValue()));
            p.execute(SplExecutor.class.getName(), executionContext, programPath, splProgramParams);
            Map<String, Value> output = new LinkedHashMap<>();
            // Output keys follow the order of params; a variable the program never set comes back
            // as the text "null", since String.valueOf renders a missing entry that way.
            params.keySet().forEach(name -> output.put(name, new StringValue(String.valueOf(executionContext.getVariables().get(name)), false)));
            return output;
        } catch (IOException e) {
            throw new KokosException("Failed to call " + programName, e);
        }

    }
}

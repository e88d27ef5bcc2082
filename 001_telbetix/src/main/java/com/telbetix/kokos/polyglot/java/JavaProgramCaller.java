package com.telbetix.kokos.polyglot.java;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.IProgramCaller;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls a Java program: the class of the program's name in the package, where £ stands as "ua3" (£JAX_ADD is
 * ua3JAX_ADD), built with the execution context. One instance per program serves every call through this caller,
 * so a program keeps its state from one call to the next (as £SQLD does from OPEN to CLOSE). Parameters go in by the
 * names of the program's params, whatever their case (RPG names are upper case); the results come back in their order.
 */
public class JavaProgramCaller implements IProgramCaller {
    private final String programPackage;
    private final Map<String, Program> programs = new HashMap<>();

    public JavaProgramCaller() {
        this(KokosPolyglotConfiguration.JAVA_PROGRAM_PACKAGE);
    }

    public JavaProgramCaller(String programPackage) {
        this.programPackage = programPackage;
    }

    @Override
    public Map<String, Value> callProgram(String programName, Map<String, Value> parameters, ExecutionContext context) throws KokosException {
        Program program = programs.get(programName);
        if (program == null) {
            String className = programPackage + "." + programName.replace("£", "ua3");
            try {
                program = (Program) Class.forName(className).getConstructor(ExecutionContext.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new KokosException("Java program " + programName + " not found (" + className + ")", e);
            }
            programs.put(programName, program);
        }
        List<ProgramParam> params = program.params();
        LinkedHashMap<String, Value> parms = new LinkedHashMap<>();
        for (ProgramParam param : params) {
            parameters.forEach((name, value) -> {
                if (name.equalsIgnoreCase(param.getName())) {
                    parms.put(param.getName(), value);
                }
            });
        }
        List<Value> values = program.execute(context.getSystemInterface(), parms);
        Map<String, Value> result = new LinkedHashMap<>();
        for (int i = 0; i < params.size(); i++) {
            result.put(params.get(i).getName(), values.get(i));
        }
        return result;
    }
}

package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Hands a CALL of an RPG program to the program caller: programs of other MEs and Java programs
 * answer their parameters in order; null leaves RPG programs to the interpreter.
 */
public class PolyglotProgramHandler {
    private final ProgramCaller programCaller;

    public PolyglotProgramHandler(ProgramCaller programCaller) {
        this.programCaller = programCaller;
    }

    public List<Value> handleCall(String programName, SystemInterface systemInterface, LinkedHashMap<String, Value> params) throws Exception {
        LinkedHashMap<String, Value> result = programCaller.call(programName, params, () -> null);
        return result == null ? null : new ArrayList<>(result.values());
    }
}

package com.telbetix.kokos.polyglot;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.Map;

/**
 * 
 * Contract to call a program
 * 
 *
 */
public interface IProgramCaller {
    /**
     * Call a given program using directly the interpreter providing execution context
     * @param programName
     * @param parameters
     * @param executionContext
     * @return
     * @throws KokosException
     */
    Map<String, Value> callProgram(String programName, Map<String, Value> parameters, ExecutionContext executionContext) throws KokosException;
}

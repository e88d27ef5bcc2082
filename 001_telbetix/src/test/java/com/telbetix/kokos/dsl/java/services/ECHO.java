/*
 * A Java service program with one 30-character text parameter, £UIBK1. It writes to the context's
 * output stream an XML grid with column K1 and one row carrying that value as its Fld attribute.
 * It then returns the same parameter value as its only output.
 */
package com.telbetix.kokos.dsl.java.services;

import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.StringType;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A Java service for the tests: answers a table with the FUN's first key.
 */
public class ECHO implements Program {
    private final ExecutionContext context;

    /**
     * The context is kept only to reach its output stream when `execute` runs.
     */
    public ECHO(ExecutionContext context) {
        this.context = context;
    }

    @Override
    public List<ProgramParam> params() {
        return List.of(new ProgramParam("£UIBK1", new StringType(30, false)));
    }

    @Override
    public List<Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> parms) {
        String answer = "<UiTelbetix><Griglia><Colonna Cod=\"K1\"/></Griglia><Righe><Riga Fld=\""
                + parms.get("£UIBK1").asString().getValue() + "\"/></Righe></UiTelbetix>";
        try {
            // `getBytes()` uses the platform's default charset.
            context.getOutputStream().write(answer.getBytes());
        } catch (IOException e) {
            // `execute` declares no checked exception, so a write failure is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        return List.of(parms.get("£UIBK1"));
    }
}

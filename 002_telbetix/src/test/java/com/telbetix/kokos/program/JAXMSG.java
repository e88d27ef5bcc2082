/*
 * Turns its first parameter into an INFO message and returns the parameters unchanged. The first
 * value in insertion order is used, so empty params make iterator().next() throw
 * NoSuchElementException.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

/**
 * A Java program of the tests: its first parameter, trimmed, becomes a message of the answer.
 */
public class JAXMSG extends KokosProgram {

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) {
        getTelbetixDataStructurePrinter().printMessage(TelbetixMessageBuilder.builder()
                .message(params.values().iterator().next().asString().getValue().trim())
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build());
        return params;
    }
}

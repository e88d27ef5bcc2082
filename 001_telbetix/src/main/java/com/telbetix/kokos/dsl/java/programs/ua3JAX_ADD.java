/*
 * Writes the trimmed £JAXCP text to the execution context's output stream and returns that same
 * trimmed text as the only result value.
 */
package com.telbetix.kokos.dsl.java.programs;

import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.StringType;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ua3JAX_ADD implements Program {

    private final ExecutionContext context;
    private String £JAXCP;

    public ua3JAX_ADD(ExecutionContext context) {
        this.context = context;
        this.£JAXCP = "";
    }
    
    @Override
    public List<Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> parms) {
		£JAXCP = parms.get("£JAXCP").asString().getValue().trim();
		try {
			// getBytes uses the platform default charset, so the bytes written depend on it.
			context.getOutputStream().write(£JAXCP.getBytes());

        }
		catch (IOException e) {
			// A write failure aborts the call unchecked; no result list is returned then.
			throw new RuntimeException(e);
		}
        ArrayList<Value> arrayListResponse = new ArrayList<>();
        arrayListResponse.add(new StringValue(£JAXCP, false));
        return arrayListResponse;
	}

    @Override
    public List<ProgramParam> params() {

        return new ArrayList<ProgramParam>() {
			private static final long serialVersionUID = 1L;

			{
                // The single parameter takes up to 60000 characters.
                add(new ProgramParam("£JAXCP", new StringType(60000,false)));
            }
        };
    }
}

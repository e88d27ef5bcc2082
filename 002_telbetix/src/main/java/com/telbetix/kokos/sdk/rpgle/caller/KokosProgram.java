/*
 * Base for Java programs that ProgramCaller runs by name. The two-argument execute binds the
 * caller and then hands the caller's execution context to the subclass execute. Every helper
 * accessor forwards to that bound caller, so using them before execute(params, programCaller) has
 * run dereferences a null caller.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

/**
 * This component will be used as base class for all the KOKOS Programs.
 */
public abstract class KokosProgram implements Closeable {
	
	private ProgramCaller programCaller;
	
	/**
	 * Stores the caller first so that the subclass body can use getFun, callProgram and the other
	 * accessors while it runs.
	 */
	public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ProgramCaller programCaller) throws Exception {
		this.programCaller = programCaller;
		return execute(params, programCaller.getExecutionContext());
	}
	
	public abstract LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception;
	
	public void close() throws IOException {
		// Nothing to do in general. This is a kind of "destructor".
	}
	
	public Fun getFun() {
		return programCaller.getFun();
	}
	
	public OutputStream getOut() {
		return programCaller.getOut();
	}
	
	public TelbetixDataStructurePrinter getTelbetixDataStructurePrinter() {
		return programCaller.getTelbetixDataStructurePrinter();
	}
	
	/**
	 * Goes through ProgramCaller.call, so nested calls are resolved exactly like top-level ones,
	 * including the per-caller instance cache and remote dispatch.
	 */
	public LinkedHashMap<String, Value> callProgram(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
		return programCaller.call(programName, programParams);
	}
	
	public RpgProgramHelper getRpgProgramHelper(String programName) {
		return programCaller.getRpgProgramHelper(programName);
	}

	public JaxContext getJaxContext() {
		return programCaller.getJaxContext();
	}
}

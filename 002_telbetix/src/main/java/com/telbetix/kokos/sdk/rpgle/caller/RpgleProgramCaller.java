/*
 * Runs an RPGLE program through JarikoCaller using the given ProgramCaller's state, and gathers
 * the named parameters reported to the result callback into a fresh ordered map that it returns.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.rpgle.JarikoCaller;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class RpgleProgramCaller {
	private final ProgramCaller programCaller;

	public RpgleProgramCaller(ProgramCaller programCaller) {
		this.programCaller = programCaller;
	}
	
	public LinkedHashMap<String, Value> dispatch(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
		LinkedHashMap<String, Value> outputParams = new LinkedHashMap<>();
		JarikoCaller rpgleCaller = new JarikoCaller();
		// If the callback fires more than once, later results overwrite entries with the same
		// name.
		rpgleCaller.call(programName, programParams, programCaller, result -> outputParams.putAll(result.getNamedParams()));
		return outputParams;
	}
}

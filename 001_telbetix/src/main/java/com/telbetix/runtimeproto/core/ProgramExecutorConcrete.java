package com.telbetix.runtimeproto.core;

/**
 * Overrides only call and submit, both as no-ops. All other instructions come from
 * ProgramExecutorAdapter.
 */
public class ProgramExecutorConcrete extends ProgramExecutorAdapter {

	@Override
	public void call(String substring, ExecutionContext executionContext) {
	}

	@Override
	public void submit(String substring, ExecutionContext executionContext) {
	}


}

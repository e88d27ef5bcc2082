/*
 * Declares one callback per DAP command that DapChannelCallback dispatches. Each method receives
 * the request's arguments already decoded by Gson, or null when the request had none, and returns
 * the response model. The callback then stamps seq, request seq, command and success onto the
 * returned model. Returning null or throwing gives the client an unsuccessful response. init from
 * Handler runs once before any of these, and startJardisSession runs just before onLaunch and
 * onAttach.
 */
package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.Handler;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.AttachResponse;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsArguments;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsResponse;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneArguments;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneResponse;
import com.telbetix.jardis.core.dap.model.ContinueArguments;
import com.telbetix.jardis.core.dap.model.ContinueResponse;
import com.telbetix.jardis.core.dap.model.DisconnectArguments;
import com.telbetix.jardis.core.dap.model.DisconnectResponse;
import com.telbetix.jardis.core.dap.model.EvaluateArguments;
import com.telbetix.jardis.core.dap.model.EvaluateResponse;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.InitializeResponse;
import com.telbetix.jardis.core.dap.model.LaunchRequestArguments;
import com.telbetix.jardis.core.dap.model.LaunchResponse;
import com.telbetix.jardis.core.dap.model.NextArguments;
import com.telbetix.jardis.core.dap.model.NextResponse;
import com.telbetix.jardis.core.dap.model.ScopesArguments;
import com.telbetix.jardis.core.dap.model.ScopesResponse;
import com.telbetix.jardis.core.dap.model.SetBreakpointsArguments;
import com.telbetix.jardis.core.dap.model.SetBreakpointsResponse;
import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.SetVariableResponse;
import com.telbetix.jardis.core.dap.model.StackTraceArguments;
import com.telbetix.jardis.core.dap.model.StackTraceResponse;
import com.telbetix.jardis.core.dap.model.StepInArguments;
import com.telbetix.jardis.core.dap.model.StepInResponse;
import com.telbetix.jardis.core.dap.model.ThreadsResponse;
import com.telbetix.jardis.core.dap.model.VariablesArguments;
import com.telbetix.jardis.core.dap.model.VariablesResponse;

/**
 * One method per DAP request; the channel callback answers with what it returns.
 */
public interface DapHandler extends Handler<Context> {

	/**
	 * Called before any session exists. DapHandlersUtils.createInitializeResponse can build the
	 * capabilities reply.
	 */
	InitializeResponse onInitialize(InitializeRequestArguments arguments);

	/**
	 * Reached only after startJardisSession received a dapAttach session. A non-null return also
	 * triggers the initialized event.
	 */
	AttachResponse onAttach(AttachRequestArguments arguments);

	/**
	 * Reached only after startJardisSession received a dapRun session. A non-null return also
	 * triggers the initialized event.
	 */
	LaunchResponse onLaunch(LaunchRequestArguments arguments);

	BreakpointLocationsResponse onBreakpointLocations(BreakpointLocationsArguments arguments);

	SetBreakpointsResponse onSetBreakpoints(SetBreakpointsArguments arguments);

	/**
	 * The client learns this request is supported from supportsConfigurationDoneRequest in the
	 * initialize reply.
	 */
	ConfigurationDoneResponse onConfigurationDone(ConfigurationDoneArguments arguments);

	/**
	 * The only callback without a parameter, because the callback does not decode arguments for
	 * threads.
	 */
	ThreadsResponse onThreads();

	/**
	 * Serves the stackTrace command despite the lower-case t.
	 */
	StackTraceResponse onStacktrace(StackTraceArguments arguments);

	EvaluateResponse onEvaluate(EvaluateArguments arguments);

	/**
	 * The channel stays open after this returns and ends only when the client closes the
	 * connection.
	 */
	DisconnectResponse onDisconnect(DisconnectArguments arguments);

	NextResponse onNext(NextArguments arguments);

	StepInResponse onStepIn(StepInArguments arguments);

	ContinueResponse onContinue(ContinueArguments arguments);

	ScopesResponse onScopes(ScopesArguments arguments);

	VariablesResponse onVariables(VariablesArguments arguments);

	SetVariableResponse onSetVariable(SetVariableArguments arguments);
}

/*
 * Decodes each DAP request from its JSON text and dispatches it by command to the handler stored
 * in onInit. It then writes exactly one response per request through the channel helper. launch
 * and attach first build a JardisSession from their arguments and hand it to the handler. An
 * identification failure is answered unsuccessfully and then ends the channel by rethrowing as
 * IOException. onInit must run before any payload, since every path uses the handler and helper it
 * stores.
 */
package com.telbetix.jardis.core.dap.handler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.telbetix.jardis.core.AuthenticationError;
import com.telbetix.jardis.core.ChannelCallback;
import com.telbetix.jardis.core.ChannelCallbackHelper;
import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsArguments;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneArguments;
import com.telbetix.jardis.core.dap.model.ContinueArguments;
import com.telbetix.jardis.core.dap.model.DisconnectArguments;
import com.telbetix.jardis.core.dap.model.EvaluateArguments;
import com.telbetix.jardis.core.dap.model.Event;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.InitializedEvent;
import com.telbetix.jardis.core.dap.model.LaunchRequestArguments;
import com.telbetix.jardis.core.dap.model.NextArguments;
import com.telbetix.jardis.core.dap.model.Response;
import com.telbetix.jardis.core.dap.model.ScopesArguments;
import com.telbetix.jardis.core.dap.model.SetBreakpointsArguments;
import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.StackTraceArguments;
import com.telbetix.jardis.core.dap.model.StepInArguments;
import com.telbetix.jardis.core.dap.model.VariablesArguments;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per DAP channel. Each request goes by its command to the DapHandler, and what the
 * handler returns is the response; a handler that fails or returns nothing gets an unsuccessful
 * response with a message. Responses and events share one seq counter.
 */
public class DapChannelCallback implements ChannelCallback<DapHandler>, Context {

	private static final Logger LOGGER = LoggerFactory.getLogger(DapChannelCallback.class);
	/**
	 * Plain Gson maps arguments onto model fields by name and ignores unknown ones. Missing or
	 * JSON-null arguments decode to null.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * The type token makes Gson build List<WorkspaceFolder> rather than a list of maps.
	 */
	private static final Type WORKSPACE_FOLDERS = new TypeToken<List<WorkspaceFolder>>() {}.getType();

	/**
	 * Lives as long as this callback, one per channel, and nothing here clears it.
	 * ConcurrentHashMap rejects null keys and values.
	 */
	private final Map<String, Object> requestAttributes = new ConcurrentHashMap<>();
	private DapHandler handler;
	private ChannelCallbackHelper channelCallbackHelper;
	/**
	 * The last seq used, so the first message sent gets 1. It is only changed under this object's
	 * lock, in sendResponse and sendEvent.
	 */
	private int seq;

	@Override
	public void onInit(ChannelCallbackHelper channelCallbackHelper, DapHandler handler) {
		this.channelCallbackHelper = channelCallbackHelper;
		this.handler = handler;
		// init runs after both fields are set, so a handler that sends an event or reads the
		// configuration from init finds them in place.
		handler.init(this);
	}

	@Override
	public void cleanup() {
		// VSCodeChannel calls this from shutdown, after it has closed its streams.
		handler.cleanup();
	}

	/**
	 * A DAP session ends when the client closes the connection.
	 */
	@Override
	public void clientShutdowning(Consumer<ChannelCallback> consumer) {
	}

	/**
	 * A launch or attach whose client cannot be identified is refused and closes the channel. After
	 * a launch or attach the client is told it may send its breakpoints.
	 */
	@Override
	public void handleReceivedPayload(String payload) throws IOException {
		LOGGER.debug("handle payload: {}", payload);
		JsonObject request = JsonParser.parseString(payload).getAsJsonObject();
		// A payload without command, or one that is not an object, throws here. VSCodeChannel logs
		// the RuntimeException and no response is sent.
		String command = request.get("command").getAsString();
		Response response;
		// Used when the handler returns null. It is replaced by the exception text when the
		// handler throws.
		String message = "No result for " + command;
		try {
			// Absent arguments make request.get return null, so the handler receives null as its
			// argument model.
			response = invokeCommand(command, request.get("arguments"));
		} catch (AuthenticationError e) {
			// The refusal is written first. The IOException then leaves VSCodeChannel's read loop,
			// which shuts the channel down.
			sendResponse(request, null, e.getMessage());
			throw new IOException(e);
		} catch (RuntimeException e) {
			LOGGER.error("Command " + command + " failed", e);
			response = null;
			// valueOf turns a null exception message into the text "null".
			message = String.valueOf(e.getMessage());
		}
		sendResponse(request, response, message);
		// initialized goes out only for a successful launch or attach. It is written after that
		// response on the same stream.
		if (response != null && (command.equals("launch") || command.equals("attach"))) {
			sendEvent(new InitializedEvent());
		}
	}

	private Response invokeCommand(String command, JsonElement arguments) throws AuthenticationError {
		// Each case decodes the arguments into its own model. A wrongly typed field throws
		// JsonSyntaxException, which the caller answers as a failed command.
		return switch (command) {
			case "initialize" -> handler.onInitialize(GSON.fromJson(arguments, InitializeRequestArguments.class));
			case "launch" -> {
				// The session is built and handed over before onLaunch, so an unidentified client
				// never reaches onLaunch.
				startJardisSession(arguments, JardisSession.SessionType.dapRun);
				yield handler.onLaunch(GSON.fromJson(arguments, LaunchRequestArguments.class));
			}
			case "attach" -> {
				startJardisSession(arguments, JardisSession.SessionType.dapAttach);
				yield handler.onAttach(GSON.fromJson(arguments, AttachRequestArguments.class));
			}
			case "breakpointLocations" -> handler.onBreakpointLocations(GSON.fromJson(arguments, BreakpointLocationsArguments.class));
			case "setBreakpoints" -> handler.onSetBreakpoints(GSON.fromJson(arguments, SetBreakpointsArguments.class));
			case "configurationDone" -> handler.onConfigurationDone(GSON.fromJson(arguments, ConfigurationDoneArguments.class));
			// The arguments of threads are never decoded.
			case "threads" -> handler.onThreads();
			case "stackTrace" -> handler.onStacktrace(GSON.fromJson(arguments, StackTraceArguments.class));
			case "scopes" -> handler.onScopes(GSON.fromJson(arguments, ScopesArguments.class));
			case "variables" -> handler.onVariables(GSON.fromJson(arguments, VariablesArguments.class));
			case "setVariable" -> handler.onSetVariable(GSON.fromJson(arguments, SetVariableArguments.class));
			case "evaluate" -> handler.onEvaluate(GSON.fromJson(arguments, EvaluateArguments.class));
			case "next" -> handler.onNext(GSON.fromJson(arguments, NextArguments.class));
			case "stepIn" -> handler.onStepIn(GSON.fromJson(arguments, StepInArguments.class));
			case "continue" -> handler.onContinue(GSON.fromJson(arguments, ContinueArguments.class));
			case "disconnect" -> handler.onDisconnect(GSON.fromJson(arguments, DisconnectArguments.class));
			// An unknown command becomes an unsuccessful response whose message names the command.
			default -> throw new UnsupportedOperationException("Command not supported: " + command);
		};
	}

	/**
	 * The session comes from the launch or attach arguments: user, env, osUser and the client's
	 * workspaceFolders.
	 */
	private void startJardisSession(JsonElement arguments, JardisSession.SessionType sessionType) throws AuthenticationError {
		// Missing arguments count as an empty object, which then fails the user check. Arguments
		// that are not an object throw IllegalStateException, which gives a failed response, and
		// the channel stays open.
		JsonObject options = arguments == null ? new JsonObject() : arguments.getAsJsonObject();
		// An absent workspaceFolders decodes to null, so the session keeps its empty default list.
		List<WorkspaceFolder> workspaceFolders = GSON.fromJson(options.get("workspaceFolders"), WORKSPACE_FOLDERS);
		handler.startJardisSession(JardisUtils.createJardisSession(options, sessionType, workspaceFolders));
	}

	private synchronized void sendResponse(JsonObject request, Response response, String message) throws IOException {
		// A null response means failure. A bare Response then carries the request's seq, its
		// command and the message.
		Response answer = response == null ? new Response() : response;
		// A request without seq is answered with requestSeq 0.
		answer.setRequestSeq(request.has("seq") ? request.get("seq").getAsInt() : 0);
		// This overwrites any command the handler set, so the response always echoes the request.
		answer.setCommand(request.get("command").getAsString());
		// Any response the handler returns is marked successful. Only null or an exception yields
		// failure.
		answer.setSuccess(response != null);
		if (response == null) {
			answer.setMessage(message);
		}
		// Example: after responses 1 and 2 and one event 3, the next response gets seq 4.
		answer.setSeq(++seq);
		channelCallbackHelper.sendPayload(answer);
	}

	@Override
	public synchronized void sendEvent(Event event) throws IOException {
		// Numbered under the same lock as responses, so an event sent from any thread never reuses
		// a response's seq.
		event.setSeq(++seq);
		channelCallbackHelper.sendPayload(event);
	}

	@Override
	public Map<String, Object> getRequestAttributes() {
		// The live map, not a copy. Its entries last for the whole channel.
		return requestAttributes;
	}

	@Override
	public JardisConfiguration getJardisConfiguration() {
		// Read through the helper, so it works only after onInit.
		return channelCallbackHelper.getConfiguration();
	}
}

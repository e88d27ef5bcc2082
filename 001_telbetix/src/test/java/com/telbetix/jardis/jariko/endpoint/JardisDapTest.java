/*
 * Exercises the debug adapter over DAP against the examples programs in three ways. One TCP server
 * is started once for the whole class and stopped through its admin port. Other tests start their
 * own Jardis on a free port or in process through JardisMemory. Tests on the shared server drive
 * launch, breakpoints, stepping, variables and outputs through the Dap helper. That helper buffers
 * the events it reads while it waits for each response, and later checks such as outputs read from
 * that buffer.
 */
package com.telbetix.jardis.jariko.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.model.Command;
import com.telbetix.jardis.core.dap.model.Response;
import com.telbetix.jardis.endpoint.JardisMemory;
import com.telbetix.jardis.endpoint.JardisServer;
import com.telbetix.jardis.endpoint.JardisServerConfiguration;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;

import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kotlin.Unit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * DAP clients over TCP on the server as Jardis.main starts it, and in process through JardisMemory,
 * debugging examples/rpg/HELLO (a data structure, a copy, a call of SUMPGM).
 */
@Timeout(120)
class JardisDapTest {

	/**
	 * This path is resolved from the working directory, so the tests expect an examples folder
	 * beside it.
	 */
	private static final Path EXAMPLES = Path.of("../examples").toAbsolutePath().normalize();
	private static final String HELLO = EXAMPLES.resolve("rpg/HELLO.rpgle").toString();
	private static final String HELLOCP = EXAMPLES.resolve("rpg/QILEGEN/HELLOCP.rpgle").toString();
	/**
	 * This fragment is spliced into launch and attach arguments. It carries the user and the
	 * examples folder as the workspace; a launch without it is refused.
	 */
	private static final String SESSION = "\"user\":\"TESTER\",\"workspaceFolders\":[{\"uri\":\"" + EXAMPLES.toUri() + "\",\"name\":\"examples\"}]";
	private static int port;
	private static int adminPort;

	@BeforeAll
	static void startServer() throws Exception {
		port = JardisTest.freePort();
		adminPort = JardisTest.freePort();
		// Both ports come from freePort before the server starts, and the same server serves every
		// test that uses port.
		JardisTest.startJardis(port, adminPort, null);
	}

	@AfterAll
	static void stopServer() throws Exception {
		// The password sent to the admin port ends the shared server.
		JardisTest.sendPassword(adminPort, JardisTest.PASSWORD);
	}

	@Test
	void launchStopsInTheProgramAndTheCopyAndRunsToTheEnd() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			Dap dap = new Dap(socket);
			// The tests send configurationDone, so the adapter must announce support for it.
			assertTrue(dap.request("initialize", "{\"adapterID\":\"rpg\"}").getAsJsonObject("body").get("supportsConfigurationDoneRequest").getAsBoolean());
			assertTrue(dap.request("launch", "{\"program\":\"" + HELLO + "\"," + SESSION + "}").get("success").getAsBoolean());
			// The initialized event comes before any breakpoint is set.
			dap.event("initialized");
			// A copy's lines are known before the program's breakpoints come
			assertTrue(dap.request("setBreakpoints", "{\"source\":{\"path\":\"" + HELLOCP + "\"},\"breakpoints\":[{\"line\":2}]}")
					.getAsJsonObject("body").getAsJsonArray("breakpoints").get(0).getAsJsonObject().get("verified").getAsBoolean());
			JsonArray breakpoints = dap.request("setBreakpoints", "{\"source\":{\"path\":\"" + HELLO + "\"},\"breakpoints\":[{\"line\":1},{\"line\":13},{\"line\":28}]}")
					.getAsJsonObject("body").getAsJsonArray("breakpoints");
			assertEquals(List.of(false, true, true), breakpoints.asList().stream().map(b -> b.getAsJsonObject().get("verified").getAsBoolean()).toList());
			dap.request("configurationDone", "{}");

			// The thread id of the stop must match the only thread reported.
			long threadId = dap.stopped("breakpoint", "HELLO", 13).get("threadId").getAsLong();
			JsonObject thread = dap.request("threads", null).getAsJsonObject("body").getAsJsonArray("threads").get(0).getAsJsonObject();
			assertEquals(threadId, thread.get("id").getAsLong());
			JsonObject frame = dap.topFrame();
			assertTrue(frame.getAsJsonObject("source").get("path").getAsString().endsWith("HELLO.rpgle"));
			int scope = dap.scope(frame);
			JsonObject result = dap.variable(scope, "RESULT");
			// RESULT is a data structure whose two subfields are listed by name below.
			assertEquals(2, result.get("namedVariables").getAsInt());
			assertEquals(List.of("RESLABEL", "RESVALUE"), dap.variables(result.get("variablesReference").getAsInt()).keySet().stream().toList());
			// TOTAL is set to 10 here; the copy then sees 10, and the final output shows the sum
			// built from it.
			assertEquals("10", dap.request("setVariable", "{\"variablesReference\":" + scope + ",\"name\":\"TOTAL\",\"value\":\"10\"}")
					.getAsJsonObject("body").get("value").getAsString());

			dap.request("continue", "{}");
			// A frame inside the copy is named by its file and member, as "QILEGEN,HELLOCP".
			dap.stopped("breakpoint", "QILEGEN,HELLOCP", 2);
			JsonObject copyFrame = dap.topFrame();
			assertTrue(copyFrame.getAsJsonObject("source").get("path").getAsString().endsWith("HELLOCP.rpgle"));
			assertEquals("10", dap.variables(dap.scope(copyFrame)).get("TOTAL"));
			// Evaluating "count" in lowercase gives 1, while an unknown name makes the request
			// fail.
			assertEquals("1", dap.request("evaluate", "{\"expression\":\"count\",\"frameId\":" + copyFrame.get("id") + "}").getAsJsonObject("body").get("result").getAsString());
			assertFalse(dap.request("evaluate", "{\"expression\":\"NOSUCH\",\"frameId\":" + copyFrame.get("id") + "}").get("success").getAsBoolean());

			dap.request("next", "{}");
			dap.stopped("step", "HELLO", 15);
			dap.request("stepIn", "{}");
			dap.stopped("entry", "HELLO", 16);
			dap.request("setBreakpoints", "{\"source\":{\"path\":\"" + HELLOCP + "\"},\"breakpoints\":[]}");
			dap.request("continue", "{}");
			dap.stopped("breakpoint", "HELLO", 28);
			int fields = dap.variable(dap.scope(dap.topFrame()), "RESULT").get("variablesReference").getAsInt();
			// The value comes back padded to the subfield's length, hence the trim.
			assertEquals("SET", dap.request("setVariable", "{\"variablesReference\":" + fields + ",\"name\":\"RESLABEL\",\"value\":\"SET\"}")
					.getAsJsonObject("body").get("value").getAsString().trim());

			dap.request("continue", "{}");
			dap.event("terminated");
			// TOTAL = 10 + 2 + 4 + 6, and SUMPGM gives TOTAL + 100 into RESVALUE
			assertEquals(List.of("Hello\r\n", "22\r\n", "1\r\n", "SET   00122\r\n", "Program executed successfully"), dap.outputs());
			// After the terminated event, the session still answers a disconnect.
			assertTrue(dap.request("disconnect", "{}").get("success").getAsBoolean());
		}
	}

	@Test
	void aContinueInOneSessionLeavesAnotherSessionStopped() throws Exception {
		// Two sockets on one server give two independent sessions running the same program.
		try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
			List<Dap> sessions = List.of(new Dap(first), new Dap(second));
			for (Dap dap : sessions) {
				dap.request("launch", "{\"program\":\"" + HELLO + "\"," + SESSION + "}");
				dap.event("initialized");
				dap.request("setBreakpoints", "{\"source\":{\"path\":\"" + HELLO + "\"},\"breakpoints\":[{\"line\":13},{\"line\":28}]}");
				dap.request("configurationDone", "{}");
				dap.stopped("breakpoint", "HELLO", 13);
			}
			sessions.get(1).request("continue", "{}");
			sessions.get(1).stopped("breakpoint", "HELLO", 28);
			sessions.get(0).request("continue", "{}");
			sessions.get(0).stopped("breakpoint", "HELLO", 28);
		}
	}

	@Test
	void aProgramInErrorReportsItsErrorsOnceAndEndsAndAClientWithoutUserIsRefused() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			Dap dap = new Dap(socket);
			// Sent before any launch: pause is refused with this message.
			JsonObject pause = dap.request("pause", "{\"threadId\":1}");
			assertFalse(pause.get("success").getAsBoolean());
			assertEquals("Command not supported: pause", pause.get("message").getAsString());
			dap.request("launch", "{\"program\":\"" + EXAMPLES.resolve("rpg/BADPGM.rpgle") + "\"," + SESSION + "}");
			dap.event("initialized");
			dap.request("configurationDone", "{}");
			// The threads request reads everything the run has sent up to its response, so the
			// error outputs are in the event buffer before it is checked.
			dap.request("threads", null);
			List<JsonObject> errors = dap.events.stream().map(event -> event.getAsJsonObject("body")).filter(body -> body != null && "stderr".equals(body.get("category").getAsString())).toList();
			// The four stderr outputs are a group start, two errors and a group end.
			assertEquals(List.of("start", "", "", "end"), errors.stream().map(body -> body.has("group") ? body.get("group").getAsString() : "").toList());
			assertEquals(List.of(3, 4), errors.subList(1, 3).stream().map(body -> body.get("line").getAsInt()).toList());
			assertTrue(errors.get(1).getAsJsonObject("source").get("path").getAsString().endsWith("BADPGM.rpgle"));
			assertEquals(1, dap.events.stream().filter(event -> event.get("event").getAsString().equals("terminated")).count());

			// A launch without the session fragment is refused, and the server then closes the
			// connection, so the read returns -1.
			JsonObject launch = dap.request("launch", "{\"program\":\"" + HELLO + "\"}");
			assertEquals("No user in the session options", launch.get("message").getAsString());
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	void aProgramMadeDebuggableRunsAloneOrStopsInTheAttachedSession() throws Exception {
		JardisServerConfiguration configuration = new JardisServerConfiguration();
		// Port 0 lets the server pick a port, which getPort reports afterwards.
		configuration.setPort(0);
		JardisServer server = new JardisServer(configuration);
		Jardis jardis = new Jardis(server, JarikoUtils.createDefaultContextSupplier(null), null, null);
		jardis.start();
		List<String> displayed = new ArrayList<>();
		List<String> entered = new ArrayList<>();
		// Each session's context records what the program displays and each program it enters, so
		// the two runs can be compared.
		Function<JardisSession, JarikoDebugeeContext> examples = session -> {
			JarikoDebugeeContext context = JarikoUtils.createDefaultContextSupplier(EXAMPLES).apply(session);
			context.getJavaSystemInterface().setOnDisplay((message, out) -> {
				displayed.add(message);
				return Unit.INSTANCE;
			});
			context.getConfiguration().getJarikoCallback().setOnEnterPgm((name, symbolTable) -> {
				entered.add(name);
				return Unit.INSTANCE;
			});
			return context;
		};
		try (Socket idle = new Socket("127.0.0.1", server.getPort()); Socket attached = new Socket("127.0.0.1", server.getPort())) {
			// This channel is initialized but never attaches, so it takes no program.
			new Dap(idle).request("initialize", "{}");
			// The channel without a session does not take it: the program runs with the default hooks.
			jardis.debuggable("HELLO", examples);
			// Run without a debugger, the messages carry no line endings. TOTAL ends at 12 because
			// no variable is set.
			assertEquals(List.of("Hello", "12", "1", "SMALL 00112"), displayed);

			Dap dap = new Dap(attached);
			dap.request("initialize", "{}");
			dap.request("attach", "{\"name\":\"HELLO\"," + SESSION + "}");
			dap.event("initialized");
			dap.request("setBreakpoints", "{\"source\":{\"path\":\"" + HELLO + "\"},\"breakpoints\":[{\"line\":28}]}");
			dap.request("configurationDone", "{}");
			// With a session attached, debuggable blocks until the run ends, so it runs on its own
			// thread.
			Thread caller = new Thread(() -> jardis.debuggable("HELLO", examples));
			caller.start();
			dap.stopped("breakpoint", "HELLO", 28);
			// The calling thread stays blocked while the program is stopped.
			assertTrue(caller.isAlive());
			dap.request("continue", "{}");
			// The join waits at most 20 s; the next assertion fails if the run has not ended by
			// then.
			caller.join(20000);
			assertFalse(caller.isAlive());
			// Answered after the events the run has sent
			dap.request("threads", null);
			assertEquals(List.of("Hello\r\n", "12\r\n", "1\r\n", "SMALL 00112\r\n", "Program executed successfully"), dap.outputs());
			// The program's own hooks ran under the debugger too
			assertEquals(List.of("HELLO", "SUMPGM", "HELLO", "SUMPGM"), entered);
		} finally {
			jardis.shutdown();
		}
	}

	@Test
	void jardisMemoryDrivesTheSameLaunchInProcessAndADisconnectAfterAStepLetsItEnd() throws Exception {
		// This in-process channel replaces the socket: commands go through sendCommand and events
		// come back through the callback.
		JardisMemory memory = new JardisMemory();
		new Jardis(memory, JarikoUtils.createDefaultContextSupplier(null), null, null).start();
		BlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();
		Gson gson = new Gson();
		// Each event is turned into JSON and queued, so that next can wait for it.
		memory.onChannelEvent(event -> events.add(gson.toJsonTree(event).getAsJsonObject()));
		try {
			memory.sendCommand(Command.initialize, Map.of(), Response.class);
			// The launch arguments are built from the same JSON text as the TCP launch.
			memory.sendCommand(Command.launch, gson.fromJson("{\"program\":\"" + HELLO + "\"," + SESSION + "}", Map.class), Response.class);
			memory.sendCommand(Command.setBreakpoints, Map.of("source", Map.of("path", HELLOCP), "breakpoints", List.of(Map.of("line", 2))), Response.class);
			memory.sendCommand(Command.setBreakpoints, Map.of("source", Map.of("path", HELLO), "breakpoints", List.of(Map.of("line", 13), Map.of("line", 28))), Response.class);
			memory.sendCommand(Command.configurationDone, Map.of(), Response.class);
			assertEquals("breakpoint", next(events, "stopped").getAsJsonObject("body").get("reason").getAsString());
			JsonObject frame = gson.toJsonTree(memory.sendCommand(Command.stackTrace, Map.of(), Response.class))
					.getAsJsonObject().getAsJsonObject("body").getAsJsonArray("stackFrames").get(0).getAsJsonObject();
			assertEquals(13, frame.get("line").getAsInt());
			memory.sendCommand(Command.next, Map.of(), Response.class);
			assertEquals("step", next(events, "stopped").getAsJsonObject("body").get("reason").getAsString());
			// The disconnect is sent while the program is stopped after the step.
			assertTrue(gson.toJsonTree(memory.sendCommand(Command.disconnect, Map.of(), Response.class)).getAsJsonObject().get("success").getAsBoolean());
			// No stop after the step, in the copy or at line 28: the program runs to its end
			next(events, "terminated");
		} finally {
			memory.shutdown();
		}
	}

	/**
	 * Waits for the named event and discards events of other names on the way. If no event arrives
	 * within 20 s, the poll gives null and the assertion fails.
	 */
	private static JsonObject next(BlockingQueue<JsonObject> events, String name) throws InterruptedException {
		JsonObject event;
		do {
			event = events.poll(20, TimeUnit.SECONDS);
		} while (event != null && !event.get("event").getAsString().equals(name));
		assertTrue(event != null, "No " + name + " event");
		return event;
	}

	/**
	 * A DAP client: requests numbered from 1, events kept in order until asked for.
	 */
	private static class Dap {
		/**
		 * Message framing on the socket is handled by JardisTest.Lsp.
		 */
		private final JardisTest.Lsp wire;
		private final List<JsonObject> events = new ArrayList<>();
		/**
		 * Incremented before each send, so the first request has seq 1.
		 */
		private int seq;

		Dap(Socket socket) throws Exception {
			this.wire = new JardisTest.Lsp(socket);
		}

		/**
		 * Reads until the response whose request_seq is this request's seq. Events read meanwhile
		 * are buffered, responses to other seqs are skipped, and the answered command must match
		 * the one sent.
		 */
		JsonObject request(String command, String arguments) throws Exception {
			wire.send("{\"seq\":" + ++seq + ",\"type\":\"request\",\"command\":\"" + command + "\",\"arguments\":" + arguments + "}");
			while (true) {
				JsonObject message = wire.read();
				if (message.get("type").getAsString().equals("event")) {
					events.add(message);
				} else if (message.get("request_seq").getAsInt() == seq) {
					assertEquals(command, message.get("command").getAsString());
					return message;
				}
			}
		}

		/**
		 * A buffered event with the name is taken out first; otherwise messages are read, with
		 * events of other names kept in the buffer.
		 */
		JsonObject event(String name) throws Exception {
			for (JsonObject event : events) {
				if (event.get("event").getAsString().equals(name)) {
					events.remove(event);
					return event;
				}
			}
			JsonObject message;
			while (!(message = wire.read()).get("event").getAsString().equals(name)) {
				events.add(message);
			}
			return message;
		}

		/**
		 * @return the body of the stopped event, after checking where the top frame is
		 */
		JsonObject stopped(String reason, String name, int line) throws Exception {
			JsonObject body = event("stopped").getAsJsonObject("body");
			assertEquals(reason, body.get("reason").getAsString());
			JsonObject frame = topFrame();
			// Name and line are compared as one string, so a failure shows both.
			assertEquals(name + ":" + line, frame.get("name").getAsString() + ":" + frame.get("line").getAsInt());
			return body;
		}

		JsonObject topFrame() throws Exception {
			// Frames are always asked for thread 1.
			return request("stackTrace", "{\"threadId\":1}").getAsJsonObject("body").getAsJsonArray("stackFrames").get(0).getAsJsonObject();
		}

		int scope(JsonObject frame) throws Exception {
			// The variables reference of the first scope of the frame.
			return request("scopes", "{\"frameId\":" + frame.get("id") + "}").getAsJsonObject("body").getAsJsonArray("scopes").get(0)
					.getAsJsonObject().get("variablesReference").getAsInt();
		}

		JsonObject variable(int reference, String name) throws Exception {
			for (JsonElement variable : request("variables", "{\"variablesReference\":" + reference + "}").getAsJsonObject("body").getAsJsonArray("variables")) {
				if (variable.getAsJsonObject().get("name").getAsString().equals(name)) {
					return variable.getAsJsonObject();
				}
			}
			// The test fails when the list has no variable with that name.
			throw new AssertionError("No variable " + name);
		}

		/**
		 * @return the values, trimmed, by name in their order
		 */
		Map<String, String> variables(int reference) throws Exception {
			Map<String, String> values = new LinkedHashMap<>();
			for (JsonElement variable : request("variables", "{\"variablesReference\":" + reference + "}").getAsJsonObject("body").getAsJsonArray("variables")) {
				values.put(variable.getAsJsonObject().get("name").getAsString(), variable.getAsJsonObject().get("value").getAsString().trim());
			}
			return values;
		}

		/**
		 * Only buffered events count, in arrival order. Outputs not yet read from the socket are
		 * left out, so a request such as threads is made first.
		 */
		List<String> outputs() {
			return events.stream().filter(event -> event.get("event").getAsString().equals("output"))
					.map(event -> event.getAsJsonObject("body").get("output").getAsString()).toList();
		}
	}
}

/*
 * Drives the language server over a TCP socket the way an editor would, against one server started
 * once for the class with no local workspace, so each test's initialize names its own temporary
 * folder holding a fresh copy of the examples. Tests send messages through open, change, notify,
 * request and command, and read replies through next, which serves messages put aside in unread
 * before it reads the socket again. await puts back every message it skips, while checked consumes
 * everything up to the end of a check's progress and keeps the last diagnostics per URI. The order
 * of these calls therefore decides which messages each assertion sees.
 */
package com.telbetix.jardis.jariko.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The language service through a client over TCP, against the server as Jardis.main starts it
 * with no local workspace; each test has a session on its own workspace holding the sources of
 * examples/.
 */
class JardisLspTest {

	/**
	 * Resolved against the working directory of the test run; copyExamples walks it and copies its
	 * tree under rpg/ in a workspace.
	 */
	private static final Path EXAMPLES = Path.of("../examples/rpg");
	private static final String HELLO = "HELLO.rpgle";
	/**
	 * The copy member that HELLO includes, which the program refers to as QILEGEN,HELLOCP.
	 */
	private static final String COPY = "QILEGEN/HELLOCP.rpgle";
	private static int port;
	private static int adminPort;

	/**
	 * Shared by all tests, since user.home is set once before the server starts.
	 */
	@TempDir
	static Path home;

	/**
	 * A new folder for each test, so edits made on disk in one test never reach another.
	 */
	@TempDir
	Path workspace;

	private Socket socket;
	private JardisTest.Lsp lsp;
	/**
	 * Last request id used; JUnit makes a new instance for each test by default, so ids start
	 * again at 1 with the initialize request.
	 */
	private int ids;
	/**
	 * Messages read from the socket but passed over by await, kept in arrival order for the next
	 * reads.
	 */
	private final List<JsonObject> unread = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception {
		// The workspace metadata goes under the user's home.
		System.setProperty("user.home", home.toString());
		port = JardisTest.freePort();
		// The admin port is what stopServer uses to end the server.
		adminPort = JardisTest.freePort();
		// No local workspace: the folders come from each client's initialize.
		JardisTest.startJardis(port, adminPort, null);
	}

	@AfterAll
	static void stopServer() throws IOException {
		// The server stops on the shared password sent to its admin port.
		JardisTest.sendPassword(adminPort, JardisTest.PASSWORD);
	}

	@BeforeEach
	void startSession() throws IOException {
		copyExamples(workspace);
		socket = new Socket("127.0.0.1", port);
		lsp = new JardisTest.Lsp(socket);
		// The initialize answer is read and dropped by request; the user option is required, as
		// JardisTest shows for a session without it.
		request("initialize", "{\"workspaceFolders\":[" + folder(workspace) + "],\"initializationOptions\":{\"user\":\"TESTER\"}}");
	}

	@AfterEach
	void endSession() throws IOException {
		// Closing the socket ends the session; no shutdown or exit is sent.
		socket.close();
	}

	@Test
	void diagnosticsOfProgramsAndOfTheProgramsIncludingAChangedCopy() throws IOException {
		open("BADPGM.rpgle", Files.readString(path("BADPGM.rpgle")));
		JsonArray errors = checked().get(uri("BADPGM.rpgle"));
		assertEquals(List.of(2, 3), lines(errors));
		assertEquals("Unknown opcode MOVEX", errors.get(0).getAsJsonObject().get("message").getAsString());
		change("BADPGM.rpgle", 2, 0, 4, 0, "     C                   EVAL      X = 2\n");
		assertEquals(0, checked().get(uri("BADPGM.rpgle")).size());
		change("BADPGM.rpgle", 0, 0, 0, 0, "      /COPY QILEGEN,NOCOPY\n");
		errors = checked().get(uri("BADPGM.rpgle"));
		assertEquals(List.of(0), lines(errors));
		assertEquals("Copy QILEGEN,NOCOPY not found", errors.get(0).getAsJsonObject().get("message").getAsString());

		open(HELLO, Files.readString(path(HELLO)));
		assertEquals(0, checked().get(uri(HELLO)).size());
		open(COPY, Files.readString(path(COPY)));
		// Consumes the check caused by opening the copy, so the next call sees only what the edit
		// brings.
		checked();
		change(COPY, 1, 35, 1, 40, "TOTAX");
		Map<String, JsonArray> diagnostics = checked();
		assertEquals(List.of(1), lines(diagnostics.get(uri(COPY))));
		assertEquals(List.of(30), lines(diagnostics.get(uri(HELLO))));
		assertEquals("Error in copy", diagnostics.get(uri(HELLO)).get(0).getAsJsonObject().get("message").getAsString());
	}

	@Test
	void completionListsTheSnippets() throws IOException {
		// An unknown notification gets no answer: the next message is the completion's.
		notify("$/setTrace", "{\"value\":\"off\"}");
		// Sent by hand with id 99 and read straight from the socket, not through await, so any
		// answer to the notification would fail the id check. HELLO is not opened first.
		lsp.send("{\"jsonrpc\":\"2.0\",\"id\":99,\"method\":\"textDocument/completion\",\"params\":{\"textDocument\":{\"uri\":\"" + uri(HELLO)
				+ "\"},\"position\":{\"line\":0,\"character\":0}}}");
		JsonObject completion = lsp.read();
		assertEquals(99, completion.get("id").getAsInt());
		// The last item labelled EVAL wins; if none is found, eval stays null and the next line
		// fails.
		JsonObject eval = null;
		for (JsonElement item : completion.getAsJsonArray("result")) {
			if (item.getAsJsonObject().get("label").getAsString().equals("EVAL")) {
				eval = item.getAsJsonObject();
			}
		}
		assertEquals("EVAL", eval.get("insertText").getAsString());
		// The detail comes only from the resolve request, which sends the item back unchanged.
		assertEquals("Evaluate an expression into a field", request("completionItem/resolve", eval.toString()).getAsJsonObject("result").get("detail").getAsString());
	}

	@Test
	void documentLinksPointAtTheCopyAndTheCalledProgram() throws IOException {
		// Keys are the link data the resolve answers with, values their targets.
		assertEquals(Map.of("SUMPGM", uri("SUMPGM.rpgle"), "QILEGEN,HELLOCP", uri(COPY)), linkTargets(HELLO));
		// A copy that includes itself is followed once, and is no parent of itself: opening it
		// checks the program that includes it
		Files.writeString(path("QILEGEN/SELFCP.rpgle"), "      /COPY QILEGEN,SELFCP\n");
		Files.writeString(path("LOOPPGM.rpgle"), "      /COPY QILEGEN,SELFCP\n");
		// Only one link, although the copy includes itself.
		assertEquals(Map.of("QILEGEN,SELFCP", uri("QILEGEN/SELFCP.rpgle")), linkTargets("LOOPPGM.rpgle"));
		open("QILEGEN/SELFCP.rpgle", Files.readString(path("QILEGEN/SELFCP.rpgle")));
		assertTrue(checked().containsKey(uri("LOOPPGM.rpgle")));
	}

	@Test
	void codeActionsAndRemoteCommands() throws IOException {
		// The commands offered depend on whether the file is a copy or a program.
		List<String> copyCommands = codeActions(COPY);
		assertTrue(copyCommands.contains("checkIncludingPrograms") && !copyCommands.contains("getAst"));
		List<String> programCommands = codeActions(HELLO);
		assertTrue(programCommands.contains("getAst") && !programCommands.contains("checkIncludingPrograms"));

		// One line in free layout; format makes the server send a workspace/applyEdit request,
		// awaited below, whose first edit rewrites the line into fixed columns.
		open("SUMPGM.rpgle", "C EVAL X = 1\n");
		checked();
		command("format", uri("SUMPGM.rpgle"));
		JsonObject edit = await(message -> "workspace/applyEdit".equals(method(message))).getAsJsonObject("params").getAsJsonObject("edit")
				.getAsJsonObject("changes").getAsJsonArray(uri("SUMPGM.rpgle")).get(0).getAsJsonObject();
		assertEquals("     C                   EVAL      X = 1", edit.get("newText").getAsString());

		open(HELLO, Files.readString(path(HELLO)));
		checked();
		// On the copy, checkIncludingPrograms answers with the programs that include it and starts
		// their check, which the next checked reads.
		assertEquals(uri(HELLO), command("checkIncludingPrograms", uri(COPY)).getAsJsonArray("result").get(0).getAsString());
		assertEquals(0, checked().get(uri(HELLO)).size());
		// parents in the copy's metadata lists HELLO.
		assertEquals(uri(HELLO), command("getMetadata", uri(COPY)).getAsJsonObject("result").getAsJsonArray("parents").get(0).getAsString());
		assertEquals("TESTER", command("getSessionInfo").getAsJsonObject("result").get("user").getAsString());
		assertEquals("JarikoTcpServerEndpoint", command("getJardisInfo").getAsJsonObject("result").get("name").getAsString());
		assertTrue(command("getSource", uri(HELLO)).get("result").getAsString().contains("     C     ADDUP         BEGSR"));
		assertEquals("NAME", command("getAst", uri(HELLO)).getAsJsonObject("result").getAsJsonArray("dataDefinitions").get(0).getAsJsonObject().get("name").getAsString());
		// BADPGM is not opened in this test, and its file on disk still holds the two errors, so
		// getAst fails with the first of them.
		JsonObject failed = command("getAst", uri("BADPGM.rpgle")).getAsJsonObject("error");
		assertEquals(-32803, failed.get("code").getAsInt());
		assertTrue(failed.get("message").getAsString().startsWith("BADPGM has errors: Unknown opcode MOVEX"));
		assertEquals(-32601, command("noSuchCommand").getAsJsonObject("error").get("code").getAsInt());

		// deleteCache answers with an empty array here, and afterwards the copy has no metadata
		// left.
		assertEquals(0, command("deleteCache").getAsJsonArray("result").size());
		assertTrue(command("getMetadata", uri(COPY)).get("result").isJsonNull());

		// The predicate skips publications for BADPGM that carry no diagnostics and waits for the
		// one with its two errors.
		command("startBackgroundIndexing");
		assertEquals(List.of(2, 3), lines(await(message -> "textDocument/publishDiagnostics".equals(method(message))
				&& params(message).get("uri").getAsString().equals(uri("BADPGM.rpgle")) && !params(message).getAsJsonArray("diagnostics").isEmpty())
				.getAsJsonObject("params").getAsJsonArray("diagnostics")));
		command("stopBackgroundIndexing");
		// After stop, the session info reports indexing as off.
		assertFalse(command("getSessionInfo").getAsJsonObject("result").get("backgroundIndexing").getAsBoolean());
	}

	@Test
	void aDSpecTypedOnATrailingBlankLineIsFormattedOnEnter() throws IOException {
		open("SUMPGM.rpgle", "     C                   SETON                                        LR\n\n");
		checked();
		change("SUMPGM.rpgle", 2, 0, 2, 0, "D X S 5 0");
		change("SUMPGM.rpgle", 2, 9, 2, 9, "\n");
		JsonObject edit = await(message -> "workspace/applyEdit".equals(method(message))).getAsJsonObject("params").getAsJsonObject("edit")
				.getAsJsonObject("changes").getAsJsonArray(uri("SUMPGM.rpgle")).get(0).getAsJsonObject();
		assertEquals(2, edit.getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt());
		assertEquals("     D X               S              5  0", edit.get("newText").getAsString());
	}

	@Test
	void fileEventsAndWorkspaceFoldersUpdateTheMetadata(@TempDir Path other) throws IOException {
		open(HELLO, Files.readString(path(HELLO)));
		checked();
		// Checking HELLO stores its published diagnostics in its metadata.
		assertTrue(command("getMetadata", uri(HELLO)).getAsJsonObject("result").has("sourceIdToPublishDiagnosticsParams"));
		// Type 2 means changed in LSP file events; a change to the copy drops the stored
		// diagnostics of HELLO, which includes it. The next command sees this only if the
		// notification was handled before it.
		notify("workspace/didChangeWatchedFiles", "{\"changes\":[{\"uri\":\"" + uri(COPY) + "\",\"type\":2}]}");
		assertFalse(command("getMetadata", uri(HELLO)).getAsJsonObject("result").has("sourceIdToPublishDiagnosticsParams"));
		// Once it is deleted on disk and the deletion is announced, HELLO is no longer a parent of
		// the copy.
		Files.delete(path(HELLO));
		notify("workspace/didDeleteFiles", "{\"files\":[{\"uri\":\"" + uri(HELLO) + "\"}]}");
		assertEquals(0, command("getMetadata", uri(COPY)).getAsJsonObject("result").getAsJsonArray("parents").size());

		// other is a fresh temp folder, so copyExamples can create rpg/ in it.
		copyExamples(other);
		notify("workspace/didChangeWorkspaceFolders", "{\"event\":{\"added\":[" + folder(other) + "],\"removed\":[" + folder(workspace) + "]}}");
		// After the swap, SUMPGM resolves in the added folder, not in the removed one.
		assertEquals(other.resolve("rpg/SUMPGM.rpgle").toUri().toString(),
				request("documentLink/resolve", "{\"range\":" + range(0, 0, 0, 6) + ",\"data\":\"SUMPGM\"}").getAsJsonObject("result").get("target").getAsString());
	}

	@Test
	void cancellingTheIndexingProgressStopsTheIndexing() throws IOException {
		// Three hundred copies, P000 to P299, make the scan long enough to report progress before
		// it ends.
		for (int i = 0; i < 300; i++) {
			Files.copy(path("SUMPGM.rpgle"), path(String.format("P%03d.rpgle", i)));
		}
		command("startBackgroundIndexing");
		// The token ties the begin, report and end messages of this scan together; other progress
		// messages are skipped and left unread.
		String token = params(await(message -> isProgress(message, "begin")
				&& params(message).getAsJsonObject("value").get("title").getAsString().startsWith("Scanning all rpg programs"))).get("token").getAsString();
		await(message -> isProgress(message, "report") && params(message).get("token").getAsString().equals(token));
		// Cancelling the progress by its token ends it with a message saying indexing is off.
		notify("window/workDoneProgress/cancel", "{\"token\":\"" + token + "\"}");
		JsonObject end = await(message -> isProgress(message, "end") && params(message).get("token").getAsString().equals(token));
		assertEquals("Background indexing disabled", params(end).getAsJsonObject("value").get("message").getAsString());
	}

	@Test
	void finishedJobsAreNoLongerTracked() throws Exception {
		// A session not tied to any client, so only these jobs match the count below.
		JardisSession session = new JardisSession();
		for (int i = 0; i < 100; i++) {
			// get waits for each job, so all hundred are done before the count.
			LspServiceWorkers.submitJob(LspServiceWorkers.WorkerType.CachedPool, "short job", session, () -> {}, true, completable -> {}).get();
		}
		// No finished job of this session may stay among the tracked completables.
		assertEquals(0, LspServiceWorkers.getCompletables(completable -> completable.getJardisSession() == session).count());
	}

	private static void copyExamples(Path folder) throws IOException {
		// Files.walk visits a directory before its entries, and copying a directory creates it
		// empty, so each directory exists before its files arrive; the root relativizes to an
		// empty path and becomes folder/rpg itself. Without REPLACE_EXISTING any existing target
		// makes the copy fail, so the folder must be new.
		try (Stream<Path> sources = Files.walk(EXAMPLES)) {
			for (Path source : (Iterable<Path>) sources::iterator) {
				Files.copy(source, folder.resolve("rpg").resolve(EXAMPLES.relativize(source).toString()));
			}
		}
	}

	private Path path(String name) {
		// Every example path lives under rpg/ in this test's workspace.
		return workspace.resolve("rpg").resolve(name);
	}

	private String uri(String name) {
		return path(name).toUri().toString();
	}

	/**
	 * A WorkspaceFolder in JSON, named after the folder's last segment.
	 */
	private static String folder(Path folder) {
		return "{\"uri\":\"" + folder.toUri() + "\",\"name\":\"" + folder.getFileName() + "\"}";
	}

	/**
	 * An LSP range in JSON; lines and characters start at 0.
	 */
	private static String range(int startLine, int startCharacter, int endLine, int endCharacter) {
		return "{\"start\":{\"line\":" + startLine + ",\"character\":" + startCharacter + "},\"end\":{\"line\":" + endLine + ",\"character\":" + endCharacter + "}}";
	}

	private void open(String name, String text) throws IOException {
		// The text goes through JsonPrimitive so that its quotes and newlines come out as a valid
		// JSON string.
		notify("textDocument/didOpen", "{\"textDocument\":{\"uri\":\"" + uri(name) + "\",\"languageId\":\"rpgle\",\"version\":1,\"text\":" + new JsonPrimitive(text) + "}}");
	}

	private void change(String name, int startLine, int startCharacter, int endLine, int endCharacter, String text) throws IOException {
		// One ranged change, sent as an incremental edit of the open text.
		notify("textDocument/didChange", "{\"textDocument\":{\"uri\":\"" + uri(name) + "\",\"version\":2},\"contentChanges\":[{\"range\":"
				+ range(startLine, startCharacter, endLine, endCharacter) + ",\"text\":" + new JsonPrimitive(text) + "}]}");
	}

	private void notify(String method, String params) throws IOException {
		// No id, so the server sends no reply to wait for.
		lsp.send("{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	private JsonObject request(String method, String params) throws IOException {
		// Compared with equals on JSON values, so the numeric id in the answer matches even when
		// it is parsed into another number type.
		JsonPrimitive id = new JsonPrimitive(++ids);
		lsp.send("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
		return await(message -> id.equals(message.get("id")));
	}

	/**
	 * Each argument becomes a JSON string in the arguments array.
	 */
	private JsonObject command(String command, String... arguments) throws IOException {
		JsonArray array = new JsonArray();
		for (String argument : arguments) {
			array.add(argument);
		}
		return request("workspace/executeCommand", "{\"command\":\"" + command + "\",\"arguments\":" + array + "}");
	}

	private List<String> codeActions(String name) throws IOException {
		List<String> commands = new ArrayList<>();
		// Range 0,0 to 0,0 and no diagnostics; each action is expected to carry a command, whose
		// name is collected.
		request("textDocument/codeAction", "{\"textDocument\":{\"uri\":\"" + uri(name) + "\"},\"range\":" + range(0, 0, 0, 0) + ",\"context\":{\"diagnostics\":[]}}")
				.getAsJsonArray("result").forEach(action -> commands.add(action.getAsJsonObject().getAsJsonObject("command").get("command").getAsString()));
		return commands;
	}

	private Map<String, String> linkTargets(String name) throws IOException {
		Map<String, String> targets = new HashMap<>();
		for (JsonElement link : request("textDocument/documentLink", "{\"textDocument\":{\"uri\":\"" + uri(name) + "\"}}").getAsJsonArray("result")) {
			// Each link is resolved by a request of its own, since the target is read from the
			// resolve answer.
			JsonObject resolved = request("documentLink/resolve", link.toString()).getAsJsonObject("result");
			targets.put(resolved.get("data").getAsString(), resolved.get("target").getAsString());
		}
		return targets;
	}

	private JsonObject next() throws IOException {
		// Messages put aside by await come first, oldest first, before the socket is read again.
		return unread.isEmpty() ? lsp.read() : unread.remove(0);
	}

	/**
	 * The first message, in the order they come, that is the one expected; the others stay unread.
	 */
	private JsonObject await(Predicate<JsonObject> expected) throws IOException {
		// Skipped messages go back at the head of unread in their original order, ahead of
		// anything still there, so later reads see them as they came. A message that never comes
		// ends in the socket timeout.
		List<JsonObject> skipped = new ArrayList<>();
		JsonObject message;
		while (!expected.test(message = next())) {
			skipped.add(message);
		}
		unread.addAll(0, skipped);
		return message;
	}

	/**
	 * The diagnostics published until the check ends (its progress ends), the last ones of each URI.
	 */
	private Map<String, JsonArray> checked() throws IOException {
		Map<String, JsonArray> diagnostics = new HashMap<>();
		JsonObject message;
		// Other messages, such as answers or applyEdit requests, are dropped here, and a later put
		// for the same URI replaces the earlier one.
		while (!isProgress(message = next(), "end")) {
			if ("textDocument/publishDiagnostics".equals(method(message))) {
				diagnostics.put(params(message).get("uri").getAsString(), params(message).getAsJsonArray("diagnostics"));
			}
		}
		return diagnostics;
	}

	private static List<Integer> lines(JsonArray diagnostics) {
		List<Integer> lines = new ArrayList<>();
		// Start lines only, in the order the server listed them.
		diagnostics.forEach(diagnostic -> lines.add(diagnostic.getAsJsonObject().getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt()));
		return lines;
	}

	private static String method(JsonObject message) {
		// Responses have no method, so they give null and the equals checks that start with a
		// constant stay false.
		return message.has("method") ? message.get("method").getAsString() : null;
	}

	private static JsonObject params(JsonObject message) {
		return message.getAsJsonObject("params");
	}

	private static boolean isProgress(JsonObject message, String kind) {
		// Expects every $/progress message to carry value.kind.
		return "$/progress".equals(method(message)) && params(message).getAsJsonObject("value").get("kind").getAsString().equals(kind);
	}
}

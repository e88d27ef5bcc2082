/*
 * Starts the server in this JVM through Jardis.main, passing its ports and a local workspace as
 * system properties, then talks to it as a client over the socket. Tests cover an LSP session from
 * initialize to exit, the refusal of a session without a user, the checks on the local workspace
 * and stopping through the admin port. startJardis, sendPassword, freePort and the Lsp framing are
 * package level so that JardisLspTest can reuse them with its own server.
 */
package com.telbetix.jardis.jariko.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A client over TCP against the server started as Jardis.main starts it.
 */
class JardisTest {

	/**
	 * Given to each started server as its shutdown password, and sent by stopServer here and in
	 * JardisLspTest.
	 */
	static final String PASSWORD = "secret";
	private static int port;
	private static int adminPort;

	@TempDir
	static Path workspace;

	@BeforeAll
	static void startServer() throws Exception {
		port = freePort();
		adminPort = freePort();
		// This server serves a local workspace, which the one-folder check in
		// localWorkspaceMustBeAbsoluteAndServesOneFolder relies on.
		startJardis(port, adminPort, workspace.toString());
	}

	static void startJardis(int port, int adminPort, String localWorkspace) throws Exception {
		// The properties are cleared right after the call, so Jardis.main has to read them while
		// it runs.
		System.setProperty("jardis.port", String.valueOf(port));
		System.setProperty("jardis.shutdownPort", String.valueOf(adminPort));
		System.setProperty("jardis.shutdownPassword", PASSWORD);
		// Null leaves the local workspace unset, so clients name their own folders.
		if (localWorkspace != null) {
			System.setProperty(Jardis.LOCAL_WORKSPACE_PROPERTY_NAME, localWorkspace);
		}
		try {
			Jardis.main(new String[0]);
		} finally {
			// Cleared even when main throws, as it does for a relative workspace, so no setting
			// leaks into the next start.
			for (String property : new String[] {"jardis.port", "jardis.shutdownPort", "jardis.shutdownPassword", Jardis.LOCAL_WORKSPACE_PROPERTY_NAME}) {
				System.clearProperty(property);
			}
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		sendPassword(PASSWORD);
	}

	@Test
	void lspSessionFromInitializeToExit() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			Lsp lsp = new Lsp(socket);
			lsp.send("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"processId\":null,\"capabilities\":{},"
					+ "\"workspaceFolders\":[{\"uri\":\"" + workspace.toUri() + "\",\"name\":\"ws\"}],"
					+ "\"initializationOptions\":{\"user\":\"TESTER\",\"env\":\"\"}}}");
			// The initialize answer echoes the numeric id 1.
			JsonObject initialize = lsp.read();
			assertEquals(JsonParser.parseString("1"), initialize.get("id"));
			JsonObject capabilities = initialize.getAsJsonObject("result").getAsJsonObject("capabilities");
			// 2 is incremental text sync in LSP, which matches the ranged changes JardisLspTest
			// sends.
			assertEquals(2, capabilities.getAsJsonObject("textDocumentSync").get("change").getAsInt());
			JsonArray commands = capabilities.getAsJsonObject("executeCommandProvider").getAsJsonArray("commands");
			assertTrue(commands.contains(JsonParser.parseString("\"format\"")));
			assertEquals("source", capabilities.getAsJsonObject("codeActionProvider").getAsJsonArray("codeActionKinds").get(0).getAsString());

			lsp.send("{\"jsonrpc\":\"2.0\",\"method\":\"initialized\",\"params\":{}}");
			// initialized makes the server send a client/registerCapability request for a file
			// watcher.
			JsonObject register = lsp.read();
			assertEquals("client/registerCapability", register.get("method").getAsString());
			JsonObject watcher = register.getAsJsonObject("params").getAsJsonArray("registrations").get(0).getAsJsonObject()
					.getAsJsonObject("registerOptions").getAsJsonArray("watchers").get(0).getAsJsonObject();
			assertEquals("**/*.rpgle", watcher.get("globPattern").getAsString());
			// Watch kind 2 asks for change events only.
			assertEquals(2, watcher.get("kind").getAsInt());
			// Answered with the same id and a null result, as a client does.
			lsp.send("{\"jsonrpc\":\"2.0\",\"id\":" + register.get("id") + ",\"result\":null}");

			// A string id must come back as a string.
			lsp.send("{\"jsonrpc\":\"2.0\",\"id\":\"two\",\"method\":\"shutdown\"}");
			JsonObject shutdown = lsp.read();
			assertEquals("two", shutdown.get("id").getAsString());
			assertTrue(shutdown.has("result") && shutdown.get("result").isJsonNull());

			lsp.send("{\"jsonrpc\":\"2.0\",\"method\":\"exit\"}");
			// exit closes the connection, so the next read reports end of stream.
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	void sessionWithoutUserIsRefusedAndClosed() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			Lsp lsp = new Lsp(socket);
			// initializationOptions has no user.
			lsp.send("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"initialize\",\"params\":{\"workspaceFolders\":[],\"initializationOptions\":{}}}");
			JsonObject response = lsp.read();
			assertEquals(7, response.get("id").getAsInt());
			assertEquals("No user in the session options", response.getAsJsonObject("error").get("message").getAsString());
			// The server closes the socket after the error.
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	void localWorkspaceMustBeAbsoluteAndServesOneFolder() throws Exception {
		// A relative local workspace makes Jardis.main throw, and startJardis still clears the
		// properties.
		assertThrows(IllegalArgumentException.class, () -> startJardis(freePort(), -1, "relative/folder"));
		try (Socket socket = new Socket("127.0.0.1", port)) {
			Lsp lsp = new Lsp(socket);
			// Two folders, sent to the class server, which has a local workspace.
			lsp.send("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"initialize\",\"params\":{\"initializationOptions\":{\"user\":\"TESTER\"},"
					+ "\"workspaceFolders\":[{\"uri\":\"file:///a\",\"name\":\"a\"},{\"uri\":\"file:///b\",\"name\":\"b\"}]}}");
			JsonObject error = lsp.read().getAsJsonObject("error");
			assertEquals(-32001, error.get("code").getAsInt());
			assertTrue(error.get("message").getAsString().contains("cannot contain more than one folder"));
		}
	}

	@Test
	void adminPortStopsTheServerOnlyOnThePassword() throws Exception {
		int port = freePort();
		int adminPort = freePort();
		// A server of its own, because this test stops it.
		startJardis(port, adminPort, null);
		// A wrong password leaves the server up: the connect on the next line still succeeds.
		sendPassword(adminPort, "wrong");
		new Socket("127.0.0.1", port).close();
		// Idle clients, each answered so on a channel thread, fill the threads of the pool left to
		// channels: they do not hold the password back
		List<Socket> idle = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			idle.add(new Socket("127.0.0.1", port));
			Lsp dap = new Lsp(idle.get(i));
			// A DAP-style initialize with seq, type and command, answered on the same port.
			dap.send("{\"seq\":1,\"type\":\"request\",\"command\":\"initialize\",\"arguments\":{}}");
			dap.read();
		}
		sendPassword(adminPort, PASSWORD);
		// Polls every 50 ms for up to 5000 ms until a connect is refused, which shows the listener
		// is gone.
		long end = System.currentTimeMillis() + 5000;
		boolean closed = false;
		while (!closed && System.currentTimeMillis() < end) {
			try {
				new Socket("127.0.0.1", port).close();
				Thread.sleep(50);
			} catch (ConnectException e) {
				closed = true;
			}
		}
		// Closed before the assertion, so they are closed even if it fails.
		for (Socket socket : idle) {
			socket.close();
		}
		assertTrue(closed);
	}

	private static void sendPassword(String password) throws IOException {
		sendPassword(adminPort, password);
	}

	static void sendPassword(int adminPort, String password) throws IOException {
		try (Socket admin = new Socket("127.0.0.1", adminPort); PrintWriter writer = new PrintWriter(admin.getOutputStream(), true)) {
			// The read below waits at most 20 s for the server to answer or close.
			admin.setSoTimeout(20000);
			writer.println(password);
			// Returns after one byte or at end of stream, so the caller goes on only once the
			// server has handled the password.
			admin.getInputStream().read();
		}
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is released when the socket closes so
		// that the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Content-Length framed JSON-RPC over the socket.
	 */
	static class Lsp {
		private final InputStream in;
		private final OutputStream out;

		Lsp(Socket socket) throws IOException {
			// A missing message fails with a socket timeout after 20 s instead of blocking the
			// test.
			socket.setSoTimeout(20000);
			this.in = socket.getInputStream();
			this.out = socket.getOutputStream();
		}

		void send(String json) throws IOException {
			// Content-Length counts bytes of the UTF-8 body, not characters: a body holding one é
			// is one longer than its char count.
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		}

		JsonObject read() throws IOException {
			int length = -1;
			String line;
			// Headers end at the first empty line; other header names are skipped.
			while (!(line = readLine()).isEmpty()) {
				if (line.startsWith("Content-Length:")) {
					// 15 is the length of Content-Length:, so Content-Length: 42 gives 42 after
					// the trim.
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			// Without a Content-Length header, length stays -1 and readNBytes throws
			// IllegalArgumentException.
			return JsonParser.parseString(new String(in.readNBytes(length), StandardCharsets.UTF_8)).getAsJsonObject();
		}

		private String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			// Stops at a newline or at end of stream and drops carriage returns, so a CRLF line
			// comes back without either; end of stream gives whatever was read, possibly empty.
			while ((c = in.read()) >= 0 && c != '\n') {
				if (c != '\r') {
					line.write(c);
				}
			}
			return line.toString(StandardCharsets.US_ASCII);
		}
	}
}

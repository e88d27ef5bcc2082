package com.telbetix.jardis.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.telbetix.jardis.core.dap.handler.DapChannelCallback;
import com.telbetix.jardis.core.lsp.handler.LspChannelCallback;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.ResponseMessage;
import com.telbetix.jardis.core.lsp.model.TextDocumentSyncKind;
import com.telbetix.jardis.core.lsp.model.WatchKind;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client connection. It reads Content-Length framed JSON payloads, tells on the first one which
 * protocol the client speaks, creates a handler of the configured class and the matching callback,
 * and hands every payload to the callback. Every outgoing payload goes through sendPayload.
 */
public class VSCodeChannel implements Runnable, ChannelCallbackHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(VSCodeChannel.class);
	private static final AtomicInteger ID_PROVIDER = new AtomicInteger();

	private static final Gson GSON = new GsonBuilder()
			.registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) (e, type, context) -> {
				JsonObject error = new JsonObject();
				error.addProperty("class", e.getClass().getName());
				error.addProperty("message", e.getMessage());
				return error;
			})
			.registerTypeAdapter(TextDocumentSyncKind.class, (JsonSerializer<TextDocumentSyncKind>) (kind, type, context) -> new JsonPrimitive(kind.getValue()))
			.registerTypeAdapter(WatchKind.class, (JsonSerializer<WatchKind>) (kind, type, context) -> new JsonPrimitive(kind.getValue()))
			.registerTypeAdapter(MessageType.class, (JsonSerializer<MessageType>) (kind, type, context) -> new JsonPrimitive(kind.getValue()))
			.create();
	/**
	 * Writes the trees built by GSON, which hold no null but the ones a response must carry.
	 */
	private static final Gson TREE_WRITER = new GsonBuilder().serializeNulls().create();

	private final String id;
	private final InputStream in;
	private final OutputStream out;
	private final JardisConfiguration configuration;
	private final AtomicBoolean shutdowned = new AtomicBoolean();
	private volatile Handler handler = context -> {};
	private ChannelCallback callback;
	private volatile boolean clientShutdown;
	private Consumer<String> onShutdowned;

	public VSCodeChannel(InputStream in, OutputStream out, JardisConfiguration configuration) throws IOException {
		this.id = configuration.getName() + "-" + ID_PROVIDER.incrementAndGet();
		this.in = new BufferedInputStream(in);
		this.out = out;
		this.configuration = configuration;
	}

	public String getId() {
		return id;
	}

	/**
	 * Before the first payload it is a handler that takes nothing.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void setOnShutdowned(Consumer<String> onShutdowned) {
		this.onShutdowned = onShutdowned;
	}

	@Override
	public JardisConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public void run() {
		LOGGER.info("Channel {} started", id);
		try {
			String payload;
			while ((payload = readPayload()) != null) {
				if (callback == null) {
					open(JsonParser.parseString(payload).getAsJsonObject());
				} else if (clientShutdown && isExit(payload)) {
					break;
				}
				try {
					callback.handleReceivedPayload(payload);
				} catch (RuntimeException e) {
					LOGGER.error("Payload not handled: " + payload, e);
				}
			}
		} catch (IOException | RuntimeException e) {
			if (!shutdowned.get()) {
				LOGGER.error("Channel " + id + " ended on error", e);
			}
		} finally {
			shutdown();
		}
	}

	/**
	 * A JSON-RPC message opens an LSP session, a DAP request a debugging session.
	 */
	private void open(JsonObject first) throws IOException {
		if (first.has("jsonrpc")) {
			start(newInstance(configuration.getLspHandler()), new LspChannelCallback());
		} else if (first.has("command")) {
			start(newInstance(configuration.getDapHandler()), new DapChannelCallback());
		} else {
			throw new IOException("Protocol not served: " + first);
		}
	}

	private <H extends Handler> void start(H handler, ChannelCallback<H> callback) {
		this.callback = callback;
		callback.clientShutdowning(c -> clientShutdown = true);
		callback.onInit(this, handler);
		this.handler = handler;
	}

	private static <H> H newInstance(Class<? extends H> handlerClass) throws IOException {
		try {
			return handlerClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot create handler " + handlerClass, e);
		}
	}

	private static boolean isExit(String payload) {
		JsonElement method = JsonParser.parseString(payload).getAsJsonObject().get("method");
		return method != null && "exit".equals(method.getAsString());
	}

	/**
	 * @return the body of the next frame, or null at the end of the stream
	 */
	private String readPayload() throws IOException {
		int contentLength = -1;
		String line;
		while (!(line = readLine()).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				contentLength = Integer.parseInt(line.substring(colon + 1).trim());
			}
		}
		if (contentLength < 0) {
			return null;
		}
		byte[] body = in.readNBytes(contentLength);
		if (body.length < contentLength) {
			return null;
		}
		return new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * A header line without its CR LF; an empty line at the end of the stream.
	 */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.US_ASCII);
	}

	public synchronized void sendPayload(Object payload) throws IOException {
		JsonElement tree = GSON.toJsonTree(payload);
		if (payload instanceof ResponseMessage && tree.isJsonObject()) {
			// JSON-RPC wants the id in every response, and the result in every one without error
			JsonObject response = tree.getAsJsonObject();
			if (!response.has("id")) {
				response.add("id", JsonNull.INSTANCE);
			}
			if (!response.has("error") && !response.has("result")) {
				response.add("result", JsonNull.INSTANCE);
			}
		}
		byte[] body = TREE_WRITER.toJson(tree).getBytes(StandardCharsets.UTF_8);
		out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/**
	 * Closes the streams and cleans up the handler, once.
	 */
	public void shutdown() {
		if (!shutdowned.compareAndSet(false, true)) {
			return;
		}
		LOGGER.info("Channel {} shutdown", id);
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			LOGGER.warn(e.getMessage(), e);
		}
		if (callback != null) {
			callback.cleanup();
		}
		if (onShutdowned != null) {
			onShutdowned.accept(id);
		}
	}

	@Override
	public String toString() {
		return "VSCodeChannel{" + id + "}";
	}
}

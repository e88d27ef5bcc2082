/*
 * Runs a VSCodeChannel inside the same JVM over two pairs of piped streams instead of a socket.
 * sendCommand frames a Request as JSON with a Content-Length header and writes it into the pipe
 * the channel reads, then blocks on a shared monitor until the channel's overridden sendPayload
 * stores a non-event payload and notifies it. Events are handed instead, each on a new thread, to
 * the consumer registered with onChannelEvent. start must come first: sendCommand and both
 * dispatch methods throw IllegalStateException until it has run.
 */
package com.telbetix.jardis.endpoint;

import com.google.gson.Gson;
import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.core.VSCodeChannel;
import com.telbetix.jardis.core.dap.model.Command;
import com.telbetix.jardis.core.dap.model.Event;
import com.telbetix.jardis.core.dap.model.Request;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JardisMemory extends JardisEndPoint {

	private static final Logger LOGGER = LoggerFactory.getLogger(JardisMemory.class);

	/**
	 * Written by sendCommand; the PipedInputStream connected to it is the input the channel reads.
	 */
	private final PipedOutputStream outToIn;
	/**
	 * Connected to the channel's output stream, so it receives whatever the channel writes there.
	 */
	private final PipedInputStream inToOut;

	/**
	 * Last non-event payload from the channel; sendCommand resets it to null before each write, so
	 * null means no response yet.
	 */
	private Object responsePayload;
	/**
	 * Monitor guarding responsePayload: sendCommand waits on it and sendPayload notifies it.
	 */
	private final String locker = new String("");

	private final Thread thread;
	private final VSCodeChannel vscc;

	private boolean started = false;

	/**
	 * Held in an AtomicReference so the consumer can be swapped from another thread while event
	 * threads read it; with no consumer set, events are dropped.
	 */
	private final AtomicReference<Consumer<Event>> consumeEvent = new AtomicReference<Consumer<Event>>();

	public JardisMemory(JardisConfiguration jardisConfiguration) throws IOException {

		super(jardisConfiguration);

		LOGGER.info("Creating JardisMemory");

		this.outToIn = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(outToIn);

		this.inToOut = new PipedInputStream();
		PipedOutputStream out = new PipedOutputStream(inToOut);

		vscc = new VSCodeChannel(in, out, jardisConfiguration) {

			@Override
			public void sendPayload(Object payload) throws IOException {
				LOGGER.info("payload: {}", payload);
				// events go to the registered consumer on their own thread,
				// any other payload wakes up the waiting sendCommand
				if (payload instanceof Event) {
					// A new thread per event keeps a slow consumer from blocking the channel
					// thread that called sendPayload.
					Thread sendEventThread = new Thread(() -> {
						if (consumeEvent.get() != null) {
							consumeEvent.get().accept((Event) payload);
						}
					});
					sendEventThread.start();
				} else {
					synchronized (locker) {
						responsePayload = payload;
						locker.notify();
					}
				}
			}

		};

		// The channel runs on this thread, which only start() launches.
		thread = new Thread(vscc);
		thread.setName("JardisMemory.VSCodeChannel");

	}

	public JardisMemory() throws IOException {
		this(new JardisConfiguration());
	}

	@Override
	public void start() {
		thread.start();
		started = true;
	}

	@Override
	public void shutdown() {
		vscc.shutdown();
	}

	@Override
	public boolean dispatchConsumableMessage(Message message) {
		verifyStarted();
		return vscc.getHandler().consume(message);
	}

	@Override
	public void dispatchBroadcastMessage(Message message) {
		verifyStarted();
		vscc.getHandler().receive(message);
	}

	public void onChannelEvent(Consumer<Event> event) {
		this.consumeEvent.set(event);
	}

	/**
	 * Returns the payload object the channel passed to sendPayload, cast to T without any check
	 * against responseType.
	 */
	public <T> T sendCommand(Command command, Object arguments, Class<T> responseType)
			throws IOException, InterruptedException {

		verifyStarted();

		Request request = new Request();
		request.setCommand(command.getSerializedValue());
		request.setArguments(arguments);
		Gson gson = new Gson();

		byte[] json = gson.toJson(request).getBytes(Charset.forName("utf-8"));

		// The lock is taken before writing, so a response that comes at once still finds this
		// thread waiting; it also keeps the commands of several threads apart.
		synchronized (locker) {
			responsePayload = null;
			// The length counts UTF-8 bytes, not characters: a 42-byte body gives "Content-Length:
			// 42", then a blank line (two CRLFs), then the body.
			String contentLength = "Content-Length: " + json.length;
			outToIn.write(contentLength.getBytes());
			outToIn.write("\r\n".getBytes());
			outToIn.write("\r\n".getBytes());
			outToIn.write(json);
			// The loop covers spurious wakeups; wait releases locker so sendPayload can enter and
			// set the payload.
			while (responsePayload == null) {
				locker.wait();
			}
			return (T) responsePayload;
		}
	}

	private void verifyStarted() {
		if (!started) {
			throw new IllegalStateException("Server not started");
		}
	}

}

/*
 * Accepts editor connections over TCP and runs each one as a VSCodeChannel on a shared fixed
 * thread pool, with an optional second listener that shuts the server down when a client sends the
 * configured password. The constructor loads java.util.logging configuration and builds the pool.
 * start opens the sockets and submits the accept loops, and each accepted socket becomes a channel
 * kept in a synchronized map by id until its shutdown callback removes it. shutdown sets a flag,
 * closes the sockets to break the blocking accepts, interrupts the pool, and then shuts down each
 * channel and the LSP workers.
 */
package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.core.VSCodeChannel;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JardisServer extends JardisEndPoint<JardisServerConfiguration> {

	private static final Logger LOGGER = LoggerFactory.getLogger(JardisServer.class);
	private final ExecutorService executors;
	/**
	 * Written by the accept loop and by channel callbacks on other threads; every loop over it
	 * works on a copied list.
	 */
	private final Map<String, VSCodeChannel> channels = Collections.synchronizedMap(new HashMap<>());

	private ServerSocket vscodeServerSocket;
	private ServerSocket adminServerSocket;
	/**
	 * Read by both accept loops to stop, and set by shutdown, which may run on the admin password
	 * thread.
	 */
	private boolean shutdowned = false;

	public JardisServer(JardisServerConfiguration configuration) throws IOException {

		super(configuration);

		// read logging configuration
		if (configuration.getLoggingFile() == null) {
			// With no logging file configured, the classpath resource /logging.properties is used.
			LogManager.getLogManager().readConfiguration(JardisServer.class.getResourceAsStream("/logging.properties"));
		} else {
			try (InputStream in = Files.newInputStream(Paths.get(configuration.getLoggingFile()))) {
				LogManager.getLogManager().readConfiguration(in);
			}
		}

		// Prefixes pool thread names with the configured name, e.g. a name of "jardis" gives
		// "jardis - pool-1-thread-1".
		ThreadFactory threadFactory = (r -> {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setName(configuration.getName() + " - " + t.getName());
			return t;
		});

		// Accept loops and channels share this fixed pool. With maxThreads 10 and an admin port
		// set, two threads run accept loops, which leaves 8 concurrent channels. Further channels
		// queue until a thread frees.
		executors = Executors.newFixedThreadPool(configuration.getMaxThreads(), threadFactory);

	}

	public JardisServer() throws IOException {
		this(new JardisServerConfiguration());
	}

	/**
	 * Valid only after start, while vscodeServerSocket is set; with port 0 configured this returns
	 * the port the OS chose.
	 */
	public int getPort() {
		return vscodeServerSocket.getLocalPort();
	}

	/**
	 * The admin socket stays null when the shutdown port is negative, so this call fails in that
	 * case.
	 */
	public int getAdminPort() {
		return adminServerSocket.getLocalPort();
	}

	/**
	 * Start the server. Create up to two server sockets: - 1) ServerSocket for
	 * vscode connections - 2) ServerSocket for shutdown command, only if a shutdown
	 * port is configured
	 */
	@Override
	public void start() {

		try {

			// vscode server socket
			LOGGER.info("Creating {} listener", configuration.getName());
			vscodeServerSocket = new ServerSocket(configuration.getPort(), configuration.getBacklog());
			LOGGER.info("Listener created at port: {}", (vscodeServerSocket.getLocalPort() + ""));

			// shutdown admin server socket
			if (configuration.getShutdownPort() >= 0) {

				LOGGER.info("Creating admin listener");
				adminServerSocket = new ServerSocket(configuration.getShutdownPort(), configuration.getBacklog());
				LOGGER.info("Listener created at port: {}", (adminServerSocket.getLocalPort() + ""));

			} else {
				adminServerSocket = null;
			}

			executors.submit(this::acceptVscodeConnections);

			if (adminServerSocket != null) {
				executors.submit(this::acceptAdminConnections);
			} else {
				LOGGER.info("Admin listener was not started because shutdown port was not specified");
			}

		} catch (IOException e) {
			// A bind failure of either socket surfaces to the caller as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Dispatch a message to the connected channels until one of them consumes it.
	 * 
	 * @return true if the handler of a channel has consumed the message
	 */
	@Override
	public boolean dispatchConsumableMessage(Message message) {

		// Copying first means channels removed by their shutdown callback during the loop cannot
		// disturb the iteration. The first channel whose handler consumes wins, and HashMap order
		// decides which one is asked first.
		for (VSCodeChannel channel : new ArrayList<VSCodeChannel>(channels.values())) {
			if (channel.getHandler().consume(message)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Broadcast a message to all connected channels.
	 */
	@Override
	public void dispatchBroadcastMessage(Message message) {
		for (VSCodeChannel channel : new ArrayList<VSCodeChannel>(channels.values())) {
			channel.getHandler().receive(message);
		}
	}

	/**
	 * Each socket is closed in its own try, so a failure on the first does not skip the second.
	 */
	private void closeServerSockets() {
		if (vscodeServerSocket != null) {
			try {
				vscodeServerSocket.close();
			} catch (IOException ex) {
				LOGGER.warn(ex.getMessage(), ex);
			}
		}
		if (adminServerSocket != null) {
			try {
				adminServerSocket.close();
			} catch (IOException ex) {
				LOGGER.warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void shutdown() {

		LOGGER.info("Executing shutdown");

		// Set before the sockets close, so the accept loops treat the resulting exception as
		// expected, skip logging it and leave their loops.
		shutdowned = true;

		closeServerSockets();

		// Interrupts running pool threads and drops queued channels that never started; those are
		// still in the map, so the loop below shuts them down too.
		executors.shutdownNow();

		// Copied because each channel.shutdown can fire the callback that removes it from the map.
		for (VSCodeChannel channel : new ArrayList<VSCodeChannel>(channels.values())) {
			LOGGER.info("Shutdowning {}", channel.getId());
			channel.shutdown();
		}

		LspServiceWorkers.shutdownWorkers();

		LOGGER.info("Server shutdowned");
	}

	private void acceptVscodeConnections() {

		while (!shutdowned) {

			LOGGER.info("Starting Jardis Server");

			LOGGER.info("Waiting vscode connection on port: {}, backlog: {}", getPort() + "",
				configuration.getBacklog() + "");

			try {

				Socket socket = vscodeServerSocket.accept();
				LOGGER.info("Accepted vscode connection from: {}", socket.getInetAddress());

				VSCodeChannel channel = new VSCodeChannel(socket.getInputStream(), socket.getOutputStream(),
					configuration);

				// Removes the channel by id once it shuts down, whether it ended on its own or
				// through server shutdown.
				channel.setOnShutdowned(id -> {
					LOGGER.info("Received shutdowned event from channel: {}", id);
					channels.remove(id);
					LOGGER.info("Alive channels: {}", channels);
				});

				// Registered before submit, so a channel still queued for a free pool thread is
				// already reachable by dispatch and shutdown.
				channels.put(channel.getId(), channel);

				LOGGER.info("Starting channel: {}", channel.getId());
				LOGGER.info("Alive channel: {}", channels);

				executors.submit(channel);
			} catch (IOException e) {
				// After shutdown closes the socket, accept throws; that case is not logged as an
				// error.
				if (!shutdowned) {
					LOGGER.error(e.getMessage(), e);
				}
			}

		}

	}

	private void acceptAdminConnections() {

		while (!shutdowned) {

			LOGGER.info("Waiting admin connection on port: {}, backlog: {}", getAdminPort() + "",
				configuration.getBacklog() + "");

			try {

				Socket socket = adminServerSocket.accept();
				LOGGER.info("Accepted admin connection from: {}", socket.getInetAddress());

				// Handled on a thread of its own, so the accept loop can keep listening and the
				// password does not queue behind the channels of the pool.
				Thread.startVirtualThread(() -> {
					// Closing the reader also closes the socket's input stream, and with it the
					// socket.
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {

						// Only the first line is compared; it is null when the client closes
						// without sending anything, which counts as a wrong password.
						String password = reader.readLine();
						if (password != null && password
							.equals(configuration.getShutdownPassword())) {
							LOGGER.info("Password ok starting shutdown process");
							// Runs on the virtual thread, which is outside the pool, so
							// shutdownNow does not interrupt it partway.
							shutdown();
						} else {
							LOGGER.info("Wrong password");
						}

					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
					}
				});
			} catch (IOException e) {
				if (!shutdowned) {
					LOGGER.error(e.getMessage(), e);
				}
			}

		}
	}

}

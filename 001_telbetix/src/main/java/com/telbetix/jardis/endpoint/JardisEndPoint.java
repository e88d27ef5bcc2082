package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.Message;

import java.io.IOException;

/**
 * Where the channels of the clients live, and how messages from the program reach their handlers.
 */
public abstract class JardisEndPoint<T extends JardisConfiguration> {

	protected final T configuration;

	protected JardisEndPoint(T configuration) {
		this.configuration = configuration;
	}

	public T getConfiguration() {
		return configuration;
	}

	public abstract void start() throws IOException;

	public abstract void shutdown();

	/**
	 * @return true if the handler of a channel has consumed the message
	 */
	public abstract boolean dispatchConsumableMessage(Message message);

	public abstract void dispatchBroadcastMessage(Message message);
}

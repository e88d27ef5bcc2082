package com.telbetix.jardis.core;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Protocol dispatcher of one channel: it gets each received payload and talks back through the
 * helper.
 */
public interface ChannelCallback<H extends Handler> {

	void onInit(ChannelCallbackHelper channelCallbackHelper, H handler);

	void cleanup();

	void clientShutdowning(Consumer<ChannelCallback> consumer);

	/**
	 * An IOException closes the channel.
	 */
	void handleReceivedPayload(String payload) throws IOException;
}

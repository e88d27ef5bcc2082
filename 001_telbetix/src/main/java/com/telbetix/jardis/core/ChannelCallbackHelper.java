/*
 * What a channel callback needs from its channel: payload output and the shared configuration.
 */
package com.telbetix.jardis.core;

import java.io.IOException;

public interface ChannelCallbackHelper {

	void sendPayload(Object payload) throws IOException;

	JardisConfiguration getConfiguration();
}

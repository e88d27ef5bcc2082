package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.dap.model.Event;

import java.io.IOException;
import java.util.Map;

/**
 * Extends the core context with the events a DAP handler sends and the attributes its requests
 * share for the life of the channel.
 */
public interface Context extends com.telbetix.jardis.core.Context {

	void sendEvent(Event event) throws IOException;

	Map<String, Object> getRequestAttributes();
}

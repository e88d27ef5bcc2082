package com.telbetix.jardis.core.lsp.model;

import java.util.Map;

/**
 * data carries what the session start gives the client.
 */
public class InitializeResult {
	private ServerCapabilities capabilities;
	private Map<String, Object> data;

	public void setCapabilities(ServerCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}

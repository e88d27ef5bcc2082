package com.telbetix.jardis.core;

import com.telbetix.jardis.core.dap.handler.DapHandler;
import com.telbetix.jardis.core.lsp.handler.LspHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * What the channels of an endpoint share: the handler classes, one instance of which each channel
 * creates, and opaque settings for the handlers.
 */
public class JardisConfiguration {

	private Map<String, Object> settings = new HashMap<>();
	private String name = "Jardis";
	private Class<? extends LspHandler> lspHandler;
	private Class<? extends DapHandler> dapHandler;

	public Map<String, Object> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class<? extends LspHandler> getLspHandler() {
		return lspHandler;
	}

	public void setLspHandler(Class<? extends LspHandler> lspHandler) {
		this.lspHandler = lspHandler;
	}

	public Class<? extends DapHandler> getDapHandler() {
		return dapHandler;
	}

	public void setDapHandler(Class<? extends DapHandler> dapHandler) {
		this.dapHandler = dapHandler;
	}
}

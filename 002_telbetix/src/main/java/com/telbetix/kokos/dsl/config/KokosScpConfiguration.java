/*
 * Lazily created single instance holding the SCP source folder names and the variable callback
 * that both variable managers delegate to, so the callback must be set before either resolves
 * anything.
 */
package com.telbetix.kokos.dsl.config;

import com.telbetix.kokos.sdk.variable.ITelbetixVariableCallback;

public  class KokosScpConfiguration {
	private static KokosScpConfiguration instance = null;
	
	public static final String SCP_SCH_SOURCE_PATH = "SCP_SCH";
	public static final String SCP_LAY_SOURCE_PATH = "SCP_LAY";
	public static final String SCP_SET_SOURCE_PATH = "SCP_SET";
	
	private ITelbetixVariableCallback variableCallback;
	
	private KokosScpConfiguration(){}

	
	public static KokosScpConfiguration getInstance() {
		if (instance == null) {
			instance = new KokosScpConfiguration();
		}
		return instance;
	}

	public ITelbetixVariableCallback getVariableCallback() {
		return variableCallback;
	}

	public void setVariableCallback(ITelbetixVariableCallback variableCallback) {
		this.variableCallback = variableCallback;
	}
}

package com.telbetix.runtimeproto.core.nativeaccess;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.DBNativeAccessConfig;

import java.util.List;

/**
 * Builds the native access configuration of a list of connections.
 */
public class NativeAccessConfigFactory {

	public static DBNativeAccessConfig getInstance(List<ConnectionConfig> connectionsConfig) {
		return getInstance(connectionsConfig, false);
	}

	/**
	 * With loadDrivers, the JDBC driver class of each connection is loaded first, so that
	 * DriverManager knows it (an embedded database, whose driver no service file may announce).
	 */
	public static DBNativeAccessConfig getInstance(List<ConnectionConfig> connectionsConfig, boolean loadDrivers) {
		if (loadDrivers) {
			for (ConnectionConfig connectionConfig : connectionsConfig) {
				if (null == connectionConfig.getDriver()) {
					continue;
				}
				try {
					Class.forName(connectionConfig.getDriver());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("JDBC driver not found: " + connectionConfig.getDriver(), e);
				}
			}
		}
		return new DBNativeAccessConfig(connectionsConfig);
	}

}

/*
 * Server settings whose port, shutdown port and shutdown password start from the system properties
 * jardis.port, jardis.shutdownPort and jardis.shutdownPassword. Each instance reads those
 * properties when it is constructed. The thread count and backlog are fixed at 10 and 50 here and
 * have no setters.
 */
package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.JardisConfiguration;

/**
 * Port 0 binds a free port. A negative shutdown port, the default, starts no admin listener.
 */
public class JardisServerConfiguration extends JardisConfiguration {

	private String loggingFile;
	private int maxThreads = 10;
	/**
	 * Integer.getInteger gives the default 0 when the property is absent or not a valid integer.
	 */
	private int port = Integer.getInteger("jardis.port", 0);
	private int backlog = 50;
	/**
	 * Falls back to -1 when the property is absent or not a valid integer.
	 */
	private int shutdownPort = Integer.getInteger("jardis.shutdownPort", -1);
	private String shutdownPassword = System.getProperty("jardis.shutdownPassword", "");

	public String getLoggingFile() {
		return loggingFile;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getBacklog() {
		return backlog;
	}

	public int getShutdownPort() {
		return shutdownPort;
	}

	public void setShutdownPort(int shutdownPort) {
		this.shutdownPort = shutdownPort;
	}

	public String getShutdownPassword() {
		return shutdownPassword;
	}

	public void setShutdownPassword(String shutdownPassword) {
		this.shutdownPassword = shutdownPassword;
	}
}

package com.telbetix.jardis.core;

/**
 * One-time JVM setup, done before any Jardis runs: logging goes through java.util.logging, which
 * the endpoint configures, so the only setup is the default format of its lines.
 */
public class JardisSetup {

	public JardisSetup() {
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
			System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %3$s - %5$s%6$s%n");
		}
	}
}

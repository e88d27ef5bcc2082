/*
 * Gives every handler, at init, the configuration its endpoint shares.
 */
package com.telbetix.jardis.core;

public interface Context {

	JardisConfiguration getJardisConfiguration();

}

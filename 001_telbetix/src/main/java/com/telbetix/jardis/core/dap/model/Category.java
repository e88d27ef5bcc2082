/*
 * Output categories, which Gson writes under their constant names.
 */
package com.telbetix.jardis.core.dap.model;

public enum Category {
	stdout, stderr, console
}

/*
 * Output grouping markers, which Gson writes under their constant names.
 */
package com.telbetix.jardis.core.dap.model;

public enum Group {
	start, end
}

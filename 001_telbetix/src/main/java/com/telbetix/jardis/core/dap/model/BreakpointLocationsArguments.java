/*
 * No fields, so every argument the client sends is dropped when decoded.
 */
package com.telbetix.jardis.core.dap.model;

public class BreakpointLocationsArguments {
}

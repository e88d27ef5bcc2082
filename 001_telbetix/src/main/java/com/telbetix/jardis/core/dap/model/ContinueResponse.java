/*
 * Continue response without a body. The callback sets its success.
 */
package com.telbetix.jardis.core.dap.model;

public class ContinueResponse extends Response {
}

/*
 * Disconnect response. The channel stays open until the client closes it.
 */
package com.telbetix.jardis.core.dap.model;

public class DisconnectResponse extends Response {
}

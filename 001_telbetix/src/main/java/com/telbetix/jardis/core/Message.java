package com.telbetix.jardis.core;

/**
 * Marker of the in-process messages an endpoint hands to the handlers of its channels.
 */
public interface Message {
}

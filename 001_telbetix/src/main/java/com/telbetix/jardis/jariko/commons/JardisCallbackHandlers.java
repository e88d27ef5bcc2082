package com.telbetix.jardis.jariko.commons;

/**
 * The name the embedding code gives to the session callbacks of JarikoHandlerCallbacks.
 */
public class JardisCallbackHandlers extends JarikoHandlerCallbacks {
}

package com.telbetix.jardis.jariko.commons;

/**
 * Result of the DAP start callback; it carries nothing yet.
 */
public class OnStartDapSessionResult {
}

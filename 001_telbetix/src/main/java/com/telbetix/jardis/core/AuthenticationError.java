package com.telbetix.jardis.core;

/**
 * The client of a session cannot be identified.
 */
public class AuthenticationError extends Exception {

	public AuthenticationError(String message) {
		super(message);
	}
}

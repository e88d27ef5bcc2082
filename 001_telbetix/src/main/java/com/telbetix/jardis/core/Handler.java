package com.telbetix.jardis.core;

/**
 * Protocol handler of one channel, created by the channel from the configured class.
 */
public interface Handler<C extends Context> {

	void init(C context);

	default void cleanup() {
	}

	default void startJardisSession(JardisSession jardisSession) {
	}

	/**
	 * @return true if this handler took the message, so no other channel is offered it
	 */
	default boolean consume(Message message) {
		return false;
	}

	default void receive(Message message) {
	}
}

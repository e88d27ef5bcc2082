/*
 * Answer to a threads request. The body is made with the response, and addThread appends each
 * Thread in call order.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class ThreadsResponse extends Response {

	private final Body body = new Body();

	public Body getBody() {
		return body;
	}

	public static class Body {
		private List<Thread> threads = new ArrayList<>();

		public void addThread(Thread thread) {
			threads.add(thread);
		}
	}
}

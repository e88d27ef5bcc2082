/*
 * A thread, listed by id and name in a threads answer.
 */
package com.telbetix.jardis.core.dap.model;

public class Thread {
	private long id;
	private String name;

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}

/*
 * Attach arguments filled by Gson by field name. jobId and name stay null when omitted.
 */
package com.telbetix.jardis.core.dap.model;

public class AttachRequestArguments {
	private String jobId;
	private String name;

	public String getJobId() {
		return jobId;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "AttachRequestArguments{" + "jobId=" + jobId + ", " + "name=" + name + '}';
	}
}

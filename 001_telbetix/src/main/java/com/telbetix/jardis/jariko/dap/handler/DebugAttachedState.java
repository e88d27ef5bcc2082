package com.telbetix.jardis.jariko.dap.handler;

/**
 * The attach state of a DAP session, with the job and program it waits for. An empty job id
 * takes the programs of any job.
 */
public class DebugAttachedState {

	private AttachedState attachedState = AttachedState.detached;
	private String jobId = "";
	private String name;

	public AttachedState getAttachedState() {
		return attachedState;
	}

	public void setAttachedState(AttachedState attachedState) {
		this.attachedState = attachedState;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId == null ? "" : jobId;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "DebugAttachedState{attachedState=" + attachedState + ", jobId=" + jobId + ", name=" + name + '}';
	}
}

package com.telbetix.runtimeproto.core.fileCSV;

/**
 * One row of the performance CSV: when and which test ran, on which file and operation, and how
 * long it took.
 */
public class filePerformance {

	private String time;
	private String testName;
	private String fileName;
	private String typeOperation;
	private int timeElapsed;

	public void setTime(String time) {
		this.time = time;
	}

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTypeOperation() {
		return typeOperation;
	}

	public void setTypeOperation(String typeOperation) {
		this.typeOperation = typeOperation;
	}

	public int getTimeElapsed() {
		return timeElapsed;
	}

	public void setTimeElapsed(int timeElapsed) {
		this.timeElapsed = timeElapsed;
	}

}

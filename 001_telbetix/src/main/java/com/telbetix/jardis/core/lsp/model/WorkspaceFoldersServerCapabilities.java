/*
 * The workspace-folders server capability, filled only through setters; T is the type of the
 * change-notifications value.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceFoldersServerCapabilities<T> {
	private boolean supported;
	private T changeNotifications;

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public void setChangeNotifications(T changeNotifications) {
		this.changeNotifications = changeNotifications;
	}
}

/*
 * A mutable holder for a server's workspace capabilities: an optional workspace-folders capability
 * and a nested group of six file-operation registrations, each read and written through plain
 * getter and setter pairs. Every field stays null until its setter is called, and toString renders
 * only the two top-level fields.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceServer {
	private WorkspaceFoldersServerCapabilities workspaceFolders;
	private FileOperations fileOperations;
	
	/**
	 * Holds one registration per file event, three kinds of operation each in a will and a did
	 * form; any slot left unset stays null.
	 */
	public static class FileOperations {
		private FileOperationRegistrationOptions didCreate;
		private FileOperationRegistrationOptions willCreate;
		private FileOperationRegistrationOptions didRename;
		private FileOperationRegistrationOptions willRename;
		private FileOperationRegistrationOptions didDelete;
		private FileOperationRegistrationOptions willDelete;

		public FileOperationRegistrationOptions getDidCreate() {
			return didCreate;
		}

		public void setDidCreate(FileOperationRegistrationOptions didCreate) {
			this.didCreate = didCreate;
		}

		public FileOperationRegistrationOptions getWillCreate() {
			return willCreate;
		}

		public void setWillCreate(FileOperationRegistrationOptions willCreate) {
			this.willCreate = willCreate;
		}

		public FileOperationRegistrationOptions getDidRename() {
			return didRename;
		}

		public void setDidRename(FileOperationRegistrationOptions didRename) {
			this.didRename = didRename;
		}

		public FileOperationRegistrationOptions getWillRename() {
			return willRename;
		}

		public void setWillRename(FileOperationRegistrationOptions willRename) {
			this.willRename = willRename;
		}

		public FileOperationRegistrationOptions getDidDelete() {
			return didDelete;
		}

		public void setDidDelete(FileOperationRegistrationOptions didDelete) {
			this.didDelete = didDelete;
		}

		public FileOperationRegistrationOptions getWillDelete() {
			return willDelete;
		}

		public void setWillDelete(FileOperationRegistrationOptions willDelete) {
			this.willDelete = willDelete;
		}
	}

	public WorkspaceFoldersServerCapabilities getWorkspaceFolders() {
		return workspaceFolders;
	}

	public void setWorkspaceFolders(WorkspaceFoldersServerCapabilities workspaceFolders) {
		this.workspaceFolders = workspaceFolders;
	}

	public FileOperations getFileOperations() {
		return fileOperations;
	}

	public void setFileOperations(FileOperations fileOperations) {
		this.fileOperations = fileOperations;
	}
	
	@Override
	public String toString() {
		// FileOperations has no toString of its own, so this text shows it in the default Object
		// form (class name and hash), not its six registrations.
		return "WorkspaceServer{" +
				"workspaceFolders=" + workspaceFolders + ", " +
				"fileOperations=" + fileOperations + "}";
	}
}

package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;

import java.nio.file.Path;

/**
 * The workspace manager of a local workspace folder.
 */
public class FileSystemWorkspaceMgr implements WorkspaceMgr {

	private final Path localWorkspace;
	private final JardisSession jardisSession;

	public FileSystemWorkspaceMgr(Path localWorkspace, JardisSession jardisSession) {
		this.localWorkspace = localWorkspace;
		this.jardisSession = jardisSession;
	}
}

package com.telbetix.jardis.jariko.lsp.model;

/**
 * The sources of the workspace that RPG completion offers; with no workspace, none.
 */
public interface WorkspaceMgr {
}

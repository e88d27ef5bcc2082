package com.telbetix.jardis.jariko.lsp.model;

import java.util.Collections;
import java.util.List;

/**
 * The sources of the workspace that RPG completion offers; with no workspace, none.
 */
public interface WorkspaceMgr {

	/**
	 * The names of the programs that a CALL can name.
	 */
	default List<String> getProgramNames() {
		return Collections.emptyList();
	}
}

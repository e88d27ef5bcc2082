package com.telbetix.jardis.jariko.commons;

import java.nio.file.Path;
import java.nio.file.Paths;

public class JarikoConsts {

	/**
	 * The local workspace when jardis.localWorkspace is empty.
	 */
	public static final Path DEFAULT_LOCAL_WORKSPACE = Paths.get(System.getProperty("user.home"), ".jardis", "workspace").toAbsolutePath();
}

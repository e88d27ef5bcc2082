package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;

import java.nio.file.Path;

/**
 * It specializes DirRpgProgramFinder setting the root directory from the supplied path.
 */
public class JardisProgramFinder extends DirRpgProgramFinder {

	public JardisProgramFinder(Path path) {
		super(path.toFile());
	}

	public Path getPath() {
		return getDirectory().toPath();
	}
}

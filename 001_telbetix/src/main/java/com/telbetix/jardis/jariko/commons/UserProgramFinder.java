package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;

import java.nio.file.Path;

/**
 * It specializes DirRpgProgramFinder setting the root directory from the supplied path.
 */
public class UserProgramFinder extends DirRpgProgramFinder {

    /**
     * Path must be non-null. getPath returns the same directory, which
     * addUserPathsOnTheTopOfProgramFinders compares to avoid duplicates.
     */
    public UserProgramFinder(Path path) {
        super(path.toFile());
    }

    public Path getPath() {
        return getDirectory().toPath();
    }
}

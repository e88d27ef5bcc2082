package com.telbetix.jardis.jariko.commons;

import java.nio.file.Path;

/**
 * A JardisProgramFinder on a user folder: the finders JarikoUtils adds to the top and removes.
 */
public class UserProgramFinder extends JardisProgramFinder {

    /**
     * Path must be non-null. getPath returns the same directory, which
     * addUserPathsOnTheTopOfProgramFinders compares to avoid duplicates.
     */
    public UserProgramFinder(Path path) {
        super(path);
    }
}

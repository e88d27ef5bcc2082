package com.telbetix.kokos.util;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public class SourceManager {

    /**
     * The first file name + extension found in the folders, in their order; null when none has it.
     */
    public static File get(List<Path> dirs, String name, String extension) {
        for (Path dir : dirs) {
            File file = dir.resolve(name + extension).toFile();
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }
}

package com.telbetix.kokos.model;

import java.nio.file.Path;

/**
 * A configuration folder; each kind of setting lives in its own subfolder.
 */
public class Config {
    private Path path;

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}

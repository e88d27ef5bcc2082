package com.telbetix.kokos.model;

import java.nio.file.Path;

/**
 * A library root, with one subfolder per source kind and its register.yaml.
 */
public class SourceLibrary {
    private Path path;

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}

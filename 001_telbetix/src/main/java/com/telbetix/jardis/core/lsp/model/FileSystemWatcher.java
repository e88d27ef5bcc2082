/*
 * Pairs a glob pattern with a WatchKind for one watched-file entry.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileSystemWatcher {
    private String globPattern;
    private WatchKind kind;

    /**
     * Both fields stay null until the setters run.
     */
    public FileSystemWatcher() {
    }

    public FileSystemWatcher(String globPattern, WatchKind kind) {
        this.globPattern = globPattern;
        this.kind = kind;
    }

    public String getGlobPattern() {
        return globPattern;
    }

    public void setGlobPattern(String globPattern) {
        this.globPattern = globPattern;
    }

    public WatchKind getKind() {
        return kind;
    }

    public void setKind(WatchKind kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "FileSystemWatcher{" +
                "globPattern=" + globPattern +
                ", kind=" + kind +
                '}';
    }
}

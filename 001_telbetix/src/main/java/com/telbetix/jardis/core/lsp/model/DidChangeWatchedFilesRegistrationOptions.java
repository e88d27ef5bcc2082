/*
 * Holds the file system watchers for a watched-file registration. The setter keeps the given list
 * itself, and toString prints each watcher.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class DidChangeWatchedFilesRegistrationOptions {
    private List<FileSystemWatcher> watchers;

    public List<FileSystemWatcher> getWatchers() {
        return watchers;
    }

    public void setWatchers(List<FileSystemWatcher> watchers) {
        this.watchers = watchers;
    }

    @Override
    public String toString() {
        return "DidChangeWatchedFilesRegistrationOptions{" +
                "watchers=" + watchers +
                '}';
    }
}

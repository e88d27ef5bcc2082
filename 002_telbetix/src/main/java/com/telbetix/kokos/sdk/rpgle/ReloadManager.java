/*
 * Reads the file metadata the interpreter needs for a native-DB file, finding it through
 * SourceManager across the app's libraries.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.rpgparser.interpreter.FileMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The description of a native-DB file, reload-metadata/FILE.json in the app libraries.
 */
public class ReloadManager {

    public static FileMetadata loadReloadMetadata(String dbFile, ExecutionContext context) {
        Path file = SourceManager.findFilePath(context.getApp().getLibraries(), Path.of("reload-metadata", dbFile + ".json"));
        // A file without metadata fails at once instead of returning null.
        if (file == null) {
            throw new IllegalStateException("No reload metadata for " + dbFile);
        }
        try (InputStream in = Files.newInputStream(file)) {
            // An I/O failure while reading becomes an UncheckedIOException.
            return FileMetadata.createInstance(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

public class SourceManager {

    /**
     * The file in the first library (in their order) that holds it, or null.
     */
    public static Path findFilePath(Map<String, SourceLibrary> libraries, Path relativePath) {
        return libraries.values().stream()
                .map(library -> library.getPath().resolve(relativePath))
                .filter(Files::exists)
                .findFirst().orElse(null);
    }

    /**
     * The classpath resource at this path, or null; one inside a jar is read through the jar's
     * file system.
     */
    public static Path findFilePathInResources(Path relativePath) {
        URL url = SourceManager.class.getClassLoader().getResource(relativePath.toString().replace('\\', '/'));
        if (url == null) {
            return null;
        }
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            return Path.of(uri);
        } catch (Exception e) {
            return null;
        }
    }

    public static Path[] listFiles(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.toArray(Path[]::new);
        }
    }
}

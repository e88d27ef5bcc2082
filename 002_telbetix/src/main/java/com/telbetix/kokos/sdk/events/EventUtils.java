/*
 * Reads and writes listener configurations as JSON files named <id>.json. Loading always looks in
 * LISTENERS_BASE_DIR under the ME's temporary base directory, while writing goes to the directory
 * the caller passes and creates it first.
 */
package com.telbetix.kokos.sdk.events;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The configuration of each listener is the JSON file named after its id in LISTENERS_BASE_DIR.
 */
public class EventUtils {
    public static final Path LISTENERS_BASE_DIR = MicroExecutorBaseConfiguration.BASE_TMP_DIR.resolve("listeners");

    public static A37Config loadListenerConfigurations(String id) {
        try {
            return ObjectMapperWrapper.getReader().forType(A37Config.class).readValue(LISTENERS_BASE_DIR.resolve(id + ".json").toFile());
        } catch (IOException e) {
            // A missing or unreadable file becomes an unchecked exception, so callers need no
            // throws clause.
            throw new UncheckedIOException("No configuration of listener " + id, e);
        }
    }

    public static void writeListenerConfigurations(String id, Path dir, A37Config config) throws IOException {
        Files.createDirectories(dir);
        ObjectMapperWrapper.getWriter().writeValue(dir.resolve(id + ".json").toFile(), config);
    }
}

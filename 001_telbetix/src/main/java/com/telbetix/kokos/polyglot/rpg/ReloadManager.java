/*
 * Gathers the database connections of the files that RPG programs open, reading one properties
 * file per connection from a reload-tables folder under each configuration folder. The result is a
 * single flat list: connections follow the order of the configurations, and within one folder the
 * sorted order of the file paths. A read failure stops the whole load.
 */
package com.telbetix.kokos.polyglot.rpg;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.kokos.model.Config;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Reads the connections of the files that RPG programs open: one reload-tables/*.properties per connection in
 * each configuration folder, with the keys fileName ("*", the default, for any file), url, user, password and
 * driver.
 */
public class ReloadManager {

    /**
     * An empty list of configurations, or one where no folder has the subfolder, gives an empty
     * list.
     */
    public static List<ConnectionConfig> loadReloadConnectionConfig(List<Config> configs) {
        List<ConnectionConfig> connections = new ArrayList<>();
        for (Config config : configs) {
            Path dir = config.getPath().resolve(KokosPolyglotConfiguration.RELOAD_TABLES_CONFIG_PATH);
            // A configuration without the folder adds no connection instead of failing.
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                // The stream is collected before the loop, so each file is read after the listing
                // is complete. Files with other endings are skipped.
                for (Path file : files.filter(f -> f.toString().endsWith(".properties")).sorted().toList()) {
                    Properties p = new Properties();
                    try (InputStream in = Files.newInputStream(file)) {
                        p.load(in);
                    }
                    // Keys that are absent stay null, except fileName, which becomes "*".
                    connections.add(new ConnectionConfig(p.getProperty("fileName", "*"), p.getProperty("url"), p.getProperty("user"),
                            p.getProperty("password"), p.getProperty("driver"), null, new HashMap<>()));
                }
            } catch (IOException e) {
                // Connections already read are dropped with the exception.
                throw new UncheckedIOException(e);
            }
        }
        return connections;
    }
}

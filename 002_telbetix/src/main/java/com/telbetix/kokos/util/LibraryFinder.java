/*
 * Finds which source library holds a file by walking each library's contents for a directory named
 * like the file's parent that directly contains a file of the same name. searchLibrary tries
 * libraries in map order and returns the first matching key. searchInLibrary wraps one entry in a
 * map to reuse that search. Each check overwrites the three flags, so after a search they describe
 * the last library tried.
 */
package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class LibraryFinder {

    /**
     * These flags persist on the instance between calls, so read them right after the search they
     * belong to.
     */
    private boolean existLibrary;
    private boolean existDirectory;
    private boolean existFile;

    public boolean existLibrary() {
        return existLibrary;
    }

    public boolean existDirectory() {
        return existDirectory;
    }

    public boolean existFile() {
        return existFile;
    }

    public boolean searchInLibrary(Map.Entry<String, SourceLibrary> library, Path directoryFile) throws IOException {
        LinkedHashMap<String, SourceLibrary> libraries = new LinkedHashMap<>();
        libraries.put(library.getKey(), library.getValue());
        return searchLibrary(libraries, directoryFile) != null;
    }

    public String searchLibrary(LinkedHashMap<String, SourceLibrary> libraries, Path directoryFile) throws IOException {

        Iterator<Map.Entry<String, SourceLibrary>> librariesIterator = libraries.entrySet().iterator();
        // LinkedHashMap keeps insertion order, so the earliest library added wins when several
        // hold the file.
        while (librariesIterator.hasNext()) {
            Map.Entry<String, SourceLibrary> item = librariesIterator.next();
            boolean pathFound = check(item.getValue(), directoryFile);
            if (pathFound) {
                return item.getKey();
            }
        }
        return null;
    }

    private boolean check(SourceLibrary library, Path directoryFile) throws IOException {

        if (library == null) {
            // A null library clears only this flag; existDirectory and existFile keep their values
            // from an earlier check.
            existLibrary = false;
            return false;
        } else {
            existLibrary = true;
            existDirectory = false;
            existFile = false;
        }
        Path[] libraryFiles = SourceManager.listFiles(library.getPath());

        if (!List.of(libraryFiles).isEmpty()) {
            Iterator<Path> fileIterator = Arrays.stream(libraryFiles).iterator();
            while (fileIterator.hasNext()) {
                // Matches a directory named like the parent of directoryFile that contains a file with its name
                Stream<Path> found = Files.find(fileIterator.next(), Integer.MAX_VALUE,
                        (p, basicFileAttributes) -> {
                            File file = p.toFile();
                            // getParent gives the whole parent path, so this matches only when
                            // directoryFile has a single folder part, as QRPGLESRC/PGM.rpgle
                            // matching a directory named QRPGLESRC.
                            if (file.isDirectory() && directoryFile.toFile().getParent().equals(file.getName())) {
                                // This stays true even if the file is absent, so existDirectory
                                // without existFile means the folder was found but the file was
                                // not.
                                existDirectory = true;
                                File[] list = file.listFiles();
                                for (File f : list) {
                                    if (!f.isDirectory() && f.getName().equals(directoryFile.toFile().getName())) {
                                        existFile = true;
                                        return true;
                                    }
                                }
                            }
                            return false;
                        });
                List<Path> pathFound;
                // Closing the stream releases the directory handles that Files.find keeps open.
                try (found) {
                    pathFound = found.toList();
                }

                if (!pathFound.isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }
}

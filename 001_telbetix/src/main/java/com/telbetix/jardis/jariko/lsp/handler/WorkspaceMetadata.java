/*
 * Persists per-document metadata as JSON files under a configured root directory, mirroring each
 * document's absolute path with the file-system root stripped and ".json" appended. Documents are
 * split into copies and programs by JarikoUtils.isCopy. Program metadata is treated as stale when
 * its file is older than the document. Copy metadata lists parent URIs, which invalidation and
 * removal walk to keep related entries consistent. One instance exists per config, and its lock
 * serializes single-document reads, writes and invalidation; the bulk scans do not take it.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.google.gson.Gson;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.jardis.jariko.lsp.model.ProgramMetadata;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMetadataConfig;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceMetadata {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceMetadata.class);

    private final WorkspaceMetadataConfig workspaceMetadataConfig;
    /**
     * Reentrant because invalidateDiagnosticParams holds it while calling getDocumentMetadata and
     * storeDocumentMetadata, which lock again on the same thread.
     */
    private final Lock metadataDocumentsLocker = new ReentrantLock();

    private WorkspaceMetadata(WorkspaceMetadataConfig workspaceMetadataConfig) {
        this.workspaceMetadataConfig = workspaceMetadataConfig;
    }

    private static final Map<WorkspaceMetadataConfig, WorkspaceMetadata> INSTANCES = new ConcurrentHashMap<>();
    public static WorkspaceMetadata getInstance(WorkspaceMetadataConfig workspaceMetadataConfig) {
        // computeIfAbsent keys on WorkspaceMetadataConfig's equals and hashCode, so equal configs
        // share one instance and therefore one lock.
        return INSTANCES.computeIfAbsent(workspaceMetadataConfig, WorkspaceMetadata::new);
    }

    public static DocumentMetadata createDocumentMetadata(URI uri) {
        if (JarikoUtils.isCopy(uri)) {
            return new CopyMetadata(uri);
        } else {
            return new ProgramMetadata(uri);
        }
    }
    public WorkspaceMetadataConfig getWorkspaceMetadataConfig() {
        return workspaceMetadataConfig;
    }

    /**
     * Get the document metadata
     * <ul>
     *     <li>if document metadata exists and, for programs, document metadata last modified is not before document return it</li>
     *     <li>if document or document metadata doesn't exist return null</li>
     *     <li>for programs, if document metadata last modified is before document return null</li>
     * </ul>
     * @param uri document uri
     * @return document metadata or null if they don't exist or if they are not valid
     */
    public DocumentMetadata getDocumentMetadata(URI uri) {
        metadataDocumentsLocker.lock();
        try {
            Path documentMetadataPath = toDocumentMetadataPath(uri);
            Path documentPath = JarikoUtils.uriToPath(uri);
            // Both the document and its metadata file must exist; a deleted document makes its
            // leftover metadata unreachable here.
            if (!Files.exists(documentPath) || !Files.exists(documentMetadataPath)) {
                return null;
            }

            // The staleness check applies only to programs; copy metadata is returned whatever its
            // timestamps are. For example, metadata written at time 5 and a document modified at
            // time 7 compare below zero, so null is returned and the caller must rebuild it.
            if (!JarikoUtils.isCopy(documentPath.toString())) {
                FileTime metadataLastModifiedTime = Files.getLastModifiedTime(documentMetadataPath);
                FileTime documentLastModifiedTime = Files.getLastModifiedTime(documentPath);
                if (metadataLastModifiedTime.compareTo(documentLastModifiedTime) < 0) {
                    return null;
                }
            }

            // Gson needs the concrete class to fill subclass fields, so the type is chosen again
            // from the document path.
            try (Reader reader = Files.newBufferedReader(documentMetadataPath, StandardCharsets.UTF_8)) {
                if (JarikoUtils.isCopy(documentPath.toString())) {
                    return new Gson().fromJson(reader, CopyMetadata.class);
                }

                return new Gson().fromJson(reader, ProgramMetadata.class);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            metadataDocumentsLocker.unlock();
        }
    }

    /**
     * Apply the program metadata consumer to all program metadata
     * @param programMetadataConsumer consumer
     */
    public void getProgramsMetadata(Consumer<ProgramMetadata> programMetadataConsumer) {
        // The path stream comes from Files.find and is closed by try-with-resources. A read
        // failure on any file is wrapped and stops the whole iteration.
        try (final Stream<Path> pathStream = getMetadataProgramsPaths()) {
            pathStream.forEach(path -> {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    programMetadataConsumer.accept(new Gson().fromJson(reader, ProgramMetadata.class));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Apply the copy metadata consumer to all copy metadata
     * @param copiesMetadataConsumer consumer
     */
    public void getCopiesMetadata(Consumer<CopyMetadata> copiesMetadataConsumer) {
        // Same flow as getProgramsMetadata but over copy metadata files.
        try (final Stream<Path> pathStream = getMetadataCopiesPaths()) {
            pathStream.forEach(path -> {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    copiesMetadataConsumer.accept(new Gson().fromJson(reader, CopyMetadata.class));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void storeDocumentMetadata(DocumentMetadata documentMetadata, Consumer<Path> didDocumentMetadataCreate) {
        metadataDocumentsLocker.lock();
        try {
            // Resolving the path also creates any missing parent directories, so the writer can
            // open the file.
            Path documentMetadataPath = toDocumentMetadataPath(documentMetadata.getURI());
            String json = new Gson().toJson(documentMetadata);
            // newBufferedWriter without options creates the file or truncates an existing one, so
            // the previous metadata is replaced entirely.
            try (Writer writer = Files.newBufferedWriter(documentMetadataPath, StandardCharsets.UTF_8)) {
                writer.write(json);
            }
            // The callback runs only after a successful write and receives the metadata file path.
            if (didDocumentMetadataCreate != null) {
                didDocumentMetadataCreate.accept(documentMetadataPath);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            metadataDocumentsLocker.unlock();
        }
    }

    public void storeDocumentMetadata(DocumentMetadata documentMetadata) {
        storeDocumentMetadata(documentMetadata, null);
    }

    public void deleteDocumentsMetadata(Consumer<File> notDeletedFile) {
        try (final Stream<Path> pathStream = Files.walk(workspaceMetadataConfig.getMetadataRootDir())) {
            // Reverse order visits children before their directories, so emptied folders can be
            // deleted too. Every path whose delete fails, such as a directory that still holds
            // files, is passed to notDeletedFile.
            pathStream.sorted(Comparator.reverseOrder())
                    .filter(filterMetadataDocumentsPaths())
                    .map(Path::toFile)
                    .forEach(file -> { if (!file.delete()) { notDeletedFile.accept(file); } });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    public void invalidateDiagnosticParams(URI uri) {
        metadataDocumentsLocker.lock();
        try {
            // Reads under the lock already held; a missing or stale entry means there is nothing
            // to invalidate.
            DocumentMetadata metadata = getDocumentMetadata(uri);
            if (metadata == null) return;
            // For a copy, the invalidation is applied to each parent URI it records rather than to
            // the copy itself.
            if (JarikoUtils.isCopy(uri)) {
                ((CopyMetadata)metadata).getParents()
                        .forEach(this::invalidateDiagnosticParams);
            } else {
                ((ProgramMetadata)metadata).setSourceIdToPublishDiagnosticsParams(null);
                // For a program, the cleared diagnostics are written back so later reads see them
                // gone.
                storeDocumentMetadata(metadata);
            }
        } finally {
            metadataDocumentsLocker.unlock();
        }
    }

    public void removeMetadata(final URI uri) {
        // Runs first because it needs the metadata file that is deleted at the end of this method.
        invalidateDiagnosticParams(uri);
        if (!JarikoUtils.isCopy(uri)) {
            // Program removal scans every copy metadata file and detaches this URI from each copy
            // that lists it as a parent, rewriting that copy's file. Unreadable files are logged
            // and skipped.
            try (final Stream<Path> pathStream = getMetadataCopiesPaths()) {
                pathStream
                        .filter(Files::exists)
                        .map(path -> {
                            try {
                                return new Gson().fromJson(new String(Files.readAllBytes(path), StandardCharsets.UTF_8), CopyMetadata.class);
                            } catch (IOException e) {
                                LOGGER.error("Cannot read: " + uri, e);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .filter(copyMetadata -> copyMetadata.isChildOf(uri))
                        .forEach(copyMetadata -> {
                            copyMetadata.removeParent(uri);
                            storeDocumentMetadata(copyMetadata);
                        });
            } catch (IOException e) {
                LOGGER.error("Cannot remove parent uri: " + uri, e);
            }
        }
        try {
            // Failures here and in the scan above are logged rather than thrown, so removal
            // proceeds as far as it can.
            Files.deleteIfExists(toDocumentMetadataPath(uri));
        } catch (IOException e) {
            LOGGER.error("Cannot delete metadata for: " + uri, e);
        }
    }

    private Stream<Path> getMetadataProgramsPaths() throws IOException {
        // The root is created if missing because Files.find fails on a nonexistent start
        // directory.
        if (!Files.exists(workspaceMetadataConfig.getMetadataRootDir())) {
            Files.createDirectories(workspaceMetadataConfig.getMetadataRootDir());
        }
        // Classification strips the trailing ".json" and asks isCopy about the remaining document
        // path; for example "dir/name.ext.json" is judged as "dir/name.ext".
        return Files.find(workspaceMetadataConfig.getMetadataRootDir(), Integer.MAX_VALUE,
                        (p, bfa) -> p.toString().endsWith(".json") && !JarikoUtils.isCopy(p.toString().replaceFirst("\\.json$", "")))
                .filter(filterMetadataDocumentsPaths());
    }

    private Stream<Path> getMetadataCopiesPaths() throws IOException {
        if (!Files.exists(workspaceMetadataConfig.getMetadataRootDir())) {
            Files.createDirectories(workspaceMetadataConfig.getMetadataRootDir());
        }
        return Files.find(workspaceMetadataConfig.getMetadataRootDir(), Integer.MAX_VALUE,
                        (p, bfa) -> p.toString().endsWith(".json") && JarikoUtils.isCopy(p.toString().replaceFirst("\\.json$", "")))
                .filter(filterMetadataDocumentsPaths());
    }


    private Predicate<Path> filterMetadataDocumentsPaths() {
        // A null folder list means no restriction. Otherwise a path is kept only if it starts with
        // one of the listed paths, compared by whole name elements through Path.startsWith.
        return path -> workspaceMetadataConfig.getMetadataFoldersPaths() == null
                || workspaceMetadataConfig.getMetadataFoldersPaths().stream().anyMatch(path::startsWith);
    }

    private Path toDocumentMetadataPath(URI uri) {
        try {
            // If the metadata root directory doesn't exist create it
            if (Files.notExists(workspaceMetadataConfig.getMetadataRootDir())) {
                Files.createDirectories(workspaceMetadataConfig.getMetadataRootDir());
            }
            Path uriPath = JarikoUtils.uriToPath(uri);
            // Remove file system root from document uri and prepend the metadata root directory
            Path relativeUriPath = uriPath.getRoot().relativize(uriPath);

            Path documentMetadataPath = workspaceMetadataConfig.getMetadataRootDir().resolve(Paths.get(relativeUriPath + ".json"));

            // If the document metadata directory doesn't exist create it
            if (!Files.exists(documentMetadataPath.getParent())) {
                // Directories are created even on lookups that end up returning null, so reads can
                // leave empty folders behind.
                Files.createDirectories(documentMetadataPath.getParent());
            }
            return documentMetadataPath;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


}

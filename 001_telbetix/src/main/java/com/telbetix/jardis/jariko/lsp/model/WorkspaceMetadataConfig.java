/*
 * Works out where a workspace's metadata lives on disk. Given a base directory and the workspace
 * folders, the constructor hashes the folder list into a single subdirectory and mirrors each
 * folder's path beneath it. Without folders, the base directory itself is the root. Only the base
 * directory and the folder list define equality, since everything else is computed from them.
 */
package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Configuration of metadata folders for workspace
 *
 */
public class WorkspaceMetadataConfig {

    private final Path metadataDir;
    private final List<Path> workspaceFoldersPaths;
    /**
     * Both derived fields are transient, so serializers that honour the modifier skip them, and
     * they are also left out of equals and hashCode.
     */
    private final transient Path metadataRootDir;
    private final transient List<Path> metadataFoldersPaths;

    /**
     * @param workspaceFoldersPaths Workspace folders
     * @param metadataDir           Directory containing metadata
     */
    public WorkspaceMetadataConfig(Path metadataDir, List<Path> workspaceFoldersPaths) {
        this.metadataDir = metadataDir;
        this.workspaceFoldersPaths = workspaceFoldersPaths;
        if (workspaceFoldersPaths != null) {
            try {
                // The hash covers the folders joined with commas in list order, so the same
                // folders in a different order give a different root directory.
                String foldersHash = JarikoUtils
                        .createMD5Hash(workspaceFoldersPaths.stream().map(Path::toString).collect(Collectors.joining(",")));
                this.metadataRootDir = metadataDir.resolve(foldersHash);
                this.metadataFoldersPaths = workspaceFoldersPaths.stream()
                        .map(path -> metadataRootDir.resolve(path.getRoot().relativize(path))).collect(Collectors.toList());
            } catch (NoSuchAlgorithmException e) {
                // The checked exception from the hash helper is rethrown unchecked, so the
                // constructor needs no throws clause.
                throw new RuntimeException(e);
            }
        } else {
            this.metadataRootDir = metadataDir;
            // With no folders the per-folder list stays null, so callers of
            // getMetadataFoldersPaths must handle null.
            this.metadataFoldersPaths = null;
        }
    }

    public WorkspaceMetadataConfig(List<Path> workspaceFoldersPaths) {
        // Defaults the base directory to .jardis/workspace/metadata under the user's home
        // directory.
        this(Paths.get(System.getProperty("user.home"), ".jardis", "workspace", "metadata"), workspaceFoldersPaths);
    }

    public WorkspaceMetadataConfig(Path metadataDir) {
        this(metadataDir, null);
    }

    /**
     * Root directory containing workspace metadata
     *
     * @return Root directory containing workspace metadata
     */
    public Path getMetadataRootDir() {
        return metadataRootDir;
    }

    /**
     * Workspace folders
     *
     * @return Workspace folders
     */
    public List<Path> getWorkspaceFoldersPaths() {
        return workspaceFoldersPaths;
    }

    /**
     * Metadata folders
     *
     * @return Metadata folders
     */
    public List<Path> getMetadataFoldersPaths() {
        return metadataFoldersPaths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WorkspaceMetadataConfig that = (WorkspaceMetadataConfig) o;
        return metadataDir.equals(that.metadataDir)
                && Objects.equals(workspaceFoldersPaths, that.workspaceFoldersPaths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metadataDir, workspaceFoldersPaths);
    }

    @Override
    public String toString() {
        return "WorkspaceMetadataConfig{" +
                "metadataDir=" + metadataDir +
                ", workspaceFoldersPaths=" + workspaceFoldersPaths +
                ", metadataFoldersPaths=" + metadataFoldersPaths +
                '}';
    }
}

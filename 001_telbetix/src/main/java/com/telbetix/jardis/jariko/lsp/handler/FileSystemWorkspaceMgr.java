/*
 * Lists the program names of a local workspace by scanning the RPG source folders that JarikoUtils
 * resolves for the session. The names are derived from the file names.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The workspace manager of a local workspace folder.
 */
public class FileSystemWorkspaceMgr implements WorkspaceMgr {

	private final Path localWorkspace;
	private final JardisSession jardisSession;

	public FileSystemWorkspaceMgr(Path localWorkspace, JardisSession jardisSession) {
		this.localWorkspace = localWorkspace;
		this.jardisSession = jardisSession;
	}

	/**
	 * The programs of the source folders of the local workspace, sorted.
	 */
	@Override
	public List<String> getProgramNames() {
		// Each regular file directly inside each folder gives one name, since Files.list does not
		// descend. The names are sorted and then deduplicated, so a program found in two folders
		// appears once.
		return JarikoUtils.getRpgPaths(localWorkspace, jardisSession).stream().flatMap(rpgPath -> {
			// The names are collected inside try-with-resources, so the directory stream is closed
			// before flatMap goes on. An I/O error aborts the whole listing as an
			// UncheckedIOException.
			try (Stream<Path> paths = Files.list(rpgPath)) {
				return paths.filter(Files::isRegularFile).map(path -> JarikoUtils.extractProgramName(path.toString())).collect(Collectors.toList()).stream();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).sorted().distinct().collect(Collectors.toList());
	}
}

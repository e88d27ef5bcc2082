/*
 * Handles the workspace notifications of one session by invalidating or removing entries of the
 * current WorkspaceMetadata, and runs the remote commands. When the folders change, it asks
 * JarikoLspHandler to rebuild the interpreter context. It reaches the session's state only through
 * the handler's fields, so it must be built after startJardisSession has set them. Syntax checks
 * and indexing run as asynchronous jobs submitted through JarikoLinter. Only compile loads a
 * program synchronously, through JarikoCompiler.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.handler.WorkspaceHandler;
import com.telbetix.jardis.core.lsp.model.DeleteFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWorkspaceFoldersParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandParams;
import com.telbetix.jardis.core.lsp.model.RenameFilesParams;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;
import com.telbetix.jardis.jariko.commons.JarikoLanguageConfig;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.RemoteCommand;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * The files and folders of the workspace of a session, as the client reports their changes, and
 * the remote commands.
 */
class JarikoWorkspaceHandler implements WorkspaceHandler {

	/**
	 * The LSP FileChangeType value for a deleted file.
	 */
	private static final int FILE_DELETED = 3;
	/**
	 * The LSP error code RequestFailed, used for I/O failures and for programs that have errors.
	 */
	private static final int REQUEST_FAILED = -32803;

	/**
	 * Writes the AST; the link of a field back to its data structure is left out, the structure
	 * holds the field.
	 */
	private static final Gson AST_WRITER = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes field) {
			// The match is on the field name in every class, so any field named container is left
			// out, whatever class declares it.
			return field.getName().equals("container");
		}

		@Override
		public boolean shouldSkipClass(Class<?> type) {
			return false;
		}
	}).create();

	private final JarikoLspHandler handler;

	JarikoWorkspaceHandler(JarikoLspHandler handler) {
		this.handler = handler;
	}

	/**
	 * The metadata is read anew on each call, so after a folder change the work goes to the
	 * replacement metadata.
	 */
	private WorkspaceMetadata metadata() {
		return handler.workspaceMetadata.get();
	}

	/**
	 * While the files still exist, the programs that include them are told to be checked again.
	 */
	@Override
	public Object onWillDeleteFiles(DeleteFilesParams params) {
		params.getFiles().forEach(file -> metadata().invalidateDiagnosticParams(URI.create(file.getUri())));
		return null;
	}

	@Override
	public Object onWillRenameFiles(RenameFilesParams params) {
		// Only the old URI is invalidated, because that is where the file still is before the
		// rename.
		params.getFiles().forEach(file -> metadata().invalidateDiagnosticParams(URI.create(file.getOldUri())));
		return null;
	}

	@Override
	public void onDidDeleteFiles(DeleteFilesParams params) {
		params.getFiles().forEach(file -> metadata().removeMetadata(URI.create(file.getUri())));
	}

	@Override
	public void onDidRenameFiles(RenameFilesParams params) {
		// Only the old URI's metadata is dropped; nothing is recorded here for the new URI.
		params.getFiles().forEach(file -> metadata().removeMetadata(URI.create(file.getOldUri())));
	}

	/**
	 * A file changed outside the editor is to be checked again; a deleted one leaves the metadata.
	 */
	@Override
	public void onDidChangeWatchedFiles(DidChangeWatchedFilesParams params) {
		params.getChanges().forEach(change -> {
			URI uri = URI.create(change.getUri());
			if (change.getType() == FILE_DELETED) {
				metadata().removeMetadata(uri);
			} else {
				metadata().invalidateDiagnosticParams(uri);
			}
		});
	}

	@Override
	public void onDidChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) {
		// The session's folder list is changed in place, so getUserWorkspaceFolders must return a
		// modifiable list. Removals come before additions, so a folder that is both removed and
		// added in one event stays.
		List<WorkspaceFolder> folders = handler.jardisSession.getUserWorkspaceFolders();
		Set<String> removed = params.getEvent().getRemoved().stream().map(WorkspaceFolder::getUri).collect(Collectors.toSet());
		folders.removeIf(folder -> removed.contains(folder.getUri()));
		folders.addAll(params.getEvent().getAdded());
		// Rebuilds the interpreter context and the metadata from the updated list.
		handler.useWorkspaceFolders();
	}

	/**
	 * The first argument of a command, when it has one, is the URI of a document.
	 */
	@Override
	public Object onExecuteCommand(ExecuteCommandParams params) throws HandlingRequestError {
		RemoteCommand command;
		try {
			// valueOf needs the exact constant name, case included. An unknown name gives -32601,
			// the JSON-RPC MethodNotFound code.
			command = RemoteCommand.valueOf(params.getCommand());
		} catch (IllegalArgumentException e) {
			throw new HandlingRequestError(-32601, "Command " + params.getCommand() + " not found");
		}
		Object[] arguments = params.getArguments();
		// String.valueOf also accepts an argument that is not a string, using its toString. With
		// no arguments, uri stays null.
		URI uri = arguments != null && arguments.length > 0 ? URI.create(String.valueOf(arguments[0])) : null;
		try {
			switch (command) {
			case format: {
				EditingDocument document = JarikoLspHandler.getOpenedDocuments(handler.context).getOrRead(uri);
				document.formatLines(handler.context, 0, document.getSource().toString().split("\n", -1).length - 1);
				return null;
			}
			case checkIncludingPrograms: {
				metadata().invalidateDiagnosticParams(uri);
				// The check is only submitted here, and the metadata is read right after, so the
				// parents returned are those already known, not those the job may find.
				JarikoLinter.submitAsyncSyntaxCheckingJob(handler.jardisSession, uri, () -> handler.linter.checkDocumentSyntax(uri, ""));
				CopyMetadata copyMetadata = (CopyMetadata) metadata().getDocumentMetadata(uri);
				// A document without metadata gives an empty list.
				return copyMetadata == null ? Collections.emptyList() : copyMetadata.getParents();
			}
			case getSessionInfo: {
				// LinkedHashMap keeps the keys in the order they are put.
				Map<String, Object> info = new LinkedHashMap<>();
				info.put("user", handler.jardisSession.getUser());
				info.put("env", handler.jardisSession.getEnv());
				info.put("osUser", handler.jardisSession.getOsUser());
				info.put("workspaceFolders", handler.jardisSession.getUserWorkspaceFolders());
				info.put("backgroundIndexing", handler.linter.isBackgroundIndexing());
				info.put("data", handler.sessionData);
				return info;
			}
			case getJardisInfo: {
				JarikoLanguageConfig config = JarikoUtils.getJarikoLanguageConfig(handler.context);
				Map<String, Object> info = new LinkedHashMap<>();
				info.put("name", handler.context.getJardisConfiguration().getName());
				info.put("localWorkspace", config.getLocalWorkspace());
				info.put("programFinders", JarikoLspHandler.getJarikoDebugeeContext(handler.context).getProgramFinders().stream().map(Object::toString).collect(Collectors.toList()));
				return info;
			}
			case getSource:
				return compile(uri).getSource();
			case getAst:
				return AST_WRITER.toJsonTree(compile(uri));
			case getMetadata:
				return metadata().getDocumentMetadata(uri);
			case deleteCache: {
				List<String> notDeleted = new ArrayList<>();
				// The path of each file whose metadata was not deleted is returned to the client.
				metadata().deleteDocumentsMetadata(file -> notDeleted.add(file.getPath()));
				return notDeleted;
			}
			case startBackgroundIndexing:
				// The flag is set before the job is submitted, so getSessionInfo reports it at
				// once.
				handler.linter.setBackgroundIndexing(true);
				JarikoLinter.submitAsyncRefreshDiagnosticParamsJob(handler.jardisSession, () -> {
					// handled collects the URIs refreshed by the first pass and is then handed to
					// the whole-workspace pass.
					Set<URI> handled = new HashSet<>();
					handler.linter.refreshDiagnosticParams(handled::add);
					handler.linter.refreshDiagnosticParamsOfWholeWorkspaces(handled);
				});
				return null;
			case stopBackgroundIndexing:
				// Only the flag is cleared; a job already submitted is not stopped here.
				handler.linter.setBackgroundIndexing(false);
				return null;
			default:
				// Reached for a RemoteCommand constant that has no case in this switch.
				throw new HandlingRequestError(-32601, "Command " + command + " not supported");
			}
		} catch (IOException e) {
			// An I/O failure in any command is reported as RequestFailed.
			throw new HandlingRequestError(REQUEST_FAILED, e);
		}
	}

	/**
	 * The program with its copies, as the interpreter loads it (the source with the copies in
	 * place is getSource()).
	 */
	private CompilationUnit compile(URI uri) throws IOException, HandlingRequestError {
		AtomicReference<CompilationUnit> compilationUnit = new AtomicReference<>();
		List<String> errors = new ArrayList<>();
		// The copy blocks are ignored; the error messages are gathered for the failure text.
		new JarikoCompiler(handler.context).checkSyntax(JarikoLspHandler.getOpenedDocuments(handler.context).getOrRead(uri).getSource().toString(),
				copyBlocks -> {
				}, errorEvent -> errors.add(errorEvent.getError().getMessage()), compilationUnit::set);
		// The unit is null whenever the load reported errors or threw. In the second case the
		// errors list can be empty, which gives a message such as "PGM has errors: ".
		if (compilationUnit.get() == null) {
			throw new HandlingRequestError(REQUEST_FAILED, JarikoUtils.extractProgramName(uri) + " has errors: " + String.join("; ", errors));
		}
		return compilationUnit.get();
	}
}

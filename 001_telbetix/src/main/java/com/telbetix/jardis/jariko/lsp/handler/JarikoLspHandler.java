/*
 * Serves the RPG language for one LSP connection. onInitialize declares the capabilities.
 * startJardisSession then builds the interpreter context, the opened documents, the workspace
 * manager, the link provider, the linter and the text and workspace handlers, and those handlers
 * read this object's package-private fields. The calls must come in order: init, then
 * onInitialize, then startJardisSession. Until the session starts, both document handlers are
 * null. useWorkspaceFolders can run again later to rebuild the interpreter context and the
 * metadata after the folders change.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.LspHandler;
import com.telbetix.jardis.core.lsp.handler.LspHandlersUtils;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;
import com.telbetix.jardis.core.lsp.handler.TextDocumentHandler;
import com.telbetix.jardis.core.lsp.handler.WindowHandler;
import com.telbetix.jardis.core.lsp.handler.WorkDoneProgressFactory;
import com.telbetix.jardis.core.lsp.handler.WorkspaceHandler;
import com.telbetix.jardis.core.lsp.model.CodeActionOptions;
import com.telbetix.jardis.core.lsp.model.DocumentLinkOptions;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandOptions;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;
import com.telbetix.jardis.core.lsp.model.ServerCapabilities;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressCancelParams;
import com.telbetix.jardis.jariko.commons.JarikoLanguageConfig;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.commons.OnStartLspSessionResult;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.model.RemoteCommand;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMetadataConfig;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RPG language service of one LSP connection. What the session needs later is kept in the
 * attributes of the channel context.
 */
public class JarikoLspHandler implements LspHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(JarikoLspHandler.class);
	/**
	 * The attribute keys carry the class name as a prefix, which keeps them apart from other
	 * attributes in the shared channel context.
	 */
	private static final String JARIKO_DEBUGEE_CONTEXT = JarikoLspHandler.class.getName() + ".jarikoDebugeeContext";
	private static final String OPENED_DOCUMENTS = JarikoLspHandler.class.getName() + ".openedDocuments";

	/**
	 * These fields are package-private because JarikoTextDocumentHandler and
	 * JarikoWorkspaceHandler read them directly.
	 */
	Context context;
	private InitializeResult initializeResult;
	JardisSession jardisSession;
	Map<String, Object> sessionData;
	/**
	 * The metadata of the workspace folders of the session, replaced when they change.
	 */
	final AtomicReference<WorkspaceMetadata> workspaceMetadata = new AtomicReference<>();
	WorkspaceMgr workspaceMgr;
	DocumentLinkProvider documentLinkProvider;
	JarikoLinter linter;
	private TextDocumentHandler textDocumentHandler;
	private WorkspaceHandler workspaceHandler;

	public static JarikoDebugeeContext getJarikoDebugeeContext(Context context) {
		// Returns null before startJardisSession stores the context; each useWorkspaceFolders call
		// replaces it.
		return (JarikoDebugeeContext) context.getAttribute(JARIKO_DEBUGEE_CONTEXT);
	}

	static OpenedDocuments getOpenedDocuments(Context context) {
		// Returns null until startJardisSession stores the opened documents.
		return (OpenedDocuments) context.getAttribute(OPENED_DOCUMENTS);
	}

	@Override
	public void init(Context context) {
		this.context = context;
	}

	/**
	 * Besides the common capabilities, the remote commands as commands and code actions, and
	 * resolvable document links.
	 */
	@Override
	public InitializeResult onInitialize(InitializeParams params) {
		LOGGER.info("onInitialize - workspaceFolders: {}", params.getWorkspaceFolders());
		ServerCapabilities capabilities = LspHandlersUtils.createServerCapabilities(params);
		ExecuteCommandOptions executeCommandOptions = new ExecuteCommandOptions();
		executeCommandOptions.setCommands(RemoteCommand.getCommands());
		capabilities.setExecuteCommandProvider(executeCommandOptions);
		CodeActionOptions codeActionOptions = new CodeActionOptions();
		codeActionOptions.setCodeActionKinds(RemoteCommand.getCodeActionKinds());
		capabilities.setCodeActionProvider(codeActionOptions);
		DocumentLinkOptions documentLinkOptions = new DocumentLinkOptions();
		documentLinkOptions.setResolveProvider(true);
		capabilities.setDocumentLinkProvider(documentLinkOptions);
		// The result is kept so that startJardisSession can attach the session data to this same
		// object.
		initializeResult = new InitializeResult();
		initializeResult.setCapabilities(capabilities);
		return initializeResult;
	}

	/**
	 * Runs the start callback, checks the session against the configuration and builds what the
	 * session's language service works on.
	 */
	@Override
	public void startJardisSession(JardisSession jardisSession) {
		LOGGER.info("startJardisSession - jardisSession: {}", jardisSession);
		JarikoLanguageConfig config = JarikoUtils.getJarikoLanguageConfig(context);
		// The start callback runs before the session is validated.
		OnStartLspSessionResult result = config.getJarikoHandlerCallbacks().getOnStartLspSession().apply(jardisSession);
		JarikoUtils.validateJardisSession(context, jardisSession);
		// The session field must be set before useWorkspaceFolders runs, because that method reads
		// it.
		this.jardisSession = jardisSession;
		useWorkspaceFolders();
		sessionData = result.getData();
		// Needs onInitialize to have run first, because that is where initializeResult is created.
		initializeResult.setData(sessionData);
		context.putAttribute(OPENED_DOCUMENTS, new OpenedDocuments());
		workspaceMgr = JarikoUtils.createWorkspaceMgr(context, jardisSession);
		// The provider and linter get suppliers over workspaceMetadata, so they see the
		// replacement metadata after a folder change.
		documentLinkProvider = new DocumentLinkProvider(context, jardisSession, workspaceMetadata::get);
		linter = new JarikoLinter(context, jardisSession, workspaceMetadata::get, () -> documentLinkProvider);
		textDocumentHandler = new JarikoTextDocumentHandler(this);
		workspaceHandler = new JarikoWorkspaceHandler(this);
	}

	/**
	 * Builds the interpreter context of the session, whose program finders search the user folders
	 * first, and takes the metadata of the session's workspace folders.
	 */
	void useWorkspaceFolders() {
		JarikoLanguageConfig config = JarikoUtils.getJarikoLanguageConfig(context);
		JarikoDebugeeContext jarikoDebugeeContext = config.createLaunchedProgramContext(jardisSession);
		// The user's paths go in front of the configured program finders, so a program is looked
		// up there first.
		JarikoUtils.addUserPathsOnTheTopOfProgramFinders(jarikoDebugeeContext.getProgramFinders(), config.getLocalWorkspace(), jardisSession);
		context.putAttribute(JARIKO_DEBUGEE_CONTEXT, jarikoDebugeeContext);
		// The metadata is swapped atomically, so a reader sees either the old instance or the new
		// one.
		workspaceMetadata.set(WorkspaceMetadata.getInstance(new WorkspaceMetadataConfig(jardisSession.getUserWorkspaceFoldersPaths())));
	}

	/**
	 * Asks the client to report the changes of the RPG sources.
	 */
	@Override
	public void onInitialized(InitializedParams params) {
		try {
			context.sendRequestMessage("client/registerCapability",
					LspHandlersUtils.createRegistrationParams(context::nextId, Collections.singletonList("rpgle")),
					response -> {
						// A refusal from the client is only logged; the handler carries on without
						// change notices for watched files.
						if (response.getError() != null) {
							LOGGER.warn("Watched files not registered: {}", response.getError());
						}
					});
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public TextDocumentHandler getTextDocumentHandler() {
		return textDocumentHandler;
	}

	@Override
	public WorkspaceHandler getWorkspaceHandler() {
		return workspaceHandler;
	}

	/**
	 * A cancelled progress stops the job that reports it.
	 */
	@Override
	public WindowHandler getWindowHandler() {
		// Each call builds a new handler object, which holds no state.
		return new WindowHandler() {
			@Override
			public void onWorkDoneProgressCancel(WorkDoneProgressCancelParams params) {
				LspServiceWorkers.Completable completable = WorkDoneProgressFactory.getCompletableByWorkDoneToken(params.getToken());
				// Null when the token matches no job; nothing is stopped then.
				if (completable != null) {
					completable.stop();
				}
			}
		};
	}

	@Override
	public void cleanup() {
		// Null when the connection ends before startJardisSession; with no session, there are no
		// session jobs to stop.
		if (jardisSession != null) {
			LspServiceWorkers.stopAllCompletables(jardisSession);
		}
	}
}

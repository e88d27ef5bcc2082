package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.LspHandler;
import com.telbetix.jardis.core.lsp.handler.LspHandlersUtils;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;
import com.telbetix.jardis.core.lsp.model.CodeActionOptions;
import com.telbetix.jardis.core.lsp.model.DocumentLinkOptions;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandOptions;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;
import com.telbetix.jardis.core.lsp.model.ServerCapabilities;
import com.telbetix.jardis.jariko.commons.JarikoLanguageConfig;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.commons.OnStartLspSessionResult;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.model.RemoteCommand;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RPG language service of one LSP connection. What the session needs later is kept in the
 * attributes of the channel context.
 */
public class JarikoLspHandler implements LspHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(JarikoLspHandler.class);
	private static final String JARIKO_DEBUGEE_CONTEXT = JarikoLspHandler.class.getName() + ".jarikoDebugeeContext";

	private Context context;
	private InitializeResult initializeResult;
	private JardisSession jardisSession;

	public static JarikoDebugeeContext getJarikoDebugeeContext(Context context) {
		return (JarikoDebugeeContext) context.getAttribute(JARIKO_DEBUGEE_CONTEXT);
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
		initializeResult = new InitializeResult();
		initializeResult.setCapabilities(capabilities);
		return initializeResult;
	}

	/**
	 * Runs the start callback, checks the session against the configuration and builds the
	 * interpreter context of the session, whose program finders search the user folders first.
	 */
	@Override
	public void startJardisSession(JardisSession jardisSession) {
		LOGGER.info("startJardisSession - jardisSession: {}", jardisSession);
		JarikoLanguageConfig config = JarikoUtils.getJarikoLanguageConfig(context);
		OnStartLspSessionResult result = config.getJarikoHandlerCallbacks().getOnStartLspSession().apply(jardisSession);
		JarikoUtils.validateJardisSession(context, jardisSession);
		JarikoDebugeeContext jarikoDebugeeContext = config.createLaunchedProgramContext(jardisSession);
		JarikoUtils.addUserPathsOnTheTopOfProgramFinders(jarikoDebugeeContext.getProgramFinders(), config.getLocalWorkspace(), jardisSession);
		context.putAttribute(JARIKO_DEBUGEE_CONTEXT, jarikoDebugeeContext);
		initializeResult.setData(result.getData());
		this.jardisSession = jardisSession;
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
						if (response.getError() != null) {
							LOGGER.warn("Watched files not registered: {}", response.getError());
						}
					});
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void cleanup() {
		if (jardisSession != null) {
			LspServiceWorkers.stopAllCompletables(jardisSession);
		}
	}
}

package com.telbetix.jardis.jariko.endpoint;

import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisSetup;
import com.telbetix.jardis.endpoint.JardisEndPoint;
import com.telbetix.jardis.endpoint.JardisServer;
import com.telbetix.jardis.endpoint.JardisServerConfiguration;
import com.telbetix.jardis.jariko.commons.JarikoConsts;
import com.telbetix.jardis.jariko.commons.JarikoLanguageConfig;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.handler.JarikoDapHandler;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.dap.model.AttachableProgram;
import com.telbetix.jardis.jariko.lsp.handler.JarikoLspHandler;
import com.telbetix.rpgparser.execution.CommandLineProgram;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With this class you can activate a Tcp JardisServer endpoint that serves both
 * lsp and dap protocols.
 * 
 */
public class Jardis {

	static {
		// Runs once when the class is initialized, so the setup is done before any constructor or
		// main body executes.
		new JardisSetup();
	}

	/**
	 * System property used for indicating the local workspace. The local workspace
	 * is the folder where this server can access to program sources either for
	 * Completion , or Debugging requests. The values accepted are:
	 * <ul>
	 * <li>"user" - The local workspace is the same as
	 * {@link Jardis#LOCAL_WORKSPACE_PROPERTY_AS_USER}. It's the default value</li>
	 * <li>File path value - A folder path used as local workspace. This path can be
	 * eventually overridden by lsp client on lsp protocol initialize message. Note
	 * that each lsp client can override this value in the different phases of the
	 * lsp communication, but the first override is applied only once. So if two
	 * lsp clients try to set this value during the initialize phase only one of
	 * them is correctly set up and both have the same local workspace.</li>
	 * </ul>
	 */
	public static final String LOCAL_WORKSPACE_PROPERTY_NAME = "jardis.localWorkspace";

	/**
	 * The value of {@link Jardis#LOCAL_WORKSPACE_PROPERTY_NAME} that selects the
	 * default local workspace.
	 */
	public static final String LOCAL_WORKSPACE_PROPERTY_DEFAULT = "";

	/**
	 * Use {@link Jardis#LOCAL_WORKSPACE_PROPERTY_AS_USER} for
	 * {@link Jardis#LOCAL_WORKSPACE_PROPERTY_NAME} if you don't have trivial
	 * requirements and you prefer to keep a single folder that acts as a local
	 * workspace and also as a user workspace. Sources will be searched directly in
	 * the folder specified for user workspace.
	 */
	public static final String LOCAL_WORKSPACE_PROPERTY_AS_USER = "user";

	private static final Logger LOGGER = LoggerFactory.getLogger(Jardis.class);

	private final JardisEndPoint jardisEndPoint;

	/**
	 * @param jardisEndPoint will be used to provide JardisServer service. Normally
	 *                       you will use:
	 * 
	 *                       <pre>
	 * new JardisServer(new JardisServerConfiguration())
	 * </pre>
	 *
	 *                       , but the server can change according to the use case.
	 * @param jarikoDebuggeeContextSupplier a function that provides a
	 *                                      JarikoDebugeeContext. Notice that for
	 *                                      each debugging session a separate
	 *                                      context is created
	 * @param localWorkspace                the folder where this server can access
	 *                                      to program sources either for
	 *                                      Completion , or Debugging requests. A
	 *                                      folder path used as local workspace. This
	 *                                      path can be eventually overridden by lsp
	 *                                      client on lsp protocol initialize
	 *                                      message. Note that each lsp client can
	 *                                      override this value in the different
	 *                                      phases of the lsp communication, but he
	 *                                      first override is applied only once. So
	 *                                      if two lsp clients try to set this value
	 *                                      during the initialize phase only one of
	 *                                      them is correctly set up and both have
	 *                                      the same local workspace.
	 * @param languageConfigConsumer        an optionally supplied consumer that can
	 *                                      be used to arrange the JarikoLanguage
	 *                                      configuration (See
	 *                                      JarikoLanguageConfig.java)
	 */
	public Jardis(JardisEndPoint jardisEndPoint,
			Function<JardisSession, JarikoDebugeeContext> jarikoDebuggeeContextSupplier, Path localWorkspace,
			Consumer<JarikoLanguageConfig> languageConfigConsumer) {
		// A null endpoint fails on the next line with a NullPointerException, before any field or
		// configuration is set.
		LOGGER.info("Initializing jardis...");
		LOGGER.info("jardisEndPoint: {}", jardisEndPoint.getClass());
		LOGGER.info("jarikoDebuggeeContextSupplier: {}", jarikoDebuggeeContextSupplier);
		// A null workspace is legal; it means sources are looked up in the user workspace itself.
		LOGGER.info("localWorkspace: {}",
				localWorkspace == null ? "the same of the user" : String.valueOf(localWorkspace));
		LOGGER.info("languageConfigConsumer: {}", languageConfigConsumer);
		LOGGER.info("Jardis initialization done");
		this.jardisEndPoint = jardisEndPoint;
		// Anything reading the language config back must use the exact key string stored below.
		Map<String, Object> settings = new HashMap<>();
		// JarikoDebugeeContextSupplier is supplied by user at creation time, so we
		// create a JarikoLanguageConfig here
		JarikoLanguageConfig jarikoLanguageConfig = createJarikoLanguageConfig(jarikoDebuggeeContextSupplier,
				localWorkspace);
		// The consumer runs after the supplier and workspace defaults are applied, so it can
		// override them. It runs before the config is stored in the settings.
		if (languageConfigConsumer != null) {
			languageConfigConsumer.accept(jarikoLanguageConfig);
		}
		settings.put("com.telbetix.jardis.jariko.commons.jarikoConfig", jarikoLanguageConfig);
		// Set up the configuration of the underlying JardisEndPoint
		JardisConfiguration configuration = jardisEndPoint.getConfiguration();
		// Configuration is only prepared here; nothing listens until start() is called.
		configuration.setSettings(settings);
		configuration.setName("JarikoTcpServerEndpoint");
		// Handlers are passed as classes, and the endpoint creates the instances.
		configuration.setLspHandler(JarikoLspHandler.class);
		configuration.setDapHandler(JarikoDapHandler.class);
	}

	/**
	 * @param jarikoDebuggeeContextSupplier a function that provides a
	 *                                      JarikoDebugeeContext. Notice that for
	 *                                      each debugging session a separate
	 *                                      context is created
	 * @param workspace                     the folder where this server can access
	 *                                      to program sources either for
	 *                                      completion , or debugging requests. This
	 *                                      path can be eventually overridden by lsp
	 *                                      client on lsp protocol initialize
	 *                                      message. Note that each lsp client can
	 *                                      override this value in the different
	 *                                      phases of the lsp communication, but he
	 *                                      first override is applied only once. So
	 *                                      if two lsp clients try to set this value
	 *                                      during the initialize phase only one of
	 *                                      them is correctly set up and both have
	 *                                      the same local workspace.
	 * @throws IOException
	 */
	public Jardis(Function<JardisSession, JarikoDebugeeContext> jarikoDebuggeeContextSupplier, Path workspace)
			throws IOException {
		// Uses a default TCP server and no config consumer. The declared IOException can only come
		// from creating the server.
		this(new JardisServer(new JardisServerConfiguration()), jarikoDebuggeeContextSupplier, workspace, null);
	}

	/**
	 * @param jarikoDebuggeeContextSupplier a function that provides a
	 *                                      JarikoDebugeeContext. Notice that for
	 *                                      each debugging session a separate
	 *                                      context is created
	 * @param localWorkspace                the folder where this server can access
	 *                                      to program sources either for
	 *                                      completion , or debugging requests. This
	 *                                      path can be eventually overridden by lsp
	 *                                      client on lsp protocol initialize
	 *                                      message. Note that each lsp client can
	 *                                      override this value in the different
	 *                                      phases of the lsp communication, but he
	 *                                      first override is applied only once. So
	 *                                      if two lsp clients try to set this value
	 *                                      during the initialize phase only one of
	 *                                      them is correctly set up and both have
	 *                                      the same local workspace.
	 * @param languageConfigConsumer        - an optionally supplied consumer that
	 *                                      can be used to arrange the
	 *                                      JarikoLanguage configuration (See
	 *                                      JarikoLanguageConfig.java)
	 * @throws IOException
	 */
	public Jardis(Function<JardisSession, JarikoDebugeeContext> jarikoDebuggeeContextSupplier, Path localWorkspace,
			Consumer<JarikoLanguageConfig> languageConfigConsumer) throws IOException {
		// Same as the main constructor but with a default server; the IOException comes from
		// creating it.
		this(new JardisServer(new JardisServerConfiguration()), jarikoDebuggeeContextSupplier, localWorkspace,
				languageConfigConsumer);
	}

	/**
	 * Start endpoint. Consider to use shutdown before termination
	 * 
	 * @throws IOException
	 */
	public void start() throws IOException {
		// Call this only after construction has filled in the endpoint configuration.
		jardisEndPoint.start();
	}

	/**
	 * Shutdown endpoint
	 */
	public void shutdown() {
		jardisEndPoint.shutdown();
	}

	/**
	 * This is intended to be used if you want to trigger program debuggability
	 * programmatically
	 * 
	 * @param programName         the name of the program
	 * @param contextSupplier     a function that will supply the debugee context in
	 *                            case of no active debugging session. If there is
	 *                            already an active debugging session the program
	 *                            is dispatched to it
	 * @throws IllegalArgumentException if contextSupplier is null
	 */
	public void debuggable(String programName, Function<JardisSession, JarikoDebugeeContext> contextSupplier) {
		//Check mandatory parameter
		if (contextSupplier == null) {
			// Checked first so that nothing is dispatched when the context supplier is missing.
			throw new IllegalArgumentException("contextSupplier is mandatory");
		}
		AttachableProgram attachableProgram = new AttachableProgram(programName, contextSupplier);
		// The program is first offered to the sessions that are already running. True means one of
		// them took it and nothing else is done here.
		boolean consumed = jardisEndPoint.dispatchConsumableMessage(attachableProgram);
		// Found an active debugging session thus dispatch event consumed so we can
		// avoid to create a new session
		if (consumed) {
			LOGGER.info("Found an active debugging session for program {}", programName);
		} else {
			LOGGER.info("Not found any active debugging session for program {}", programName);
			// No active debugging session so we create one starting from contextSupplier
			LOGGER.info("Loading debugge context");
			// The context gets a new JardisSession created only for this run.
			JarikoDebugeeContext debugeeContext = contextSupplier.apply(new JardisSession());
			LOGGER.info("Loading program: {}", programName);
			// A context without hooks loads and runs the program in the default way.
			CommandLineProgram commandLineProgram = debugeeContext.createCommandLineProgram(programName);
			LOGGER.info("Executing program: {}", programName);
			// debuggable returns only when this call returns.
			debugeeContext.execute(commandLineProgram);
		}
	}

	/**
	 * 
	 * @param jarikoDebuggeeContextSupplier
	 * @param localWorkspace
	 * @return a newly created JarikoLanguageConfig with the services supplied
	 */
	private JarikoLanguageConfig createJarikoLanguageConfig(
			Function<JardisSession, JarikoDebugeeContext> jarikoDebuggeeContextSupplier, Path localWorkspace) {
		JarikoLanguageConfig jarikoLanguageConfig = new JarikoLanguageConfig();
		jarikoLanguageConfig.setLaunchedProgramContextSupplier(jarikoDebuggeeContextSupplier);
		// When no local workspace is set, the config keeps its own value. Link resolution then
		// uses the program path as it is, without mapping it.
		if (localWorkspace != null) {
			jarikoLanguageConfig.setLocalWorkspace(localWorkspace.toString());
		}
		return jarikoLanguageConfig;
	}

	/**
	 * Use this entry point if you want to run this Jardis from command line
	 * 
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// The workspace is a folder where this server can access to program
		// sources either for completion , or debugging requests. This folder is
		// supplied by user with system property
		String localWorkspaceProps = System.getProperty(Jardis.LOCAL_WORKSPACE_PROPERTY_NAME,
				Jardis.LOCAL_WORKSPACE_PROPERTY_AS_USER);
		// If "user" is specified the local workspace is null so the
		// local workspace and the user workspace are equal
		Path localWorkspace = localWorkspaceProps.trim().equals(Jardis.LOCAL_WORKSPACE_PROPERTY_AS_USER) ? null
				: (localWorkspaceProps.equals("") ? JarikoConsts.DEFAULT_LOCAL_WORKSPACE
						: Paths.get(localWorkspaceProps));
		// An empty value selects JarikoConsts.DEFAULT_LOCAL_WORKSPACE, and that path is checked
		// here too. Only the "user" comparison trims, so " user " means user while a value of
		// spaces only is taken as a path. Example: /work/src is accepted and src is rejected.
		if (localWorkspace != null && !localWorkspace.isAbsolute()) {
			throw new IllegalArgumentException("Tha path '" + localWorkspace + "' specified in: "
					+ Jardis.LOCAL_WORKSPACE_PROPERTY_NAME + " is not absolute");
		}
		// The same workspace, possibly null, goes to both the context supplier and the language
		// config, so program lookup and link mapping agree.
		new Jardis(JarikoUtils.createDefaultContextSupplier(localWorkspace), localWorkspace).start();
	}
}

/*
 * Runs an RPG program through the jariko interpreter, either right away or, when the Jardis server
 * already exists, by registering it with that server as a debuggable program. Both paths share the
 * same load step (resolve the name through the program finders) and execute step (a single call
 * with entry values). createJarikoDebugeeContext assembles everything the interpreter needs:
 * callbacks that forward program and statement events and map jariko traces to spans, per-user
 * memory storage, optional reload database access, a copy of the shared jariko options carrying a
 * polyglot CALL handler, the ordered list of program finders, and a system interface.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.dspfparser.linesclassifier.DSPFRecord;
import com.telbetix.jardis.jariko.commons.JardisProgramFinder;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.endpoint.Jardis;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.rpgle.caller.IJarikoCallbackHandler;
import com.telbetix.kokos.sdk.rpgle.caller.JarikoCallbackHandlerAdapter;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.configuration.CompilationTrigger;
import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.variable.VariableManager;
import com.telbetix.rpgparser.execution.CallProgramHandler;
import com.telbetix.rpgparser.execution.CommandLineParms;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.DspfConfig;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.execution.RunnerKt;
import com.telbetix.rpgparser.interpreter.OnExfmtResponse;
import com.telbetix.rpgparser.interpreter.RuntimeInterpreterSnapshot;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoCaller {
    /**
     * Activation group name passed to every Configuration this class builds.
     */
    private static final String DEFAULT_ACTIVATION_GROUP_NAME = "TELBETIX";
    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoCaller.class.getName());

    /**
     * Receives the interpreter's enter-program and enter-statement events, forwarded from the
     * jariko callback.
     */
    private final IJarikoCallbackHandler jarikoCallbackHandler;

    public JarikoCaller() {
        this(new JarikoCallbackHandlerAdapter());
    }

    public JarikoCaller(IJarikoCallbackHandler jarikoCallbackHandler) {
        this.jarikoCallbackHandler = jarikoCallbackHandler;
    }

    public void call(String programName,
                     Map<String, Value> entryValues,
                     ProgramCaller programCaller,
                     Consumer<CommandLineParms> resultConsumer
                     ) throws Exception {

        // Load step: resolves a program name through the context's finders, using the same system
        // interface.
        var loadable = (BiFunction<JarikoDebugeeContext, String, CommandLineProgram>) (jarikoDebuggeeContext, nameToLoad) -> {
            return RunnerKt.getProgram(nameToLoad, jarikoDebuggeeContext.getJavaSystemInterface(), jarikoDebuggeeContext.getProgramFinders());
        };
        // Execute step: it needs non-null entry values, hands the result to the optional consumer
        // and returns it; a null map throws IllegalArgumentException.
        var executable = (BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms>) (jarikoDebuggeeContext, commandLineProgram) -> {
            if (entryValues != null) {
                CommandLineParms result = commandLineProgram.singleCall(entryValues, jarikoDebuggeeContext.getConfiguration());
                if (resultConsumer != null) {
                    resultConsumer.accept(result);
                }
                return result;
            }
            throw new IllegalArgumentException("entryValue are null");
        };
        // When the Jardis server exists, the program is registered through debuggable and each
        // session builds its own context, so execution happens under the server's control and not
        // inside this call.
        if (JardisService.isJardisCreated()) {
            Jardis jardis = JardisService.getInstance();
            jardis.debuggable(programName, (jardisSession) -> {
                jardisSession.setPathByLanguageId(JardisService.PATH_BY_LANGUAGE_ID);
                var debugeeContext = createJarikoDebugeeContext(programCaller, jarikoCallbackHandler);
                // The debug job is tied to the caller's user session id, none without a user.
                KokosUser user = programCaller.getExecutionContext().getUser();
                debugeeContext.setJobId(user == null ? null : user.getSessionId());
                debugeeContext.debuggable(loadable, executable);
                return debugeeContext;
            });
        } else {
            // No debug server: build a context and run the load and execute steps synchronously on
            // this thread.
            var jarikoContext = createJarikoDebugeeContext(programCaller, jarikoCallbackHandler);
            executable.apply(jarikoContext, loadable.apply(jarikoContext, programName));
        }
    }

    public static JarikoDebugeeContext createJarikoDebugeeContext(ProgramCaller programCaller, IJarikoCallbackHandler jarikoCallbackHandler) {
        // jariko initialization
        Configuration configuration = getConfiguration(programCaller, jarikoCallbackHandler);

        // Reload connections are keyed by the user's app. With no user or no entry, no reload
        // configuration is set.
        KokosUser user = programCaller.getExecutionContext().getUser();
        // Reload connections are looked up by the user's app name; no user or no entry leaves the
        // configuration without reload support.
        List<ConnectionConfig> reloadConnectionConfigs = user == null ? null : KokosRpgleConfiguration.getInstance().getReloadConnectionConfigs().get(user.getApp());

        if (reloadConnectionConfigs != null) {
            // Reload configuration
            var reloadConfig = new ReloadConfig(new DBNativeAccessConfig(
                    reloadConnectionConfigs, JarikoLoggerUtils.getInstance().getReloadLogger()),
                    fileName -> ReloadManager.loadReloadMetadata(fileName, programCaller.getExecutionContext()));

            configuration.setReloadConfig(reloadConfig);
        }

        // CALLP options configuration
        CallProgramHandler callProgramHandler = getCallProgramHandler(programCaller);
        // Copies the shared options, swapping in only this caller's CALL handler, so the shared
        // instance stays unchanged by the setter below.
        Options options = KokosRpgleConfiguration.getInstance().getJarikoOptions().copy(
                KokosRpgleConfiguration.getInstance().getJarikoOptions().getMuteSupport(),
                KokosRpgleConfiguration.getInstance().getJarikoOptions().getCompiledProgramsDir(),
                KokosRpgleConfiguration.getInstance().getJarikoOptions().getMuteVerbose(),
                KokosRpgleConfiguration.getInstance().getJarikoOptions().getToAstConfiguration(),
                callProgramHandler,
                KokosRpgleConfiguration.getInstance().getJarikoOptions().getDumpSourceOnExecutionError(),
                KokosRpgleConfiguration.getInstance().getJarikoOptions().getDebuggingInformation()
        );

        // Outside develop mode, debugging information is always turned off on the copy, whatever
        // the shared options say.
        if (!programCaller.getExecutionContext().getApp().getDevelop()) {
            // Jariko debugging information is disabled, but only if the app is not in develop mode
            options.setDebuggingInformation(false);
        }

        configuration.setOptions(options);
        JarikoLoggerUtils jarikoLoggerUtils = JarikoLoggerUtils.getInstance();
        // Jariko info messages go to a per-channel logger, trimmed and logged at debug level.
        configuration.getJarikoCallback().setLogInfo((channel, message) -> {
            jarikoLoggerUtils.getJarikoLoggerByChannel(channel).debug(message.trim());
            return Unit.INSTANCE;
        });
        KokosPDSMgr.managePDS(configuration.getJarikoCallback());

        TelbetixSpan finderSpan = new TelbetixSpan().startSpan("Program finders creation");

        CompiledProgramFinder compiledProgramFinder = new CompiledProgramFinder(programCaller.getExecutionContext());
        ProgramFinder programFinder = new ProgramFinder(programCaller.getExecutionContext().getApp());
        List<RpgProgramFinder> finders = new ArrayList<>();
        LOGGER.debug("jariko.singleCall (compilationTrigger={})", KokosRpgleConfiguration.getInstance().getCompilationTrigger());
        // A null trigger makes requireNonNull throw. With NEVER only the source finder is used;
        // otherwise the compiled finder is placed ahead of it.
        if (Objects.requireNonNull(KokosRpgleConfiguration.getInstance().getCompilationTrigger()) == CompilationTrigger.NEVER) {
            finders.add(programFinder);
        } else {
            finders.addAll(Arrays.asList(compiledProgramFinder, programFinder));
        }
        // With a debug server, each library's JASRC folder that exists after runtime-variable
        // substitution gets a JardisProgramFinder, appended after the other finders.
        if (JardisService.isJardisCreated()) {
            programCaller.getExecutionContext().getApp().getLibraries().values().forEach(lib -> {
                var rpgPath = lib.getPath().resolve("JASRC");
                rpgPath = resolveRuntimeVariables(rpgPath, programCaller.getExecutionContext().getUser());
                if (Files.exists(rpgPath)) {
                    finders.add(new JardisProgramFinder(rpgPath));
                }
            });
        }
        // system interface configuration
        JavaSystemInterface systemInterface = new JavaSystemInterface(configuration);
        // Display output from the program is sent to the info log.
        systemInterface.setOnDisplay((s, presentation) -> {
            LOGGER.info(s);
            return Unit.INSTANCE;
        });
        systemInterface.setLoggingConfiguration(KokosRpgleConfiguration.getInstance().getJarikoLogConfig());
        systemInterface.getRpgSystem().addProgramFinders(finders);
        finderSpan.endSpan();
        return new JarikoDebugeeContext(configuration, systemInterface, finders);
    }

    @NotNull
    private static Configuration getConfiguration(ProgramCaller programCaller, IJarikoCallbackHandler jarikoCallbackHandler) {
        JarikoCallback jarikoCallback = new JarikoCallback();
        // The EXFMT handler is installed only when the caller supplies one, leaving the callback
        // default in place otherwise.
        Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt = programCaller.getOnExfmt();
        if (onExfmt != null) {
            jarikoCallback.setOnExfmt(onExfmt);
        }
        DspfConfig dspfConfig = programCaller.getDspfConfig();
        jarikoCallback.setOnEnterPgm((programName, symbolTable) -> {
            jarikoCallbackHandler.onEnterPgm(programName, symbolTable);
            return Unit.INSTANCE;
        });
        jarikoCallback.setOnEnterStatement((absoluteLine, sourceReference) -> {
            jarikoCallbackHandler.onEnterStatement(absoluteLine, sourceReference);
            return Unit.INSTANCE;
        });
        // Start and finish trace events are paired in LIFO order: for example, start A then start
        // B, and the next finish closes B's span. A finish with no open span does nothing.
        Stack<TelbetixSpan> traceSpanStack = new Stack<>();
        jarikoCallback.setStartJarikoTrace(trace -> {
            var name = trace.getKind().toString();
            String description = trace.getDescription();
            // The span name is the trace kind, followed by " - " and the description when the
            // description is not blank.
            if (!description.isBlank()) {
                name += " - " + description;
            }
            TelbetixSpan span = new TelbetixSpan().startSpan(name);
            traceSpanStack.push(span);
            return Unit.INSTANCE;
        });
        jarikoCallback.setFinishJarikoTrace(() -> {
            if (!traceSpanStack.isEmpty()) {
                TelbetixSpan span = traceSpanStack.pop();
                span.close();
            }
            return Unit.INSTANCE;
        });

        Configuration configuration;
        // Program memory storage is created only for a user; without one the storage is null. The
        // empty Options here are replaced later in createJarikoDebugeeContext.
        if (programCaller.getExecutionContext().getUser() != null) {
            // Manager for keeping the program memory state manager
            ProgramMemoryStorageManager storage = new ProgramMemoryStorageManager(programCaller.getExecutionContext());
            // Jariko interpreter configuration

            configuration = new Configuration(
                    storage,
                    jarikoCallback,
                    null,
                    dspfConfig,
                    DEFAULT_ACTIVATION_GROUP_NAME,
                    new Options()
            );
        } else {
            // Jariko interpreter configuration
            configuration = new Configuration(
                    null,
                    jarikoCallback,
                    null,
                    dspfConfig,
                    DEFAULT_ACTIVATION_GROUP_NAME,
                    new Options()
            );
        }
        return configuration;
    }

    /**
     * Uses an adapter as the event handler for callers that do not need program or statement
     * events.
     */
    public static JarikoDebugeeContext createJarikoDebugeeContext(ProgramCaller programCaller) {
        return createJarikoDebugeeContext(programCaller, new JarikoCallbackHandlerAdapter());
    }

    /**
     * Substitutes the user's runtime variables in the path string before it is checked on disk.
     */
    private static Path resolveRuntimeVariables(Path path, KokosUser user) {
        return Paths.get(VariableManager.resolveRuntimeVariables(path.toString(), user));
    }

    @NotNull
    private static CallProgramHandler getCallProgramHandler(ProgramCaller programCaller) {
        var programHandler = new PolyglotProgramHandler(programCaller);
        // Checked exceptions from the polyglot handler are rethrown as RuntimeException, so they
        // can pass through the functional interface.
        return new CallProgramHandler((pgmName, si, paramslist) -> {
            try {
                return programHandler.handleCall(pgmName, si, paramslist);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}

/*
 * Runs one RPG program per call with a configuration built fresh for that call. The options come
 * from the polyglot configuration of the user's environment, with the call handler replaced: a
 * CALL goes to the context's program caller as a non-RPG program. A reload configuration is added
 * when reload connections exist. A JavaSystemInterface logs DISPLAY messages and is stored in the
 * context before the run starts. The finders come from the user's source and compiled paths, and
 * the program's named parameters are returned after the single call.
 */
package com.telbetix.kokos.polyglot.rpg;

import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.KokosUser;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.IProgramCaller;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.util.SourceManager;
import com.telbetix.rpgparser.execution.CallProgramHandler;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.execution.RunnerKt;
import com.telbetix.rpgparser.interpreter.FileMetadata;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Runs an RPG program of the libraries through the interpreter, with its entry parameters by name. A CALL of the
 * program to a program of another runtime goes through the context's program caller; the others are RPG programs
 * of the libraries.
 */
public class RpgProgramCaller implements IProgramCaller {
    /**
     * Receives the program's DISPLAY messages at info level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RpgProgramCaller.class);

    @Override
    public Map<String, Value> callProgram(String programName, Map<String, Value> parameters, ExecutionContext context) throws KokosException {
        KokosUser user = context.getUser();
        KokosPolyglotConfiguration polyglotConfiguration = KokosPolyglotConfiguration.getInstance(user.getEnvironment());
        Configuration configuration = new Configuration();
        Options options = polyglotConfiguration.getJarikoOptions();
        // Every option is passed on as configured, except the call handler.
        configuration.setOptions(options.copy(options.getMuteSupport(), options.getCompiledProgramsDir(), options.getMuteVerbose(),
                options.getToAstConfiguration(), new CallProgramHandler((name, systemInterface, params) -> {
                    try {
                        // The callee's values are returned as a list in the map's iteration order.
                        // A null result is passed on as null.
                        Map<String, Value> result = context.getProgramCaller().callNotRpgProgram(name, params, context);
                        return result == null ? null : new ArrayList<>(result.values());
                    } catch (KokosException e) {
                        // KokosException is checked, so it is wrapped in order to leave the
                        // lambda.
                        throw new RuntimeException(e);
                    }
                }), options.getDumpSourceOnExecutionError(), options.getDebuggingInformation()));
        // With no reload connections, the configuration keeps its own default reload setting.
        if (!polyglotConfiguration.getReloadConnectionConfig().isEmpty()) {
            configuration.setReloadConfig(new ReloadConfig(new DBNativeAccessConfig(polyglotConfiguration.getReloadConnectionConfig()),
                    fileName -> loadReloadMetadata(polyglotConfiguration, user, fileName)));
        }
        JavaSystemInterface systemInterface = new JavaSystemInterface(configuration);
        // The second argument is ignored, so the message reaches only the logger.
        systemInterface.setOnDisplay((message, out) -> {
            LOGGER.info(message);
            return Unit.INSTANCE;
        });
        systemInterface.setLoggingConfiguration(polyglotConfiguration.getJarikoLogConfig());
        // The finders are rebuilt on each call from the user's paths and the configured trigger.
        List<RpgProgramFinder> finders = polyglotConfiguration.getRpgCompilerMgr().getProgramFinders(polyglotConfiguration.getRpgSourcePaths(user),
                polyglotConfiguration.getCompiledSourcePath(user), polyglotConfiguration.getCompilationTrigger());
        context.setSystemInterface(systemInterface);
        try {
            return new LinkedHashMap<>(RunnerKt.getProgram(programName, systemInterface, finders)
                    .singleCall(new LinkedHashMap<>(parameters), configuration).getNamedParams());
        } catch (RuntimeException e) {
            throw new KokosException("Failed to call " + programName, e);
        }
    }

    /**
     * Reads the metadata from fileName.json in the first reload metadata folder that has it. A
     * missing file gives IllegalStateException, and a read failure gives UncheckedIOException.
     */
    private static FileMetadata loadReloadMetadata(KokosPolyglotConfiguration polyglotConfiguration, KokosUser user, String fileName) {
        File file = SourceManager.get(polyglotConfiguration.getReloadMetadataSourcePaths(user), fileName, ".json");
        if (file == null) {
            throw new IllegalStateException("No reload metadata for " + fileName);
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return FileMetadata.createInstance(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

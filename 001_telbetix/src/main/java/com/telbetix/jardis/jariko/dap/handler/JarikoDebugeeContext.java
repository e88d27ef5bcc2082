/*
 * Holds what a debuggee needs to load and run one RPG program: configuration, system interface,
 * program finders and a source path lookup, plus a job id used to match attach sessions.
 * createCommandLineProgram and execute use the hooks set by debuggable when present. Otherwise
 * they fall back to RunnerKt.getProgram with the finders, and to singleCall with a one-element
 * parameter list and the configuration.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.rpgparser.execution.CommandLineParms;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.RunnerKt;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public class JarikoDebugeeContext {
    private final Configuration configuration;
    private final JavaSystemInterface javaSystemInterface;
    private final List<RpgProgramFinder> programFinders;
    private final Function<String, Path> sourcePathSupplier;
    /**
     * Both hooks are null until debuggable sets them, so the default loading and calling are used.
     */
    private BiFunction<JarikoDebugeeContext, String, CommandLineProgram> loadable;
    private BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms> executable;
    /**
     * Compared by JarikoDapHandler.consume with the job id recorded on attach.
     */
    private String jobId;

    public JarikoDebugeeContext(Configuration jarikoConfiguration, JavaSystemInterface javaSystemInterface, List<RpgProgramFinder> programFinders, Function<String, Path> sourcePathSupplier) {
        this.configuration = jarikoConfiguration;
        this.javaSystemInterface = javaSystemInterface;
        this.programFinders = programFinders;
        this.sourcePathSupplier = sourcePathSupplier;
    }

    public JarikoDebugeeContext(Configuration jarikoConfiguration, JavaSystemInterface javaSystemInterface, List<RpgProgramFinder> programFinders) {
        // Derives the source path lookup from the same finders that locate programs.
        this(jarikoConfiguration, javaSystemInterface, programFinders, JarikoUtils.sourcePathSupplier(programFinders));
    }

    /**
     * Both hooks are set together. A null for either one restores the default for that step only.
     */
    public void debuggable(BiFunction<JarikoDebugeeContext, String, CommandLineProgram> loadable, BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms> executable) {
        this.loadable = loadable;
        this.executable = executable;
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    public JavaSystemInterface getJavaSystemInterface() {
        return this.javaSystemInterface;
    }

    public List<RpgProgramFinder> getProgramFinders() {
        return this.programFinders;
    }

    public Function<String, Path> getSourcePathSupplier() {
        return sourcePathSupplier;
    }

    public BiFunction<JarikoDebugeeContext, String, CommandLineProgram> getLoadable() {
        return this.loadable;
    }

    public BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms> getExecutable() {
        return this.executable;
    }

    public String getJobId() {
        // A missing id is reported as empty, so callers can use equals and isEmpty without a null
        // check.
        return this.jobId == null ? "" : this.jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public CommandLineProgram createCommandLineProgram(String name) {
        if (loadable == null) {
            // The default loads the program by name through the system interface and the stored
            // finders.
            return RunnerKt.getProgram(name, this.javaSystemInterface, this.programFinders);
        }
        return loadable.apply(this, name);
    }

    public CommandLineParms execute(CommandLineProgram commandLineProgram) {
        if (executable == null) {
            // The default calls the program once with a one-element parameter list and the stored
            // configuration.
            return commandLineProgram.singleCall(Collections.singletonList(""), this.configuration);
        }
        return executable.apply(this, commandLineProgram);
    }
}

/*
 * Builds the ordered list of program finders for a run. With DEMAND and a bin folder, that list
 * starts with a finder that compiles a program's source into bin when needed and then loads the
 * binary. The source-folder finders follow it, and are also handed to the compiler for each
 * compilation. The configuration supplier is asked for a configuration only at the moment a
 * program is compiled.
 */
package com.telbetix.kokos.polyglot.rpg;

import com.telbetix.kokos.util.SourceManager;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.utils.Format;
import com.telbetix.rpgparser.utils.RpgcompilerKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Finds the RPG programs of the libraries. With DEMAND, a program is compiled into the bin folder (with the
 * configuration the supplier builds) when it has no compiled form there or its source is newer, and then loaded
 * from there; with NEVER, programs are read from their sources.
 */
public class RpgCompilerMgr {
    /**
     * The compiled form of program NAME is bin/NAME.bin, for example HELLO gives HELLO.bin.
     */
    public static final String BIN_EXTENSION = ".bin";

    private final Supplier<Configuration> configurationSupplier;

    public RpgCompilerMgr(Supplier<Configuration> configurationSupplier) {
        this.configurationSupplier = configurationSupplier;
    }

    /**
     * Example: source paths [a, b] with DEMAND and a bin path give [compiled finder, finder of a,
     * finder of b]. NEVER, or a null bin path, gives only [finder of a, finder of b].
     */
    public List<RpgProgramFinder> getProgramFinders(List<Path> sourcePaths, Path binPath, CompilationTrigger trigger) {
        List<RpgProgramFinder> sourceFinders = new ArrayList<>();
        sourcePaths.forEach(path -> sourceFinders.add(new DirRpgProgramFinder(path.toFile())));
        List<RpgProgramFinder> finders = new ArrayList<>();
        if (trigger == CompilationTrigger.DEMAND && binPath != null) {
            finders.add(new CompiledProgramFinder(sourcePaths, binPath, sourceFinders));
        }
        finders.addAll(sourceFinders);
        return finders;
    }

    /**
     * An inner class, so that it can reach the manager's configuration supplier. It is rooted at
     * the bin folder, but its lookup always starts from the source.
     */
    private class CompiledProgramFinder extends DirRpgProgramFinder {
        private final List<Path> sourcePaths;
        private final Path binPath;
        private final List<RpgProgramFinder> sourceFinders;

        CompiledProgramFinder(List<Path> sourcePaths, Path binPath, List<RpgProgramFinder> sourceFinders) {
            super(binPath.toFile());
            this.sourcePaths = sourcePaths;
            this.binPath = binPath;
            this.sourceFinders = sourceFinders;
        }

        @Override
        public RpgProgram findRpgProgram(String name) {
            // When no source folder has NAME.rpgle, null is returned even if a compiled form sits
            // in bin.
            File source = SourceManager.get(sourcePaths, name, ".rpgle");
            if (source == null) {
                return null;
            }
            File bin = binPath.resolve(name + BIN_EXTENSION).toFile();
            try {
                // Example: a bin file modified at 1000 ms with its source modified at 2000 ms is
                // recompiled. With equal times, the bin file is reused.
                if (!bin.isFile() || bin.lastModified() < source.lastModified()) {
                    // The program is compiled into memory first, so a compilation that throws
                    // leaves any existing bin file as it was.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = Files.newInputStream(source.toPath())) {
                        RpgcompilerKt.compile(in, out, Format.BIN, false, sourceFinders, configurationSupplier.get());
                    }
                    // On the first compilation, the bin folder may not exist yet.
                    Files.createDirectories(binPath);
                    Files.write(bin.toPath(), out.toByteArray());
                }
                try (InputStream in = Files.newInputStream(bin.toPath())) {
                    return RpgProgram.Companion.fromInputStream(in, name, SourceProgram.BINARY);
                }
            } catch (IOException e) {
                // I/O failures of compiling, writing or loading come out unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }
}

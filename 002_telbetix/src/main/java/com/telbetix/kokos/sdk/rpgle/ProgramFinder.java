/*
 * Resolves RPG programs and copy members for the interpreter. On every lookup it builds a new
 * DirRpgProgramFinder on each app library's JASRC folder, walks them in the map's iteration order,
 * and takes the first non-null answer.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.model.App;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;

/**
 * Finds the RPG sources (JASRC/NAME.rpgle, copies in JASRC/FILE/MEMBER.rpgle) in the app
 * libraries, in their order; programs the libraries lack, in the std library of the classpath.
 */
public class ProgramFinder implements RpgProgramFinder {
    private static final String STD_JASRC = "/libraries/std/JASRC/";

    private final App app;

    public ProgramFinder(App app) {
        this.app = app;
    }

    @Override
    public RpgProgram findRpgProgram(String name) {
        // A program found in an earlier library shadows any program of the same name in a later
        // library or in the std library.
        return app.getLibraries().values().stream()
                .map(library -> new DirRpgProgramFinder(library.getPath().resolve("JASRC").toFile()).findRpgProgram(name))
                .filter(Objects::nonNull).findFirst()
                .orElseGet(() -> {
                    // The classpath lookup uses the exact name plus .rpgle. A missing resource
                    // returns null rather than throwing.
                    try (InputStream in = ProgramFinder.class.getResourceAsStream(STD_JASRC + name + ".rpgle")) {
                        return in == null ? null : RpgProgram.Companion.fromInputStream(in, name, SourceProgram.RPGLE);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
    }

    @Override
    public Copy findCopy(CopyId copyId) {
        // Copies have no classpath fallback: the result is null when no library holds the member.
        return app.getLibraries().values().stream()
                .map(library -> new DirRpgProgramFinder(library.getPath().resolve("JASRC").toFile()).findCopy(copyId))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }
}

/*
 * Builds the compiled form of an RPG program only when needed. It compares timestamps, compiles
 * into memory, and then writes the output, creating its folders first. Each compilation gets a
 * fresh interpreter configuration from the supplier.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.utils.Format;
import com.telbetix.rpgparser.utils.RpgcompilerKt;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Compiles an RPG source (a file, else a classpath resource) into its compiled form, unless that
 * is newer than the source; onSkipped learns which of the two happened.
 */
public class RpgCompilerMgr {
    private final Supplier<Configuration> configurationSupplier;

    public RpgCompilerMgr(Supplier<Configuration> configurationSupplier) {
        this.configurationSupplier = configurationSupplier;
    }

    public void compile(ResourceInfo src, ResourceInfo out, Format format, boolean muteSupport,
                        List<RpgProgramFinder> programFinders, Consumer<Boolean> onSkipped) throws IOException {
        // The timestamps come from the ResourceInfo values the caller passes, not from the disk.
        // Equal times count as up to date: out 100 against src 100 skips.
        boolean skipped = Files.exists(out.path()) && out.lastModified() >= src.lastModified();
        if (!skipped) {
            ByteArrayOutputStream compiled = new ByteArrayOutputStream();
            try (InputStream in = Files.exists(src.path()) ? Files.newInputStream(src.path())
                    : RpgCompilerMgr.class.getResourceAsStream(src.path().toString().replace('\\', '/'))) {
                if (in == null) {
                    throw new FileNotFoundException(src.path().toString());
                }
                RpgcompilerKt.compile(in, compiled, format, muteSupport, programFinders, configurationSupplier.get());
            }
            Files.createDirectories(out.path().getParent());
            // The file is written only after compilation succeeds, so a failed compile leaves any
            // earlier output file untouched.
            Files.write(out.path(), compiled.toByteArray());
        }
        // Receives true when skipped and false when compiled. It is not reached if compiling
        // throws.
        onSkipped.accept(skipped);
    }

    public record ResourceInfo(Path path, long lastModified) {
    }
}

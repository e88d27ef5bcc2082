/*
 * Compiles every source that passes the filter in each directory's "rpg" subfolder, only to
 * collect syntax errors. It writes them to a log file that is recreated on each run: one row per
 * reported error, plus a "true" row for each program whose compile call returns without throwing.
 * The compile call and the error callback share an AtomicReference holding the program being
 * compiled, so each error and each included copy member is credited to it. Errors pass through the
 * configured filter, and an error inside a copy member is written only once per run. Data-file
 * metadata is read lazily from each directory's "reload-metadata" folder and cached by name.
 */
package com.telbetix.kokos.polyglot.rpg.syntaxchecker;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.kokos.exception.KokosException;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.interpreter.FileMetadata;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;
import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.utils.Format;
import com.telbetix.rpgparser.utils.RpgcompilerKt;
import com.strumenta.kolasu.model.Position;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance holds only its options; all state for a run lives in locals of checkAllSources, so
 * one instance can run several checks in turn.
 */
public class RpgSyntaxChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(RpgSyntaxChecker.class.getName());

    public static final String AT_POSITION_REGEXP = "at:?\\s+Position\\(start=Line\\s+\\d+,\\s+Column\\s+\\d+,\\s+end=Line\\s+\\d+,\\s+Column\\s+\\d+\\)";

    private final RpgSyntaxCheckerOptions syntaxCheckerOptions;

    public RpgSyntaxChecker(RpgSyntaxCheckerOptions syntaxCheckerOptions) {
        this.syntaxCheckerOptions = syntaxCheckerOptions;
    }

    /**
     * Default options give tab-separated output, a filter that accepts every error and the default
     * CSV customizer.
     */
    public RpgSyntaxChecker() {
        this(new RpgSyntaxCheckerOptions());
    }

    /**
     * The match is case-sensitive, so "PGM.RPGLE" is not checked.
     */
    public void checkAllSources(List<File> sourceDirs, File logPath, RpgSyntaxCheckerCallback callback) throws KokosException {
        checkAllSources(sourceDirs, logPath,
                (dir, name) -> name.endsWith(".rpgle"),
                callback);
    }

    /**
     * Preconditions: every source dir must contain an "rpg" folder, or listFiles returns null and
     * requireNonNull throws, and logPath must have a parent path, or getParentFile returns null.
     */
    public void checkAllSources(List<File> sourceDirs, File logPath, FilenameFilter filenameFilter, RpgSyntaxCheckerCallback callback) throws KokosException {

        String prologMessage = "Compiling sources, sourceDirs: " + sourceDirs.stream().map(File::getPath).collect(Collectors.joining(", ")) + ", logPath: " + logPath;
        LOGGER.info(prologMessage);
        callback.onMessage(prologMessage);

        Configuration configuration = new Configuration();
        Options options = new Options();
        options.setDebuggingInformation(true);
        configuration.setOptions(options);

        // Shared by every program in this run and keyed by data-file name; empty results are
        // cached too, so a missing file is searched for only once.
        Map<String, Optional<File>> dbFileToFile = new HashMap<>();

        configuration.setReloadConfig(createReloadConfig(sourceDirs, dbFileToFile));

        if (logPath.exists() && !logPath.delete()) {
            throw new KokosException("Cannot delete: " + logPath);
        }

        File parentDir = logPath.getParentFile();

        if (!parentDir.exists() && !parentDir.mkdirs()) {
            throw new KokosException("Cannot create: " + parentDir);
        }

        try {
            // Returns false if the file reappeared after the delete above.
            if (!logPath.createNewFile()) {
                throw new KokosException("File already exists");
            }

            // Set before each compile and read by both callbacks, which fire during that compile.
            AtomicReference<ProgramDefinition> compilingProgram = new AtomicReference<>();

            try (FileWriter writer = new FileWriter(logPath, StandardCharsets.UTF_8)) {

            writeHeader(writer);

            JarikoCallback jarikoCallback = new JarikoCallback();
            configuration.setJarikoCallback(jarikoCallback);

            // Spans the whole run, so a copy member included by ten programs has its error written
            // only for the first program that reports it; duplicates are found through
            // SourceReference equality.
            Set<SourceReference> checkedCopyReferences = new HashSet<>();

            jarikoCallback.setOnError(errorEvent -> {
                // The filter sees the file of the program being compiled, not of the copy member
                // where the error may sit.
                if (syntaxCheckerOptions.getErrorEventFilter().test(compilingProgram.get().getPath().toFile(), errorEvent)) {
                    SourceReference sourceReference = errorEvent.getSourceReference();
                    if (Objects.requireNonNull(sourceReference).getSourceReferenceType() == SourceReferenceType.Copy) {
                        if (!checkedCopyReferences.add(sourceReference)) {
                            LOGGER.debug(sourceReference + " already checked");
                            return Unit.INSTANCE;
                        }
                    }
                    handleErrorEvent(compilingProgram, writer, errorEvent);
                }
                return Unit.INSTANCE;
            });

            // Only records the copy id on the current program and returns the source text
            // unchanged.
            jarikoCallback.setBeforeCopyInclusion((copyId, s) -> {
                compilingProgram.get().getCopyList().add(copyId.toString());
                return s;
            });

            // The finders span every "rpg" folder, so a program compiled from one directory can
            // resolve called programs in another.
            List<File> rpgleDirs = sourceDirs.stream().map(dir -> new File(dir, "rpg"))
                    .collect(Collectors.toList());

            List<RpgProgramFinder> programFinders = rpgleDirs.stream()
                    .map(DirRpgProgramFinder::new)
                    .collect(Collectors.toList());

            // The first file to reach a program name wins; with sourceDirs A and B both holding
            // X.rpgle, only A's is checked, and B's hits the debug branch below.
            Set<String> checkedPgm = new HashSet<>();

            for (File sourceDir : rpgleDirs) {
                for (File rpgSource : Objects.requireNonNull(sourceDir.listFiles(filenameFilter))) {
                    if (!rpgSource.isDirectory()) {
                        // Strips from the last dot, so "ORD.V2.rpgle" gives "ORD.V2"; a name with
                        // no dot would make substring throw, so any custom filter must accept only
                        // dotted names.
                        String pgmName = rpgSource.getName().substring(0, rpgSource.getName().lastIndexOf("."));
                        if (checkedPgm.add(pgmName)) {
                            LOGGER.info("Checking " + rpgSource);
                            callback.onMessage("Checking " + rpgSource);

                            compilingProgram.set(new ProgramDefinition(pgmName, rpgSource.toPath()));

                            // The customizer hook runs before the compile, while compilingProgram
                            // already points at the new program.
                            syntaxCheckerOptions.getCsvCreatorCustomizer().beforeCheckingSyntax(compilingProgram.get());

                            try (InputStream in = new FileInputStream(rpgSource)) {
                                // Note that StackOverflowError is an Error and not an Exception
                                // Then will be captured explicitly in order to write in the log

                                RpgcompilerKt.compile(in, new ByteArrayOutputStream(), Format.BIN, false, programFinders, configuration);

                                // The success row fills only the first three columns; each field
                                // still ends with a separator.
                                writer.write(formatCsvField(rpgSource.toPath()) + formatCsvField("true") + formatCsvField(pgmName) + "\n");
                            } catch (StackOverflowError e) {
                                // No success row is written for this program; the failure reaches
                                // the caller only through onError.
                                LOGGER.error("Checking failed", e);
                                callback.onError("Checking failed" + e.getMessage());
                            } catch (Exception e) {
                                // Discard exception
                                LOGGER.debug("Checking failed", e);
                            }
                        } else {
                            // A later file with an already checked program name is skipped.
                            LOGGER.debug(pgmName + " already checked");
                        }
                    }
                }
            }
            // Closing before onEnd makes the log complete when the caller is told the run has
            // ended; the close by try-with-resources afterwards has no further effect.
            writer.close();
            callback.onEnd();
            }
        } catch (IOException e) {
            throw new KokosException(e);
        }
    }

    /**
     * Column order must match the rows in handleErrorEvent, and the customizer's extra headers
     * must line up with what its onDrawRow returns.
     */
    private void writeHeader(Writer writer) throws IOException {
        writer.write(formatCsvField("Program path") + formatCsvField("Passed") + formatCsvField("Source Id") + formatCsvField("Source type") + formatCsvField("Start line") + formatCsvField("Start col") +
                formatCsvField("End line") + formatCsvField("End col") + formatCsvField("Fragment") + formatCsvField("Message") + getOtherHeaderFields() + "\n");
    }

    private String getOtherHeaderFields() {
        StringBuilder sb = new StringBuilder();
        syntaxCheckerOptions.getCsvCreatorCustomizer().onDrawHeader().forEach(header -> sb.append(formatCsvField(header)));
        return sb.toString();
    }

    /**
     * Source ID falls back to the program file name without its extension, so an empty ID in
     * "INV01.rpgle" becomes "INV01"; the source reference and its position must be non-null.
     */
    private void handleErrorEvent(AtomicReference<ProgramDefinition> compilingProgram, FileWriter writer, ErrorEvent errorEvent) {
        String errorMessage = errorEvent.getError().getMessage().replaceAll(AT_POSITION_REGEXP, "");
        String fileName = compilingProgram.get().getPath().toFile().getName();
        String sourceId = Objects.requireNonNull(errorEvent.getSourceReference()).getSourceId().isEmpty() ? fileName.substring(0, fileName.lastIndexOf(".")) : errorEvent.getSourceReference().getSourceId();
        SourceReferenceType type = errorEvent.getSourceReference().getSourceReferenceType();
        String programPath = compilingProgram.get().getPath().toString();
        Position errorPosition = errorEvent.getSourceReference().getPosition();
        try {
            writer.write(
                    formatCsvField(programPath)
                            + formatCsvField("false")
                            + formatCsvField(sourceId)
                            + formatCsvField(type)
                            + formatCsvField(Objects.requireNonNull(errorPosition).getStart().getLine())
                            + formatCsvField(errorPosition.getStart().getColumn())
                            + formatCsvField(errorPosition.getEnd().getLine())
                            + formatCsvField(errorPosition.getEnd().getColumn())
                            + formatCsvField(errorEvent.getFragment())
                            + formatCsvField(errorMessage)
                            + getOtherRowFields(errorEvent)
                            + "\n");
        } catch (IOException e) {
            // Wrapped unchecked because this runs inside the onError lambda, which cannot throw
            // IOException.
            throw new RuntimeException(e);
        }
    }

    private String getOtherRowFields(ErrorEvent errorEvent) {
        StringBuilder sb = new StringBuilder();
        syntaxCheckerOptions.getCsvCreatorCustomizer().onDrawRow(errorEvent).forEach(field -> sb.append(formatCsvField(field)));
        return sb.toString();
    }

    /**
     * Every field, including the last, is followed by the separator; with Semicolon, the text abc
     * becomes "abc"; and the number 7 becomes 7;.
     */
    private String formatCsvField(Object field) {
        return syntaxCheckerOptions.getCsvSep().getFormatter().apply(field) + syntaxCheckerOptions.getCsvSep().getCharacter();
    }

    private ReloadConfig createReloadConfig(List<File> sourceDirs, Map<String, Optional<File>> cache) {
        // With no connections, metadata comes only from local files.
        List<ConnectionConfig> configs = List.of();
        return new ReloadConfig(
                new DBNativeAccessConfig(configs),
                dbfile -> {
                    // computeIfAbsent searches the disk only on the first request for a name.
                    Optional<File> found = cache.computeIfAbsent(dbfile, key -> findMetadata(sourceDirs, key));
                    // DBFile metadata local file is present
                    if (found.isPresent()) {
                        try (InputStream in = new FileInputStream(found.get())) {
                            return FileMetadata.createInstance(in);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        // A data file with no local metadata fails that compile.
                        throw new RuntimeException("Cannot file metatada for: " + dbfile);
                    }
                });
    }

    /**
     * Name matching ignores case and drops ".json", so "Orders.json" matches "ORDERS"; a source
     * dir with no "reload-metadata" folder fails with NullPointerException when the search reaches
     * it.
     */
    private Optional<File> findMetadata(List<File> sourceDirs, String dbfile) {
        return sourceDirs.stream()
                .map(file -> new File(file, "reload-metadata"))
                .flatMap(dir -> Arrays.stream(Objects.requireNonNull(dir.listFiles())))
                .filter(file -> file.getName().replace(".json", "").equalsIgnoreCase(dbfile))
                .findFirst();
    }
}

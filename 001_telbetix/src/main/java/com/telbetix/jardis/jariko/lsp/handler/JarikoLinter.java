/*
 * Computes syntax diagnostics for RPG programs and their copy members and publishes them to the
 * language client. It also keeps the workspace metadata that links each copy to the programs that
 * include it. checkDocumentSyntax is the entry point: it compiles a program through
 * checkProgramSyntax, whose results are cached in its ProgramMetadata and republished on later
 * calls, and it rechecks a copy by checking every program recorded as its parent. Errors inside a
 * copy also mark each inclusion directive on the chain from that copy up to the program. The two
 * refresh methods walk known programs or the workspace rpg folders, filtered by a file-name
 * pattern, and abort by exception once background indexing is off or the current job is stopped.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;
import com.telbetix.jardis.core.lsp.handler.WorkDoneProgressFactory;
import com.telbetix.jardis.core.lsp.model.Diagnostic;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.jardis.jariko.lsp.model.ProgramMetadata;
import com.telbetix.rpgparser.parsing.facade.CopyBlocks;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.strumenta.kolasu.model.Point;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JarikoLinter {
    private final Context context;
    /**
     * Read through the supplier on each use; every lookup and store of document metadata goes
     * through whatever instance it returns.
     */
    private final Supplier<WorkspaceMetadata> workspaceMetadata;
    private final Supplier<DocumentLinkProvider> documentLinkProviderSupplier;
    /**
     * Regex form of the session's background indexing file pattern, matched against bare file
     * names in both refresh methods.
     */
    private final String backgroundIndexingRegexp;
    /**
     * Starts false, so both refresh loops abort at their first program unless
     * setBackgroundIndexing(true) was called; allowBackgroundIndexing clears it when the current
     * job is stopped.
     */
    private boolean backgroundIndexing;
    private final JardisSession jardisSession;
    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoLinter.class);

    JarikoLinter(Context context, JardisSession jardisSession, Supplier<WorkspaceMetadata> workspaceMetadata, Supplier<DocumentLinkProvider> documentLinkProviderSupplier) {
        this.context = context;
        this.jardisSession = jardisSession;
        this.workspaceMetadata = workspaceMetadata;
        this.documentLinkProviderSupplier = documentLinkProviderSupplier;
        // Dots are escaped first so that the dots added by the second step stay wildcards, then
        // each * becomes .+, which needs at least one character: *.rpgle becomes .+\.rpgle, which
        // matches a.rpgle but not .rpgle.
        this.backgroundIndexingRegexp = jardisSession.getBackgroundIndexingFilePattern().replaceAll("\\.", "\\\\.").replaceAll("\\*", ".+");
    }

    void setBackgroundIndexing(boolean backgroundIndexing) {
        this.backgroundIndexing = backgroundIndexing;
    }

    boolean isBackgroundIndexing() {
        return backgroundIndexing;
    }

    // Avoids triggering several CheckProgramWorkDoneProgressFactory
    // when the indexing process is already started.
    private boolean isCheckProgramWorkDoneProgressFactoryCreationDisabled() {
        // The flag lives in the attributes of the job now running, so it lasts only for that job;
        // with no current job, creation is never disabled.
        if (LspServiceWorkers.getCompletable() != null) {
            return LspServiceWorkers.getCompletable().getAttributes().get("jarikoLinter.disableCheckProgramWorkDoneProgressFactoryCreation") != null;
        }
        return false;
    }

    private void disableCheckProgramWorkDoneProgressFactoryCreation() {
        if (LspServiceWorkers.getCompletable() != null) {
            // Set and never removed in this class, so it holds for the rest of the current job.
            LspServiceWorkers.getCompletable().getAttributes().put("jarikoLinter.disableCheckProgramWorkDoneProgressFactoryCreation", true);
        }
    }

    void checkDocumentSyntax(URI uri, String text) {
        // A stopped job skips the whole check, including any recursion into parent programs, each
        // of which returns here at once.
        if (LspServiceWorkers.getCompletable() != null && LspServiceWorkers.getCompletable().isStopped()) {
            LOGGER.debug("checkDocumentSyntax - checking document syntax for uri: " + uri + " stopped");
            return;
        }
        LOGGER.debug("checkDocumentSyntax - checking document syntax for uri: " + uri);
        JarikoDebugeeContext jarikoDebugeeContext = JarikoLspHandler.getJarikoDebugeeContext(context);
        Function<String, Path> sourceSupplier = jarikoDebugeeContext.getSourcePathSupplier();
        OpenedDocuments openedDocuments = JarikoLspHandler.getOpenedDocuments(context);
        EditingDocument editingDocument = openedDocuments.getDocument(uri.toString());
        if (editingDocument != null) {
            LOGGER.debug("checkDocumentSyntax - editingDocument.getEditingStatus(): {}", editingDocument.getEditingStatus());
        }
        // Checks only documents that are not open, or are open with status None; any other editing
        // status skips the check entirely.
        if (editingDocument == null || editingDocument.getEditingStatus() == EditingDocument.EditingStatus.None) {
            if (editingDocument != null) {
                // The flag is set here but not cleared anywhere in this class.
                editingDocument.setCheckingSyntax(true);
            }
            String pathOrName = JarikoUtils.uriToPath(uri).toString();
            // Copies are not compiled on their own; their diagnostics come from compiling the
            // programs that include them.
            if (JarikoUtils.isCopy(pathOrName)) {
                // Clears the copy's old diagnostics first, so a copy whose errors are gone ends up
                // with none.
                resetPublishDiagnosticsParams(uri);
                CopyMetadata copyMetadata = (CopyMetadata) workspaceMetadata.get().getDocumentMetadata(uri);
                // A copy without metadata or recorded parents keeps only the empty diagnostics
                // just published.
                if (copyMetadata != null && copyMetadata.getParents() != null) {
                    // Disabled before the loop so that each recursive program check below reports
                    // into this one progress instead of creating its own.
                    disableCheckProgramWorkDoneProgressFactoryCreation();
                    AtomicInteger relatedSourceCount = new AtomicInteger();
                    relatedSourceCount.set(copyMetadata.getParents().size());
                    AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory = new AtomicReference<>();
                    try {
                        // If creation fails the reference stays null, and the begin, report and
                        // end wrappers then do nothing.
                        workDoneProgressFactory.set(WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(context, true));
                    } catch (IOException e) {
                        LOGGER.error("Cannot create WorkDoneProgressFactory", e);
                    }
                    begin(workDoneProgressFactory.get(), "Checking syntax for all programs including copy " + JarikoUtils.extractProgramName(uri), uri.toString());
                    AtomicInteger relatedSourceCurrent = new AtomicInteger();
                    copyMetadata.getParents().forEach(programUri -> {
                        try {
                            // Share of parents done, computed in double to avoid integer division:
                            // with 3 parents the reports are 33, 67 and 100.
                            int percentage = (int) Math.round(100 * relatedSourceCurrent.incrementAndGet() / (double) relatedSourceCount.get());
                            report(workDoneProgressFactory.get(), percentage, "Checking " + JarikoUtils.extractProgramName(programUri));
                            String relatedProgramText = JarikoUtils.readUri(programUri);
                            // checkProgramSyntax records parents as program URIs, so this call
                            // takes the program branch; an IOException for one parent is logged
                            // and the loop goes on.
                            checkDocumentSyntax(programUri, relatedProgramText);
                        } catch (IOException e) {
                            LOGGER.error("Cannot check document syntax for: " + programUri, e);
                        }
                    });
                    end(workDoneProgressFactory.get(), "");
                }
            } else {
                AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory = new AtomicReference<>();
                try {
                    // Skipped while a copy check or a refresh owns the current job's progress.
                    if (!isCheckProgramWorkDoneProgressFactoryCreationDisabled()) {
                        workDoneProgressFactory.set(WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(context, false));
                    }
                } catch (IOException e) {
                    LOGGER.error("Cannot create WorkDoneProgressFactory", e);
                }
                begin(workDoneProgressFactory.get(), "Checking " + JarikoUtils.extractProgramName(uri), null);
                report(workDoneProgressFactory.get(), 0, JarikoUtils.uriToPath(uri).toString());
                // This consumer runs before checkProgramSyntax's own copy handling, so a newly
                // seen copy already has stored metadata when that handling adds this program as
                // its parent.
                checkProgramSyntax(uri, text, copyBlocks -> {
                    copyBlocks.forEach(copyBlock -> {
                        Path copyPath = sourceSupplier.apply(copyBlock.getCopyId().toString());
                        // A copy with no source in the folders gets no metadata.
                        if (copyPath == null) {
                            return;
                        }
                        URI copyUri = copyPath.toUri();
                        if (workspaceMetadata.get().getDocumentMetadata(copyUri) == null) {
                            workspaceMetadata.get().storeDocumentMetadata(new CopyMetadata(copyUri));
                        }
                    });
                });
                end(workDoneProgressFactory.get(), "");
            }
        }
    }

    /**
     * Null-tolerant wrappers: the factory is null when creation failed or was disabled for the
     * job, and the progress call is then skipped.
     */
    private static void begin(WorkDoneProgressFactory factory, String title, String message) {
        if (factory != null) {
            factory.begin(title, message);
        }
    }

    private static void report(WorkDoneProgressFactory factory, int percentage, String message) {
        if (factory != null) {
            factory.report(percentage, message);
        }
    }

    private static void end(WorkDoneProgressFactory factory, String message) {
        if (factory != null) {
            factory.end(message);
        }
    }

    /**
     * Compiles only when the program's metadata holds no cached diagnostics map; otherwise the
     * cached map is republished as is, and the given text is not compiled again while that cache
     * is set.
     */
    private void checkProgramSyntax(URI program, String text, Consumer<CopyBlocks> copyBlocksConsumer) {
        if (LspServiceWorkers.getCompletable() != null && LspServiceWorkers.getCompletable().isStopped()) {
            LOGGER.debug("checkProgramSyntax - checking program syntax for uri: " + program + " stopped");
            return;
        }
        // Clears the program's diagnostics first; the final loop republishes whatever errors are
        // still found.
        resetPublishDiagnosticsParams(program);
        String programName = JarikoUtils.extractProgramName(program);
        ProgramMetadata programMetadata = (ProgramMetadata) workspaceMetadata.get().getDocumentMetadata(program);
        if (programMetadata == null) {
            // A new metadata object has no cached map, so the program is compiled and the object
            // is stored at the end.
            programMetadata = new ProgramMetadata(program);
        }
        if (programMetadata.getSourceIdToPublishDiagnosticsParams() == null) {
            JarikoCompiler compiler = new JarikoCompiler(context);
            JarikoDebugeeContext jarikoDebugeeContext = JarikoLspHandler.getJarikoDebugeeContext(context);
            Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams = new HashMap<>();
            Function<String, Path> sourceSupplier = jarikoDebugeeContext.getSourcePathSupplier();
            Set<URI> copiesInError = new HashSet<>();
            Set<CopyId> copyIdSet = new HashSet<>();
            // Three callbacks: included copy blocks, error events, and a source callback that does
            // nothing.
            compiler.checkSyntax(text, copyBlocks -> {
                        copyBlocksConsumer.accept(copyBlocks);
                        copyBlocks.forEach(copyBlock -> {
                            // A duplicate copy id is only logged; the block is still processed.
                            if (!copyIdSet.add(copyBlock.getCopyId())) {
                                LOGGER.error(copyBlock.getCopyId() + " is already included");
                            }
                            Path copyPath = sourceSupplier.apply(copyBlock.getCopyId().toString());
                            // Copies the source supplier cannot locate get no metadata and no
                            // parent link.
                            if (copyPath == null) {
                                return;
                            }
                            URI copyUri = copyPath.toUri();
                            CopyMetadata copyMetadata = (CopyMetadata) workspaceMetadata.get().getDocumentMetadata(copyUri);
                            if (copyMetadata == null) {
                                copyMetadata = new CopyMetadata(copyUri);
                            }
                            // Adds this program as a parent only once and stores the metadata; the
                            // copy branch of checkDocumentSyntax later walks these parents.
                            if (!copyMetadata.isChildOf(program)) {
                                copyMetadata.addParent(program);
                                workspaceMetadata.get().storeDocumentMetadata(copyMetadata);
                            }
                            // Clears stale diagnostics on the included copy; new errors for it are
                            // published after compilation ends.
                            resetPublishDiagnosticsParams(copyUri);
                        });
                    }, errorEvent -> {
                        try {
                            // Errors with no source reference, or with an empty source id, are
                            // attributed to the program itself by name.
                            String sourceId = (errorEvent.getSourceReference() != null && !errorEvent.getSourceReference().getSourceId().equals("")) ? errorEvent.getSourceReference().getSourceId() : programName;
                            // One params object per source id, so all errors from the same program
                            // or copy collect in one list; copies are also remembered for
                            // directive highlighting.
                            PublishDiagnosticsParams diagnosticsParams = sourceIdToPublishDiagnosticsParams.computeIfAbsent(sourceId,
                                    key -> {
                                        PublishDiagnosticsParams params = new PublishDiagnosticsParams();
                                        // If the supplier returns null here, the resulting
                                        // exception is caught below and the event is only logged.
                                        Path path = sourceSupplier.apply(sourceId);
                                        params.setUri(path.toUri().toString());
                                        params.setDiagnostics(new ArrayList<>());
                                        if (JarikoUtils.isCopy(path.toString())) {
                                            copiesInError.add(path.toUri());
                                        }
                                        return params;
                                    });
                            List<Diagnostic> diagnostics = diagnosticsParams.getDiagnostics();
                            Diagnostic diagnostic = new Diagnostic();
                            diagnostics.add(diagnostic);
                            diagnostic.setMessage(JarikoUtils.clearErrorMessage(errorEvent.getError().getMessage()));
                            // Severity 1 is Error on the LSP DiagnosticSeverity scale.
                            diagnostic.setSeverity(1);
                            diagnostic.setSource(errorEvent.getErrorEventSource().name());
                            Point start = (errorEvent.getSourceReference() != null) ? errorEvent.getSourceReference().getPosition().getStart() : new Point(1, 0);
                            Point end = (errorEvent.getSourceReference() != null) ? errorEvent.getSourceReference().getPosition().getEnd() : new Point(1, 80);
                            Range range = new Range(new Position(start.getLine() - 1, start.getColumn()), new Position(end.getLine() - 1, end.getColumn()));
                            diagnostic.setRange(range);
                        } catch (Throwable e) {
                            LOGGER.error("Cannot handle errorEvent: " + errorEvent, e);
                        }
                    },
                    source -> {
                    });

            // copy error management
            if (!copiesInError.isEmpty()) {
                // Runs after compilation, so the directive marks go into the same map that is
                // cached and published below.
                highlightCopiesInclusionDirective(programMetadata, sourceSupplier, sourceIdToPublishDiagnosticsParams, copiesInError);
            }

            // With the map cached, later checks of this program republish these results without
            // compiling.
            programMetadata.setSourceIdToPublishDiagnosticsParams(sourceIdToPublishDiagnosticsParams);
            workspaceMetadata.get().storeDocumentMetadata(programMetadata);
        }
        // Publishes every source's diagnostics, copies included, after all the resets above.
        programMetadata.getSourceIdToPublishDiagnosticsParams().values().forEach(this::sendDiagnosticParams);
    }


    /**
     * For each copy with errors, adds an "Error in copy" diagnostic on the directive that includes
     * it, in each document above it.
     */
    private void highlightCopiesInclusionDirective(ProgramMetadata programMetadata, Function<String, Path> sourceSupplier, Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams, Set<URI> copiesInError) {
        copiesInError.forEach(copyURI -> {
            CopyMetadata copyMetadata = (CopyMetadata) workspaceMetadata.get().getDocumentMetadata(copyURI);

            if (copyMetadata != null) {
                try {
                    // The list holds the copy, then its copy ancestors found depth-first, then the
                    // program; each entry is paired with the one after it as child and parent.
                    List<DocumentMetadata> ascendants = getAscendantsAndItSelf(copyMetadata, programMetadata);
                    Iterator<DocumentMetadata> ascendantsIterator = ascendants.iterator();
                    ascendantsIterator.next(); // skip the first element of the list, which is the copy itself
                    ascendants.forEach(ascendant -> {
                        // Worked case: copy C included by copy B, included by program P, gives [C,
                        // B, P]; the pairs are C with B and B with P, and P pairs with null and is
                        // skipped.
                        DocumentMetadata parent = ascendantsIterator.hasNext() ? ascendantsIterator.next() : null;
                        if (parent != null) {
                            // Finds the directive by matching the child's name against the data of
                            // the parent's included copy links; with no match, that pair adds
                            // nothing.
                            Optional<DocumentLink<String>> documentLinkParent = parent.getIncludedCopyList().stream().filter(stringDocumentLink -> stringDocumentLink.getData().equals(ascendant.getName())).findFirst();
                            if (documentLinkParent.isPresent()) {
                                // Reuses the entry stored under the parent's name, or creates one
                                // whose URI comes from resolving that name through the source
                                // supplier.
                                PublishDiagnosticsParams publishDiagnosticsParams = sourceIdToPublishDiagnosticsParams.computeIfAbsent(parent.getName(),
                                        key -> {
                                            PublishDiagnosticsParams params = new PublishDiagnosticsParams();
                                            Path path = sourceSupplier.apply(key);
                                            params.setUri(path.toUri().toString());
                                            params.setDiagnostics(new ArrayList<>());
                                            return params;
                                        });

                                Diagnostic diagnostic = new Diagnostic();
                                publishDiagnosticsParams.getDiagnostics().add(diagnostic);

                                diagnostic.setMessage("Error in copy");
                                diagnostic.setRange(documentLinkParent.get().getRange());
                                diagnostic.setSeverity(1);
                            }
                        }
                    });
                } catch (Exception e) {
                    LOGGER.error("Cannot set diagnostics for ascendants of copy: " + copyURI, e);
                }
            }
        });
    }

    /**
     * The root program is added last in all cases, since populateAscendants adds only parents that
     * are copies.
     */
    private List<DocumentMetadata> getAscendantsAndItSelf(CopyMetadata copyMetadata, ProgramMetadata rootDocument) {
        List<DocumentMetadata> ascendants = new ArrayList<>();
        ascendants.add(copyMetadata);
        populateAscendants(ascendants, copyMetadata);
        ascendants.add(rootDocument);
        return ascendants;
    }

    private void populateAscendants(List<DocumentMetadata> ascendants, CopyMetadata copyMetadata) {
        // Follows every parent, not only those leading to this program, so a copy shared by
        // several programs brings in all of its copy ancestors.
        copyMetadata.getParents().forEach(parent -> {
            DocumentMetadata parentMetadata = workspaceMetadata.get().getDocumentMetadata(parent);
            if (parentMetadata instanceof CopyMetadata) {
                ascendants.add(parentMetadata);
                populateAscendants(ascendants, (CopyMetadata) parentMetadata);
            }
        });
    }

    /**
     * Publishing an empty list for a URI replaces whatever diagnostics the client shows for that
     * document.
     */
    void resetPublishDiagnosticsParams(URI uri) {
        PublishDiagnosticsParams params = new PublishDiagnosticsParams();
        params.setDiagnostics(new ArrayList<>());
        params.setUri(uri.toString());
        sendDiagnosticParams(params);
    }

    /**
     * Publishing failures are logged, not thrown, so loops over many documents keep going.
     */
    private void sendDiagnosticParams(PublishDiagnosticsParams params) {
        try {
            context.publishDiagnosticParams(params);
        } catch (IOException e) {
            LOGGER.error("Cannot send diagnostic information", e);
        }
    }

    /**
     * Rechecks every program already in the metadata whose file name matches the pattern, and
     * reports each handled URI to the callback.
     */
    void refreshDiagnosticParams(Consumer<URI> handledProgram) {
        // Disabled before the loop so that the per-program checks below do not open their own
        // progress.
        disableCheckProgramWorkDoneProgressFactoryCreation();
        AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory = new AtomicReference<>();
        try {
            workDoneProgressFactory.set(WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(context, true));
        } catch (IOException e) {
            LOGGER.error("Cannot create WorkDoneProgressFactory", e);
        }
        String title = "Scanning already indexed programs filtered by " + jardisSession.getBackgroundIndexingFilePattern();
        begin(workDoneProgressFactory.get(), title, "reset diagnostic params for all copy");
        LOGGER.info(title);
        // Clears every copy's diagnostics first; the program checks below republish copy errors
        // that are still found.
        workspaceMetadata.get().getCopiesMetadata(copyMetadata -> resetPublishDiagnosticsParams(copyMetadata.getURI()));
        List<ProgramMetadata> programMetadataList = new ArrayList<>();
        workspaceMetadata.get().getProgramsMetadata(programMetadata -> {
            // Filters on the bare file name: with pattern *.rpgle, PGM1.rpgle is kept and PGM1.txt
            // is dropped.
            if (JarikoUtils.uriToPath(programMetadata.getURI()).getFileName().toString().matches(backgroundIndexingRegexp)) {
                programMetadataList.add(programMetadata);
            }
        });
        AtomicInteger current = new AtomicInteger();
        int programs = programMetadataList.size();
        LOGGER.info("found programs: " + programs);
        programMetadataList.forEach(programMetadata -> {
            try {
                // Throws a RuntimeException, which the IOException handler does not catch, so a
                // stop or disabled indexing ends the whole loop after the progress has been
                // closed.
                allowBackgroundIndexing(workDoneProgressFactory);
                // Float division, then rounding: the first of 3 programs reports 33 and the last
                // reports 100. An empty list never enters the loop, so the divisor is never zero
                // here.
                int percentage = Math.round(100f * current.incrementAndGet() / programs);
                String checkingMessage = "[" + current.get() + "/" + programs + "] - Checking: " + JarikoUtils.extractProgramName(programMetadata.getURI());
                LOGGER.debug(checkingMessage);
                report(workDoneProgressFactory.get(), percentage, checkingMessage);
                String text = JarikoUtils.readUri(programMetadata.getURI());
                // Document links are created for each program before its syntax check.
                documentLinkProviderSupplier.get().createDocumentLinks(programMetadata.getURI(), text);
                checkDocumentSyntax(programMetadata.getURI(), text);
                // Reached only when the steps above finish without an IOException, so a program
                // whose text could not be read is not reported.
                handledProgram.accept(programMetadata.getURI());
            } catch (IOException e) {
                LOGGER.error("Cannot refresh diagnostic params for uri: " + programMetadata.getURI(), e);
            }
        });
        LOGGER.info("Diagnostic params for already indexed programs over");
        end(workDoneProgressFactory.get(), "");
    }


    /**
     * Lists files directly inside each workspace folder's rpg subfolder. It skips URIs in
     * alreadyRefreshedPrograms and names that do not match the pattern, then checks each remaining
     * program name once.
     */
    void refreshDiagnosticParamsOfWholeWorkspaces(Set<URI> alreadyRefreshedPrograms) {
        disableCheckProgramWorkDoneProgressFactoryCreation();
        AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory = new AtomicReference<>();
        try {
            workDoneProgressFactory.set(WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(context, true));
        } catch (IOException e) {
            LOGGER.error("Cannot create WorkDoneProgressFactory", e);
        }
        String titleMessage = "Scanning all rpg programs filtered by " + jardisSession.getBackgroundIndexingFilePattern() + " in the workspace: " + workspaceMetadata.get().getWorkspaceMetadataConfig().getWorkspaceFoldersPaths().stream().map(Path::toString).collect(Collectors.joining(","));
        LOGGER.info(titleMessage);
        begin(workDoneProgressFactory.get(), titleMessage, "");
        // Only the rpg child of each workspace folder is scanned, and Files.list does not descend
        // into subfolders.
        List<Path> rpgDirs = workspaceMetadata.get().getWorkspaceMetadataConfig().getWorkspaceFoldersPaths().stream().map(path -> path.resolve("rpg")).collect(Collectors.toList());
        LOGGER.info("Calculating number of programs to index in directories: " + rpgDirs.stream().map(Path::toString).collect(Collectors.joining(", ")));
        report(workDoneProgressFactory.get(), 0, "Calculating number of programs to index");

        // Files are sorted by path with an Italian collator, which with folder order sets the
        // checking order.
        Collator collator = Collator.getInstance(Locale.ITALIAN);
        // Keyed by program name in insertion order: if two folders hold a program with the same
        // name, only the first one listed is checked.
        Map<String, URI> programNameToUris = new LinkedHashMap<>();
        rpgDirs.forEach(rpgDir -> {
            // A folder without an rpg subfolder makes Files.list throw; that IOException is logged
            // and the other folders are still listed.
            try (Stream<Path> paths = Files.list(rpgDir)) {
                paths.sorted((o1, o2) -> collator.compare(o1.toString(), o2.toString())).filter(path -> !path.toFile().isDirectory()).map(Path::toUri).filter(programUri -> !alreadyRefreshedPrograms.contains(programUri)).filter(programUri->JarikoUtils.uriToPath(programUri).getFileName().toString().matches(backgroundIndexingRegexp)).forEach(programUri -> {
                    // Also checked while counting, so stopping the job aborts the listing phase
                    // too.
                    allowBackgroundIndexing(workDoneProgressFactory);
                    programNameToUris.computeIfAbsent(JarikoUtils.extractProgramName(programUri), pgmName -> programUri);
                });
            } catch (IOException e) {
                LOGGER.error("Cannot list " + rpgDir, e);
            }
        });
        AtomicInteger current = new AtomicInteger();
        // Number of distinct program names, used as the divisor for the percentages below.
        int programs = programNameToUris.keySet().size();
        report(workDoneProgressFactory.get(), 0, "Programs to index: " + programs);
        programNameToUris.values().forEach(programUri -> {
            try {
                allowBackgroundIndexing(workDoneProgressFactory);
                int percentage = Math.round(100f * current.incrementAndGet() / programs);
                String checkingMessage = "[" + current.get() + "/" + programs + "] - Checking: " + JarikoUtils.extractProgramName(programUri);
                LOGGER.debug(checkingMessage);
                report(workDoneProgressFactory.get(), percentage, checkingMessage);
                String text = JarikoUtils.readUri(programUri);
                documentLinkProviderSupplier.get().createDocumentLinks(programUri, text);
                checkDocumentSyntax(programUri, text);
            } catch (IOException e) {
                LOGGER.error("Cannot indexing " + programUri, e);
            }
        });
        LOGGER.info("Indexing of " + titleMessage + " over");
        end(workDoneProgressFactory.get(), "");
    }

    /**
     * Returns the Future from the cached worker pool; the boolean argument is true for programs
     * and false for copies, and the completion callback does nothing.
     */
    static Future submitAsyncSyntaxCheckingJob(JardisSession jardisSession, URI uri, Runnable runnable) {
        LOGGER.debug("submitAsyncSyntaxCheckingJob for uri: {}", uri);
        return LspServiceWorkers.submitJob(LspServiceWorkers.WorkerType.CachedPool, "submitAsyncSyntaxCheckingJob: " + uri, jardisSession, runnable, !JarikoUtils.isCopy(uri), completable -> {
        });
    }

    /**
     * Runs on the same cached pool as syntax checks, with the boolean argument always true.
     */
    static Future submitAsyncRefreshDiagnosticParamsJob(JardisSession jardisSession, Runnable runnable) {
        return LspServiceWorkers.submitJob(LspServiceWorkers.WorkerType.CachedPool, "submitAsyncRefreshDiagnosticParamsJob", jardisSession, runnable, true, completable -> {
        });
    }

    // Aborts the indexing by throwing when background indexing is disabled or the current job is stopped
    private void allowBackgroundIndexing(AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory) throws RuntimeException {
        // Once the job is stopped the flag stays false, so later refreshes also abort until
        // setBackgroundIndexing(true) is called.
        if (LspServiceWorkers.getCompletable() != null && LspServiceWorkers.getCompletable().isStopped()) {
            this.backgroundIndexing = false;
        }
        if (!backgroundIndexing) {
            LOGGER.info("Background indexing disabled");
            // Closes the progress report before throwing, so the client is not left with an open
            // progress.
            end(workDoneProgressFactory.get(), "Background indexing disabled");
            throw new RuntimeException("backgroundIndexing disabled");
        }
    }

}

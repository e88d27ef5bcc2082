/*
 * Static helpers that connect Jardis sessions to the Jariko RPG interpreter: they turn URIs and
 * paths into program names and copy ids, flatten parsed statements into source references, and
 * locate RPG and reload-metadata folders by walking workspaces. Those folder scans feed both the
 * default debuggee context factory and the per-session user program finders. The user finders are
 * pushed to the front of the finder list before the list is registered with the RPG system and a
 * DebuggingSourcesMgr is built. Several helpers read the JarikoLanguageConfig stored in the Jardis
 * settings, so that entry must be present first.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.jardis.core.Context;
import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.dap.handler.DebuggingSourcesMgr;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.handler.FileSystemWorkspaceMgr;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;
import com.telbetix.jardis.jariko.test.DOPED;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.interpreter.FileMetadata;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.CompositeStatement;
import com.telbetix.rpgparser.parsing.ast.Statement;
import com.telbetix.rpgparser.parsing.facade.CopyBlock;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;
import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.Rpg_systemKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.Pair;

/**
 * Utility for Jariko related stuff
 */
public class JarikoUtils {

    // Matches the position information appended to error messages
    private static final String AT_POSITION_REGEXP = "at:?\\s+Position\\(start=Line\\s+\\d+,\\s+Column\\s+\\d+,\\s+end=Line\\s+\\d+,\\s+Column\\s+\\d+\\)";

    /**
     * Extract the name of RPG program from source path or copy path.
     */
    public static String extractProgramName(URI uri) {
        return extractProgramName(uriToPath(uri).toString());
    }

    public static String extractProgramName(String pathOrName) {
        // Backslashes become '/' so Windows-style names split into elements on any platform.
        Path path = FileSystems.getDefault().getPath(pathOrName.replaceAll("\\\\", "/"));
        String name = path.getFileName().toString();
        // Only the first '.rpgle' occurrence is cut, and only when the name ends with it:
        // 'C:\src\foo.rpgle' gives 'FOO', while 'foo.txt' gives 'FOO.TXT'.
        if (name.endsWith(".rpgle")) {
            return name.substring(0, name.indexOf(".rpgle")).toUpperCase();
        } else {
            return name.toUpperCase();
        }
    }

    public static boolean isCopy(URI uri) {
        return isCopy(uriToPath(uri).toString());
    }

    public static Path uriToPath(URI uri) {
        // On Windows, Paths.get(uri) handles drive letters. Elsewhere only the URI's decoded path
        // is used, so the scheme and authority play no part.
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            return Paths.get(uri);
        } else {
            return Paths.get(uri.getPath());
        }
    }

    public static String readUri(URI uri) throws java.io.IOException {
        // Reads the whole file at once and decodes it as UTF-8 whatever the platform charset is.
        return new String(Files.readAllBytes(uriToPath(uri)), StandardCharsets.UTF_8);
    }

    /**
     * Test if supplied path points to a copy source file, that is if the name of
     * its parent folder is 'qapigen', 'qilegen' or 'qprogen' (case insensitive).
     */
    public static boolean isCopy(String pathOrName) {
        return isCopy(pathOrName, null, null);
    }

    public static String extractCopyName(URI uri) {
        return extractCopyName(uriToPath(uri).toString());
    }

    public static String extractCopyName(String pathOrName) {
        return extractCopyId(pathOrName).toString();
    }

    public static CopyId extractCopyId(String pathOrName) {
        // The atomic references only serve as holders that the method references below can fill;
        // no concurrency is involved.
        AtomicReference<String> member = new AtomicReference<>();
        AtomicReference<String> file = new AtomicReference<>();
        if (isCopy(pathOrName, file::set, member::set)) {
            // The library part of the CopyId is left null; for '/ws/qilegen/foo.rpgle' this yields
            // file 'QILEGEN' and member 'FOO'.
            return new CopyId(null, file.get(), member.get());
        } else {
            throw new IllegalArgumentException(pathOrName + " is not a copy");
        }
    }

    private static boolean isCopy(String pathOrName, Consumer<String> fileFound, Consumer<String> memberFound) {
        // Commas also become separators, so the 'FILE,MEMBER' form of copy names, such as
        // 'QILEGEN,FOO', splits into two elements just like a path.
        Path path = FileSystems.getDefault().getPath(pathOrName.replaceAll("[\\\\,]", "/"));
        // A single element such as 'FOO' cannot name both a file and a member, so it is never
        // treated as a copy.
        if (path.getNameCount() >= 2) {
            String file = path.getName(path.getNameCount() - 2).toString().toUpperCase();
            String member = path.getName(path.getNameCount() - 1).toString().toUpperCase();
            boolean isCopy = JarikoLanguageConfig.CopyFileName.isCopy(file);
            if (isCopy) {
                if (fileFound != null) {
                    fileFound.accept(file);
                }
                if (memberFound != null) {
                    // Strips one trailing extension made of word characters, so 'FOO.RPGLE'
                    // becomes 'FOO' and 'FOO' stays as is. The consumers are called only when the
                    // parent folder matched.
                    memberFound.accept(member.replaceFirst("\\.\\w+$", ""));
                }
            }
            return isCopy;
        } else {
            return false;
        }
    }

    public static JarikoLanguageConfig getJarikoLanguageConfig(Context context) {
        // The settings entry must hold a JarikoLanguageConfig; any other type fails with
        // ClassCastException.
        return (JarikoLanguageConfig) context.getJardisConfiguration().getSettings().get("com.telbetix.jardis.jariko.commons.jarikoConfig");
    }

    public static WorkspaceMgr createWorkspaceMgr(Context context, JardisSession jardisSession) {
        JarikoLanguageConfig config = JarikoUtils.getJarikoLanguageConfig(context);
        // This workspaceManager is used to provide only some kind of Rpg autocompletion
        // at the moment so we can put a dummy one when there is not local workspace
        return config.getLocalWorkspace() == null ? new WorkspaceMgr() {
        } : new FileSystemWorkspaceMgr(Paths.get(config.getLocalWorkspace()), jardisSession);
    }

    /**
     * Pre-order and depth-first: each statement is added before the statements in its body,
     * recursively, so nested statements follow right after their parent.
     */
    private static void addStatement(List<Statement> statements, Statement statement) {
        statements.add(statement);
        if (statement instanceof CompositeStatement) {
            CompositeStatement compositeStatement = (CompositeStatement) statement;
            compositeStatement.getBody().forEach(e -> addStatement(statements, e));
        }
    }

    /**
     * Extract all statements from compilation unit as list of source references.
     * Nested statement are flatten to the list.
     *
     * @param compilationUnit compilation unit to search
     * @param pgmName         pgm name to which the statement is referred
     * @return list of source references relative to all the statements in
     * compilation unit
     */
    public static List<SourceReference> getStatements(CompilationUnit compilationUnit, String pgmName) {
        List<Statement> explodeStatements = new ArrayList<>();
        // Main statements come first, then the statements of each subroutine in turn.
        compilationUnit.getMain().getStmts().forEach(e -> addStatement(explodeStatements, e));
        compilationUnit.getSubroutines().forEach(subroutine -> subroutine.getStmts().forEach(e -> addStatement(explodeStatements, e)));
        return explodeStatements.stream()
                .map(statement -> {
                    // Every statement must carry a position; a missing one throws
                    // NullPointerException.
                    int line = Objects.requireNonNull(statement.getPosition()).getStart().getLine();
                    // The first value of the pair becomes the reference's line. A null copy block
                    // gives a Program reference under pgmName; otherwise the result is a Copy
                    // reference named by the block's copy id string.
                    Pair<Integer, CopyBlock> relativeLine = Objects.requireNonNull(compilationUnit.getCopyBlocks()).relativeLine(line);
                    if (relativeLine.component2() == null) {
                        return new SourceReference(SourceReferenceType.Program, pgmName, relativeLine.getFirst());
                    } else {
                        return new SourceReference(SourceReferenceType.Copy, relativeLine.getSecond().getCopyId().toString(), relativeLine.getFirst());
                    }
                })
                .collect(Collectors.toList());
    }

    public static Function<JardisSession, JarikoDebugeeContext> createDefaultContextSupplier(Path localWorkspace) {
        return jardisSession -> {
            // Each call builds a separate Configuration, interop setup, finder list and metadata
            // cache for the session. Folders are taken from localWorkspace, or from the session's
            // workspace folders when it is null.
            Configuration configuration = new Configuration();
            Options options = new Options();
            configuration.setOptions(options);

            // Add the package of DOPED as java interop package
            JavaSystemInterface javaSystemInterface = new JavaSystemInterface();
            javaSystemInterface.addJavaInteropPackage(DOPED.class.getPackage().getName());

            List<RpgProgramFinder> finders = new ArrayList<>();
            getRpgPaths(localWorkspace, jardisSession).forEach(rpgPath -> finders.add(new UserProgramFinder(rpgPath)));

            // The empty map passed here becomes the metadata lookup cache of this context only.
            configuration.setReloadConfig(createReloadConfig(localWorkspace, jardisSession, new HashMap<>()));

            return new JarikoDebugeeContext(configuration, javaSystemInterface, finders);
        };
    }

    /**
     * It returns a supplier that will return a Path containing the full path of the program or copy requested
     * and taking care of checking if it is a copy or a program.
     *
     * @param searchPaths is a list of Program finders: paths where to search for rpg program
     */
    public static Function<String, Path> sourcePathSupplier(List<RpgProgramFinder> searchPaths) {
        return name -> {
            AtomicReference<Path> path = new AtomicReference<>();
            // Only directory-based finders take part. The list order sets priority, because the
            // first finder that yields a path wins and later ones are skipped.
            searchPaths.stream()
                    .filter(rpgProgramFinder -> rpgProgramFinder instanceof DirRpgProgramFinder)
                    .collect(Collectors.toList())
                    .forEach(rpgProgramFinder -> {
                        DirRpgProgramFinder dirRpgProgramFinder = (DirRpgProgramFinder) rpgProgramFinder;
                        Path finderPath = Objects.requireNonNull(dirRpgProgramFinder.getDirectory()).toPath();
                        if (path.get() == null) {
                            // Search if it is a copy
                            if (name.contains(",")) {
                                // A comma marks a copy: 'QILEGEN,FOO' gives file 'QILEGEN' and
                                // member 'FOO'. If findCopy succeeds, the returned path is derived
                                // from the copy id relative to that finder's directory.
                                String file = name.substring(0, name.indexOf(","));
                                String member = name.substring(name.indexOf(",") + 1);
                                CopyId copyId = new CopyId(null, file, member);
                                if (rpgProgramFinder.findCopy(copyId) != null) {
                                    path.set(Objects.requireNonNull(Rpg_systemKt.toFile(copyId, finderPath.toFile())).toPath());
                                }
                            } else {
                                // Programs are looked up as the uppercased name plus '.rpgle', so
                                // 'foo' checks FOO.rpgle in the finder's directory.
                                String fileName = name.toUpperCase() + ".rpgle";
                                if (finderPath.resolve(fileName).toFile().exists()) {
                                    path.set(finderPath.resolve(fileName));
                                }
                            }
                        }
                    });
            // Null when no finder matched.
            return path.get();
        };
    }

    public static void addUserPathsOnTheTopOfProgramFinders(List<RpgProgramFinder> programFinders, String localWorkspace, JardisSession jardisSession) {

        // Paths already covered by a UserProgramFinder are collected here so that repeated calls
        // do not add duplicates.
        List<Path> userProgramFindersPaths = programFinders.stream()
                .filter(programFinder -> programFinder instanceof UserProgramFinder)
                .map(programFinder -> ((UserProgramFinder) programFinder).getPath())
                .collect(Collectors.toList());

        // Set or reset the start position
        AtomicInteger headPosition = new AtomicInteger(0);

        // Scenario 1: local workspace
        // For the moment the workspace could be NOT present

        List<Path> userPaths = new ArrayList<>();
        if (localWorkspace != null) {
            // With a local workspace only <workspace>/users/<os user>/rpg is used. getPaths skips
            // the users tree, so this is the only way user folders enter in that mode.
            Path userPath = Paths.get(localWorkspace).resolve("users").resolve(jardisSession.getOsUser()).resolve("rpg");
            // The user path is added only if it exists
            if (Files.exists(userPath)) {
                userPaths.add(userPath);
            }
        }
        // Scenario 2: the client wants to work on one or more workspaces
        else {
            // Without a local workspace, every 'rpg' folder found in the session's own workspace
            // folders counts as a user path.
            userPaths.addAll(JarikoUtils.getRpgPaths(null, jardisSession));
        }

        // Now I have to load only the paths concerning the selected workspaces
        userPaths.stream()
                .filter(rpgPath -> !userProgramFindersPaths.contains(rpgPath))
                .forEach(rpgPath -> {
                    try {
                        // Inserting at 0, 1, 2 and so on keeps the user paths in their found order
                        // while placing all of them ahead of the finders already present.
                        programFinders.add(headPosition.getAndIncrement(), new UserProgramFinder(rpgPath));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * This method is used in order to validate the jardisSession
     */
    public static void validateJardisSession(Context context, JardisSession jardisSession) throws IllegalStateException {
        // This protects getSourceSupplier, which maps paths only into the first user workspace
        // folder and would ignore any others.
        if (getJarikoLanguageConfig(context).getLocalWorkspace() != null && jardisSession.getUserWorkspaceFolders().size() > 1) {
            throw new IllegalStateException("Jardis is set to work with local workspace. In this case your workspace, which currently is " +
                    " composed by: " + jardisSession.getUserWorkspaceFolders() + " is wrong because cannot contain more than one folder");
        }
    }

    public static List<Path> getRpgPaths(Path localWorkspace, JardisSession jardisSession) {
        // The folder name to search for comes from the session's mapping for the RPG language id.
        return getPaths(localWorkspace, jardisSession, jardisSession.getPathByLanguageId().apply(JardisConsts.LanguageId.RPG));
    }

    private static ReloadConfig createReloadConfig(Path localWorkspace, JardisSession jardisSession, Map<String, Optional<File>> cache) {
        List<File> metadataDirs = getReloadMetadataPaths(localWorkspace, jardisSession).stream()
                .map(Path::toFile)
                .collect(Collectors.toList());

        // No database connections are configured; file metadata comes only from files found in the
        // reload-metadata folders.
        List<ConnectionConfig> configs = new ArrayList<>();

        return new ReloadConfig(new DBNativeAccessConfig(configs), dbfile -> {

            // computeIfAbsent stores empty results too, so a missing file is searched only once
            // per cache and never again. The cache holds the File, so each call reopens and parses
            // it.
            Optional<File> found = cache.computeIfAbsent(dbfile, key -> findMetadata(metadataDirs, key));
            if (found.isPresent()) {
                try (InputStream in = Files.newInputStream(found.get().toPath())) {
                    return FileMetadata.createInstance(in);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                throw new RuntimeException("Cannot file metatada for: " + dbfile);
            }

        });
    }

    private static List<Path> getReloadMetadataPaths(Path localWorkspace, JardisSession jardisSession) {
        return getPaths(localWorkspace, jardisSession, "reload-metadata");
    }

    private static List<Path> getPaths(Path localWorkspace, JardisSession jardisSession, String pathComponent) {
        // A non-null local workspace replaces the session's folders entirely, and roots that do
        // not exist are skipped rather than failing.
        List<Path> workspaceFolders = localWorkspace != null ? Collections.singletonList(localWorkspace) : jardisSession.getUserWorkspaceFoldersPaths();
        List<Path> rpgPaths = new ArrayList<>();

        try {
            for (Path workspace : workspaceFolders) {
                if (Files.exists(workspace)) {
                    try (Stream<Path> paths = Files.walk(workspace)) {
                        // Keeps directories whose path relative to the root does not start with
                        // the text 'users', so a top-level 'usersdata' is excluded too, and whose
                        // own name equals pathComponent exactly.
                        paths.filter(path -> path.toFile().isDirectory() && !workspace.relativize(path).toString().startsWith("users"))
                                .filter(path -> path.getFileName().toString().equals(pathComponent))
                                .sorted()
                                .forEach(rpgPaths::add);
                    }
                }
            }
            return rpgPaths;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void removeUserProgramFinders(List<RpgProgramFinder> programFinders) {
        List<RpgProgramFinder> userProgramFinders = programFinders.stream()
                .filter(programFinder -> programFinder instanceof UserProgramFinder)
                .collect(Collectors.toList());
        // Removes every UserProgramFinder, which undoes addUserPathsOnTheTopOfProgramFinders and
        // leaves the other finders in place.
        programFinders.removeAll(userProgramFinders);
    }

    public static String clearErrorMessage(String errorMessage) {
        return errorMessage.replaceAll(AT_POSITION_REGEXP, "");
    }

    /**
     * Creates the MD5 Hash of the given input string. The MD5 algorithm will
     * produce a 128-bit output. So the output string will have 32
     * hexadecimal characters.
     *
     * @param input the input text which needs to be hashed
     * @return the MD5 hash of the input string
     * @throws NoSuchAlgorithmException if MD5 is not available
     */
    public static String createMD5Hash(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The string is encoded with the platform default charset before hashing.
        byte[] messageDigest = md.digest(input.getBytes());
        return convertToHex(messageDigest);
    }

    /**
     * It returns your debugging src manager to fetch sources during Jariko runtime
     */
    public static DebuggingSourcesMgr createDebuggingSrcMgr(com.telbetix.jardis.core.dap.handler.Context context, JardisSession jardisSession) {
        JarikoLanguageConfig jarikoConfig = JarikoUtils.getJarikoLanguageConfig(context);
        // Builds the context through the configured supplier, so setLaunchedProgramContextSupplier
        // must have run first.
        JarikoDebugeeContext jarikoDebugeeContext = jarikoConfig.createLaunchedProgramContext(jardisSession);
        return createDebuggingSrcMgr(context, jarikoDebugeeContext, jardisSession);
    }

    /**
     * It returns your debugging src manager to fetch sources during Jariko runtime
     */
    public static DebuggingSourcesMgr createDebuggingSrcMgr(com.telbetix.jardis.core.dap.handler.Context context,
                                                            JarikoDebugeeContext jarikoDebugeeContext, JardisSession jardisSession) {
        JarikoLanguageConfig jarikoConfig = JarikoUtils.getJarikoLanguageConfig(context);
        // User folders are inserted at the front of the context's own finder list, which is
        // changed in place. This happens before that list is handed to the RPG system, so the user
        // finders precede the others there.
        JarikoUtils.addUserPathsOnTheTopOfProgramFinders(jarikoDebugeeContext.getProgramFinders(), jarikoConfig.getLocalWorkspace(), jardisSession);
        Function<String, Source> sourceSupplier = jarikoConfig.getSourceSupplier(jardisSession.getUserWorkspaceFolders(), jarikoDebugeeContext);

        jarikoDebugeeContext.getJavaSystemInterface().getRpgSystem().addProgramFinders(jarikoDebugeeContext.getProgramFinders());
        // Turns on debugging information in this context's interpreter options.
        jarikoDebugeeContext.getConfiguration().getOptions().setDebuggingInformation(true);

        return new DebuggingSourcesMgr(jarikoDebugeeContext, sourceSupplier);

    }

    private static String convertToHex(byte[] messageDigest) {
        // Signum 1 reads the digest as unsigned, so a first byte of 0x80 or more does not produce
        // a negative number.
        BigInteger bigint = new BigInteger(1, messageDigest);
        String hexText = bigint.toString(16);
        // Now we need to zero pad it if you actually want the full 32 chars.
        while (hexText.length() < 32) {
            hexText = "0".concat(hexText);
        }
        return hexText;
    }

    private static Optional<File> findMetadata(List<File> metadataDirs, String dbfile) {
        // Lists only the files directly inside each folder. A folder that cannot be listed makes
        // listFiles return null, which throws NullPointerException.
        return metadataDirs.stream()
                .flatMap(dir -> Arrays.stream(Objects.requireNonNull(dir.listFiles())))
                .filter(file -> file.getName().replace(".json", "").equalsIgnoreCase(dbfile))
                .findFirst();
    }
}

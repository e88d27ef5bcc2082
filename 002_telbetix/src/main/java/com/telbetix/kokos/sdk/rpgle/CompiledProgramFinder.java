package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.Api;
import com.telbetix.rpgparser.parsing.ast.ApiDescriptor;
import com.telbetix.rpgparser.parsing.ast.ApiId;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.utils.Format;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds an RPG program by compiling its source into a .bin file under the tmp directory and
 * loading that binary. Returning null lets the next finder in the list try. Copies and APIs are
 * never served by this finder.
 */
public class CompiledProgramFinder implements RpgProgramFinder {
    private static final Logger LOGGER = LoggerFactory.getLogger(CompiledProgramFinder.class.getName());

    private final ExecutionContext context;

    public CompiledProgramFinder(ExecutionContext context) {
        this.context = context;
    }

    @Override
    public RpgProgram findRpgProgram(@NotNull  String programName) {
        try (TelbetixSpan findProgramSpan = new TelbetixSpan()) {
            findProgramSpan.startSpan("CompiledProgramFinder - Find program " + programName);
            // look for an alias
            String concreteProgramName = context.getApp().getRegistry().getRpgProgramsAliases().getOrDefault(programName, programName);
            // pick out the first lib
            SourceLibrary lib = !context.getApp().getLibraries().isEmpty() ? context.getApp().getLibraries().values().iterator().next() : null;

            // Only the presence of a library is checked here: an app with no libraries fails
            // before any path is built.
            if (lib == null) {
                throw new RuntimeException("No libraries found");
            }

            // The environment name is the first directory below BASE_TMP_DIR. With a blank name,
            // Paths.get would drop it and binaries would land directly in BASE_TMP_DIR/JASRC.
            if (context.getUser().getApp().isBlank()) {
                throw new RuntimeException("Environment key cannot be empty");
            }

            Consumer<Boolean> onSkipped = skipped -> {
                if (!skipped) {
                    LOGGER.debug("Compiling {}", concreteProgramName);
                } else {
                    LOGGER.debug("Program {} already compiled", concreteProgramName);
                }
            };
            /* - The path can be:
                tmp/<env>/<user>/JASRC/<program>.bin
                if the application has the "develop" mode active
                tmp/<env>/JASRC/<program>.bin
                if the application does not have the "develop" mode active
            */
            Path compiledSourcePath;
            // In develop mode each user gets a separate JASRC folder, so one user's compiled
            // output never replaces another's.
            if (context.getApp().getDevelop()) {
                compiledSourcePath = MicroExecutorBaseConfiguration
                        .BASE_TMP_DIR
                        .resolve(Paths.get(context.getUser().getApp(), context.getUser().getUsername(),"JASRC"));
            } else {
                compiledSourcePath = MicroExecutorBaseConfiguration
                        .BASE_TMP_DIR
                        .resolve(Paths.get(context.getUser().getApp(),"JASRC"));
            }
            // A failure to create the directory is rethrown unchecked, because nothing can be
            // compiled without it.
            if (!Files.exists(compiledSourcePath)) {
                try {
                    Files.createDirectories(compiledSourcePath);
                } catch (IOException e) {
                    throw new RuntimeException("Unable to create bin directory", e);
                }
            }

            // The alias-resolved name is used, e.g. program "FOO" gives .../JASRC/FOO.bin.
            Path filePath = compiledSourcePath.resolve(concreteProgramName+".bin");

            InputStream binInputStream = null;
            InputStream srcInputStream = null;
            try {
                // Compile the source into <program>.bin if needed, then load it
                LOGGER.debug("Loading {}", filePath);
                // look for the source in the libraries
                Path srcFilePath = SourceManager.findFilePath(context.getApp().getLibraries(),
                        Paths.get("JASRC", concreteProgramName + ".rpgle"));
                // A source found in the app libraries takes precedence. Only when none is found is
                // the classpath copy under /libraries/std/JASRC used.
                if (srcFilePath != null) {
                    try {
                        // File.lastModified returns 0 for a missing file, so a .bin that was never
                        // compiled is passed with timestamp 0.
                        long srcLastModified = srcFilePath.toFile().lastModified();
                        KokosRpgleConfiguration.getInstance().getRpgCompilerMgr()
                                .compile(new RpgCompilerMgr.ResourceInfo(srcFilePath, srcLastModified),
                                        new RpgCompilerMgr.ResourceInfo(filePath, filePath.toFile().lastModified()),
                                        Format.BIN,
                                        false,
                                        List.of(new ProgramFinder(context.getApp())),
                                        onSkipped);
                        binInputStream = new FileInputStream(filePath.toFile());
                        return RpgProgram.Companion.fromInputStream(binInputStream, concreteProgramName, SourceProgram.BINARY);
                    } catch (Exception e) {
                        // Any compile or load error is only logged. Execution falls through to
                        // return null so a later finder can interpret the source.
                        LOGGER.warn("Compilation error of {} this program will be interpreted", concreteProgramName, e);
                    }
                } else {
                    // The leading slash makes getResource search from the classpath root.
                    Path resourcePath = Paths.get("/libraries", "std", "JASRC",concreteProgramName + ".rpgle");
                    try {
                        KokosRpgleConfiguration.getInstance().getRpgCompilerMgr()
                                .compile(new RpgCompilerMgr.ResourceInfo(resourcePath, getResourceLastModified(resourcePath.toString())),
                                        new RpgCompilerMgr.ResourceInfo(filePath, filePath.toFile().lastModified()),
                                        Format.BIN,
                                        false,
                                        List.of(new ProgramFinder(context.getApp())),
                                        onSkipped);
                        binInputStream = new FileInputStream(filePath.toFile());
                        return RpgProgram.Companion.fromInputStream(binInputStream, concreteProgramName, SourceProgram.BINARY);
                    } catch (Exception ex) {
                        LOGGER.warn("Error during loading " + resourcePath + " as a resource", ex);
                    }

                }
            } finally {
                // By the time this runs, fromInputStream has already produced the return value, so
                // closing the stream cannot affect it.
                if (binInputStream != null) {
                    try {
                        binInputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (srcInputStream != null) {
                    try {
                        srcInputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }


            // Reached when compiling or loading failed; null means "not found here".
            return null;
        }
    }

    /**
     * Retrieves the last modified time of a resource file, whether it is inside a JAR or in the file system.
     *
     * @param resourcePath The path of the resource, e.g., "/libraries/std/JASRC/<program>.rpgle"
     * @return The last modified time in milliseconds since epoch.
     * @throws Exception If an error occurs or the resource is not found.
     */
    private long getResourceLastModified(String resourcePath) throws Exception {
        // Replace backslashes with forward slashes for Windows paths
        resourcePath = resourcePath.replace("\\", "/");

        // Get the resource URL
        URL resourceURL = getClass().getResource(resourcePath);
        if (resourceURL == null) {
            throw new IllegalArgumentException("Resource not found: " + resourcePath);
        }

        // Check if the resource is in a JAR (jar:file: protocol) or in the file system (file: protocol)
        String protocol = resourceURL.getProtocol();
        // For a jar URL the path looks like "file:/opt/app.jar!/libraries/...". The file URI
        // before "!" gives "/opt/app.jar", its escapes such as %20 decoded.
        if ("jar".equals(protocol)) {
            // Resource is inside a JAR file
            String jarPath = new File(URI.create(resourceURL.getPath().substring(0, resourceURL.getPath().indexOf("!")))).getPath(); // Extract the JAR file path

            try (JarFile jarFile = new JarFile(jarPath)) {
                // Ensure the entry path does not start with a "/" for JAR resources
                String entryPath = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;

                // Get the resource entry and retrieve its modification time
                JarEntry entry = jarFile.getJarEntry(entryPath);
                if (entry == null) {
                    throw new IllegalArgumentException("Entry not found in JAR: " + resourcePath);
                }
                // JarEntry.getTime returns -1 when the entry carries no time.
                return entry.getTime(); // Return the last modified time in milliseconds
            }

        } else if ("file".equals(protocol)) {
            // Resource is in the file system
            return new File(resourceURL.toURI()).lastModified();

        } else {
            // Any other URL protocol throws, and the caller logs it and returns null.
            throw new IllegalArgumentException("Resource is not in a JAR or file protocol.");
        }
    }

    /**
     * Returning null here, and in the two methods below, leaves copies and APIs to the other
     * finders.
     */
    @Override
    public Copy findCopy(@NotNull CopyId copy) {
        return null;
    }

    @Override
    public Api findApi(@NotNull ApiId apiId) {
        return null;
    }

    @Override
    public ApiDescriptor findApiDescriptor(@NotNull ApiId apiId) {
        return null;
    }
}

package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.val;

@DocsService(name = "KS_191_05A", description = "DSL library Handler")
public class KS_191_05A extends KokosService {

    /**
     * Restores the specified DSL library in the workspace to the given branch.
     *
     * <p>This service finds the targeted DSL library within the current workspace and executes
     * commands to reset it to the specified Git branch, ensuring it's properly cloned from Git.
     *
     * @param fun     The function object containing the library name in OBJ 1 and the branch name in OBJ 2
     * @param context The execution context
     * @throws Exception if the library or branch is blank, if the library is not found in the workspace, or if there's an error executing the Git commands
     */
    @ServiceMethod(value = "RST.DSL")
    @DocsServiceMethod(component = "FBK", description = "Reset a specified DSL library in workspace", function = "RST.DSL",
            obj1 = @DocsServiceParam(param = ";;[K1]", description = "The name of DSL library (i.e kokos-dsl)"),
            obj2 = @DocsServiceParam(param = ";;[K1]", description = "The branch to restore"))
    public void restoreDSLLibrary(Fun fun, ExecutionContext context) throws Exception {
        val libraryName = fun.getObj1().getK();
        val branch = fun.getObj2().getK();

        if (libraryName.isBlank()) {
            throw new Exception("Library name in object 1 was not found");
        } else if (branch.isBlank()) {
            throw new Exception("Branch name in object 2 was not found");
        }

        SourceLibrary library = context.getApp().getLibraries().values().stream()
                .filter(l -> l.getPath().toString().endsWith(libraryName))
                .findFirst()
                .orElse(null);

        if (library == null) {
            throw new Exception(libraryName + " not found in library list. Remember that you can reset only your workspace libraries");
        }

        if (!Files.exists(library.getPath().resolve(".git"))) {
            throw new Exception(String.format("Unable to find directory %s, was it cloned from a git repository?", library.getPath()));
        }

        // register the library as a git safe directory
        executeCommand(new String[]{"git", "config", "--global", "--add", "safe.directory", library.getPath().toString()}, library.getPath());
        executeCommand(new String[]{"git", "fetch", "origin"}, library.getPath());
        executeCommand(new String[]{"git", "checkout", "-f", branch, "--"}, library.getPath());
        executeCommand(new String[]{"git", "reset", "--hard", "origin/" + branch}, library.getPath());
        executeCommand(new String[]{"git", "clean", "-fd"}, library.getPath());

        writeMessage(TelbetixMessageBuilder
                .builder()
                .message("Library " + libraryName + " restored successfully")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build());
    }

    /**
     * Executes a command in a specified directory.
     *
     * @param command   the command and its arguments
     * @param directory the directory in which to run the command, or null for the current default directory
     * @throws Exception if the command execution fails or returns a non-zero exit code
     */
    private static void executeCommand(final String[] command, final Path directory) throws Exception {
        final ProcessBuilder processBuilder = new ProcessBuilder();
        if (directory != null) {
            processBuilder.directory(directory.toFile());
        }
        processBuilder.command(command);
        // The output is not read, so it is discarded rather than left to fill a pipe.
        processBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);

        final Process process = processBuilder.start();
        int exitCode = process.waitFor();

        if (exitCode != 0) {
            throw new Exception("Command failed with exit code " + exitCode);
        }
    }
}

/*
 * Lists the commands the server runs on request, each with a display title and a code action kind.
 * The static helpers turn the constants into a list of command names, a list of kinds, or a
 * filtered subset.
 */
package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.core.lsp.model.CodeActionKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public enum RemoteCommand {
    format("Format code", CodeActionKind.Source),
    checkIncludingPrograms("Check syntax for programs including copy",
            CodeActionKind.Source), //TODO CodeActionKind is correct?
    getSessionInfo("Get session info", CodeActionKind.Source),
    getJardisInfo("Get Jardis info", CodeActionKind.Source),
    getSource("Get raw source", CodeActionKind.Source),
    getAst("Get AST", CodeActionKind.Source),
    getMetadata("Get Metadata", CodeActionKind.Source),
    deleteCache("Delete cache", CodeActionKind.Source),
    startBackgroundIndexing("Start background indexing", CodeActionKind.Source),
    stopBackgroundIndexing("Stop background indexing", CodeActionKind.Source);

    private final String title;
    private final CodeActionKind codeActionKind;

    RemoteCommand(String title, CodeActionKind codeActionKind) {
        this.title = title;
        this.codeActionKind = codeActionKind;
    }

    /**
     * The command string is the constant's own name, e.g. getAst yields "getAst", so renaming a
     * constant changes the string clients must send.
     */
    public String getCommand() {
        return this.name();
    }

    public String getTitle() {
        return title;
    }

    public CodeActionKind getCodeActionKind() {
        return codeActionKind;
    }

    /**
     * Names come out in declaration order, one per constant.
     */
    public static List<String> getCommands() {
        List<String> commands = new ArrayList<>();
        for (RemoteCommand remoteCommand : RemoteCommand.values()) {
            commands.add(remoteCommand.getCommand());
        }
        return commands;
    }

    /**
     * Holds one entry per constant with duplicates kept, so with the ten constants above the list
     * contains Source ten times.
     */
    public static List<CodeActionKind> getCodeActionKinds() {
        List<CodeActionKind> kinds = new ArrayList<>();
        for (RemoteCommand remoteCommand : RemoteCommand.values()) {
            kinds.add(remoteCommand.getCodeActionKind());
        }
        return kinds;
    }

    /**
     * Keeps declaration order and builds a new list on each call. The predicate decides for each
     * constant whether it is offered.
     */
    public static List<RemoteCommand> getAvailableCommands(Predicate<RemoteCommand> available) {
        return Arrays.stream(RemoteCommand.values())
                .filter(available).collect(Collectors.toList());
    }
}

/*
 * Builds the LSP data the server sends to the client: the capability set for the initialize reply,
 * and a dynamic registration that asks the client to watch files by extension. Both methods create
 * fresh object graphs on each call and share no state.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.CompletionOptions;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesRegistrationOptions;
import com.telbetix.jardis.core.lsp.model.FileOperationFilter;
import com.telbetix.jardis.core.lsp.model.FileOperationPattern;
import com.telbetix.jardis.core.lsp.model.FileOperationRegistrationOptions;
import com.telbetix.jardis.core.lsp.model.FileSystemWatcher;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.Registration;
import com.telbetix.jardis.core.lsp.model.RegistrationParams;
import com.telbetix.jardis.core.lsp.model.SaveOptions;
import com.telbetix.jardis.core.lsp.model.ServerCapabilities;
import com.telbetix.jardis.core.lsp.model.TextDocumentSyncKind;
import com.telbetix.jardis.core.lsp.model.TextDocumentSyncOptions;
import com.telbetix.jardis.core.lsp.model.WatchKind;
import com.telbetix.jardis.core.lsp.model.WorkspaceFoldersServerCapabilities;
import com.telbetix.jardis.core.lsp.model.WorkspaceServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class LspHandlersUtils {

    public static ServerCapabilities createServerCapabilities(InitializeParams initializeParams) {
        ServerCapabilities serverCapabilities = new ServerCapabilities();

        // Incremental sync means didChange carries edits rather than the whole text. Open, close
        // and save notifications are requested, with the full text included on save.
        TextDocumentSyncOptions textDocumentSync = new TextDocumentSyncOptions();
        serverCapabilities.setTextDocumentSync(textDocumentSync);
        textDocumentSync.setChange(TextDocumentSyncKind.INCREMENTAL);
        textDocumentSync.setOpenClose(true);
        SaveOptions saveOptions = new SaveOptions();
        textDocumentSync.setSave(saveOptions);
        saveOptions.setIncludeText(true);

        CompletionOptions completionOptions = new CompletionOptions();
        serverCapabilities.setCompletionProvider(completionOptions);
        // With resolve enabled, the client may follow up with completionItem/resolve, which is
        // dispatched to onCompletionResolve.
        completionOptions.setResolveProvider(true);

        serverCapabilities.setWorkspace(new WorkspaceServer());
        serverCapabilities.getWorkspace().setWorkspaceFolders(new WorkspaceFoldersServerCapabilities<>());
        // Declaring folder support and change notifications makes the client send
        // workspace/didChangeWorkspaceFolders when folders are added or removed.
        serverCapabilities.getWorkspace().getWorkspaceFolders().setSupported(true);
        serverCapabilities.getWorkspace().getWorkspaceFolders().setChangeNotifications(true);

        WorkspaceServer.FileOperations fileOperations = new WorkspaceServer.FileOperations();
        serverCapabilities.getWorkspace().setFileOperations(fileOperations);
        // One options object is shared by all six file operations, so changing it, for example
        // adding a filter, changes every operation. The single filter matches every path (**) on
        // the file scheme.
        FileOperationRegistrationOptions registrationOptions = new FileOperationRegistrationOptions();
        List<FileOperationFilter> filters = new ArrayList<>();
        registrationOptions.setFilters(filters);
        FileOperationFilter filter = new FileOperationFilter();
        filters.add(filter);
        FileOperationPattern pattern = new FileOperationPattern();
        filter.setPattern(pattern);
        pattern.setGlob("**");
        filter.setScheme("file");
        fileOperations.setDidCreate(registrationOptions);
        fileOperations.setDidDelete(registrationOptions);
        fileOperations.setDidRename(registrationOptions);
        fileOperations.setWillCreate(registrationOptions);
        fileOperations.setWillDelete(registrationOptions);
        fileOperations.setWillRename(registrationOptions);

        return serverCapabilities;
    }

    /**
     * Removes every \r. For example, "a\r\nb" becomes "a\nb", and a line that ends in a lone \r is
     * joined to the next one.
     */
    public static String removeCarriageReturn(String text) {
        return text.replaceAll("\\r", "");
    }

    public static RegistrationParams createRegistrationParams(Supplier<String> idProvider, List<String> extensions) {
        RegistrationParams registrationParams = new RegistrationParams();
        List<Registration> registrations = new ArrayList<>();
        registrationParams.setRegistrations(registrations);

        Registration registration = new Registration<>();
        registrations.add(registration);
        registration.setId(idProvider.get());
        registration.setMethod("workspace/didChangeWatchedFiles");
        DidChangeWatchedFilesRegistrationOptions didChangeWatchedFilesRegistrationOptions =
            new DidChangeWatchedFilesRegistrationOptions();
        registration.setRegisterOptions(didChangeWatchedFilesRegistrationOptions);
        List<FileSystemWatcher> watchers = new ArrayList<>();
        didChangeWatchedFilesRegistrationOptions.setWatchers(watchers);
        for (String extension : extensions) {
            watchers.add(new FileSystemWatcher("**/*." + extension, WatchKind.Change));
            watchers.add(new FileSystemWatcher("**/*." + extension, WatchKind.Create));
            watchers.add(new FileSystemWatcher("**/*." + extension, WatchKind.Delete));
        }
        return registrationParams;
    }
}

/*
 * Holds the capabilities this server reports: document sync options, completion, workspace,
 * folding range, command execution, code action and document link settings. Each object-valued
 * setting is a separate options class held by reference, so a caller builds those objects first
 * and then sets them here.
 */
package com.telbetix.jardis.core.lsp.model;

public class ServerCapabilities {
    /**
     * Every object field stays null until set.
     */
    private TextDocumentSyncOptions textDocumentSync;
    private CompletionOptions completionProvider;
    private WorkspaceServer workspace;
    /**
     * A primitive boolean, so it is false until set and cannot be left unset the way the object
     * fields can.
     */
    private boolean foldingRangeProvider;
    private ExecuteCommandOptions executeCommandProvider;
    private CodeActionOptions codeActionProvider;
    private DocumentLinkOptions documentLinkProvider;

    public TextDocumentSyncOptions getTextDocumentSync() {
        return textDocumentSync;
    }

    public void setTextDocumentSync(TextDocumentSyncOptions textDocumentSync) {
        this.textDocumentSync = textDocumentSync;
    }

    public CompletionOptions getCompletionProvider() {
        return completionProvider;
    }

    public void setCompletionProvider(CompletionOptions completionProvider) {
        this.completionProvider = completionProvider;
    }

    public WorkspaceServer getWorkspace() {
        return workspace;
    }

    public void setWorkspace(WorkspaceServer workspace) {
        this.workspace = workspace;
    }

    public boolean isFoldingRangeProvider() {
        return foldingRangeProvider;
    }

    public void setFoldingRangeProvider(boolean foldingRangeProvider) {
        this.foldingRangeProvider = foldingRangeProvider;
    }

    public ExecuteCommandOptions getExecuteCommandProvider() {
        return executeCommandProvider;
    }

    public void setExecuteCommandProvider(ExecuteCommandOptions executeCommandProvider) {
        this.executeCommandProvider = executeCommandProvider;
    }

    public CodeActionOptions getCodeActionProvider() {
        return codeActionProvider;
    }

    public void setCodeActionProvider(CodeActionOptions codeActionProvider) {
        this.codeActionProvider = codeActionProvider;
    }

    public DocumentLinkOptions getDocumentLinkProvider() {
        return documentLinkProvider;
    }

    public void setDocumentLinkProvider(DocumentLinkOptions documentLinkProvider) {
        this.documentLinkProvider = documentLinkProvider;
    }

    /**
     * Prints each field through its own toString, so unset object fields show as null and the
     * folding flag as true or false.
     */
    @Override
    public String toString() {
        return "ServerCapabilities{" +
                "textDocumentSync=" + textDocumentSync +
                ", completionProvider=" + completionProvider +
                ", workspace=" + workspace +
                ", foldingRangeProvider=" + foldingRangeProvider +
                ", executeCommandProvider=" + executeCommandProvider +
                ", codeActionProvider=" + codeActionProvider +
                ", documentLinkProvider=" + documentLinkProvider +
                '}';
    }
}

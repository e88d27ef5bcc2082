/*
 * Holds the workspace part of the capabilities a client reports. It groups capability objects for
 * edits, configuration, watched files, symbols, commands, semantic tokens and code lens with two
 * plain flags and the nested file operation flags. Object fields are null when unset and boolean
 * fields are false. toString nests the output of each capability object.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceClient {
    /**
     * applyEdit, workspaceFolders and configuration are primitive, so a value that was never set
     * reads as false.
     */
    private boolean applyEdit;
    /**
     * Each capability object is held by reference as set, and its getter returns that same
     * instance.
     */
    private WorkspaceEditClientCapabilities workspaceEdit;
    private DidChangeConfigurationClientCapabilities didChangeConfiguration;
    private DidChangeWatchedFilesClientCapabilities didChangeWatchedFiles;
    private WorkspaceSymbolClientCapabilities symbol;
    private ExecuteCommandClientCapabilities executeCommand;
    private boolean workspaceFolders;
    private boolean configuration;
    private SemanticTokensWorkspaceClientCapabilities semanticTokens;
    private CodeLensWorkspaceClientCapabilities codeLens;
    /**
     * getFileOperations returns null until this is set, and calling a flag getter on that null
     * throws NullPointerException.
     */
    private FileOperations fileOperations;

    /**
     * Groups the six create, rename and delete flags with a dynamic registration setting. It is
     * static, so an instance needs no enclosing WorkspaceClient.
     */
    public static final class FileOperations {
        /**
         * Boxed, unlike the flags below, so null marks a value that was never set.
         */
        private Boolean dynamicRegistration; // optional
        /**
         * Each of these six flags is false until its setter runs.
         */
        private boolean didCreate;
        private boolean willCreate;
        private boolean didRename;
        private boolean willRename;
        private boolean didDelete;
        private boolean willDelete;

        /**
         * Returns the boxed value, which can be null. Assigning it to a boolean unboxes it and
         * throws NullPointerException in that case.
         */
        public Boolean isDynamicRegistration() {
            return dynamicRegistration;
        }

        public void setDynamicRegistration(Boolean dynamicRegistration) {
            this.dynamicRegistration = dynamicRegistration;
        }

        public boolean isDidCreate() {
            return didCreate;
        }

        public void setDidCreate(boolean didCreate) {
            this.didCreate = didCreate;
        }

        public boolean isWillCreate() {
            return willCreate;
        }

        public void setWillCreate(boolean willCreate) {
            this.willCreate = willCreate;
        }

        public boolean isDidRename() {
            return didRename;
        }

        public void setDidRename(boolean didRename) {
            this.didRename = didRename;
        }

        public boolean isWillRename() {
            return willRename;
        }

        public void setWillRename(boolean willRename) {
            this.willRename = willRename;
        }

        public boolean isDidDelete() {
            return didDelete;
        }

        public void setDidDelete(boolean didDelete) {
            this.didDelete = didDelete;
        }

        public boolean isWillDelete() {
            return willDelete;
        }

        public void setWillDelete(boolean willDelete) {
            this.willDelete = willDelete;
        }

        @Override
        public String toString() {
            // Prints dynamicRegistration as null when unset and each flag as true or false.
            return "FileOperations{" +
                    "dynamicRegistration=" + dynamicRegistration +
                    ", didCreate=" + didCreate +
                    ", willCreate=" + willCreate +
                    ", didRename=" + didRename +
                    ", willRename=" + willRename +
                    ", didDelete=" + didDelete +
                    ", willDelete=" + willDelete +
                    '}';
        }
    }

    public boolean isApplyEdit() {
        return applyEdit;
    }

    public void setApplyEdit(boolean applyEdit) {
        this.applyEdit = applyEdit;
    }

    public WorkspaceEditClientCapabilities getWorkspaceEdit() {
        return workspaceEdit;
    }

    public void setWorkspaceEdit(WorkspaceEditClientCapabilities workspaceEdit) {
        this.workspaceEdit = workspaceEdit;
    }

    public DidChangeConfigurationClientCapabilities getDidChangeConfiguration() {
        return didChangeConfiguration;
    }

    public void setDidChangeConfiguration(DidChangeConfigurationClientCapabilities didChangeConfiguration) {
        this.didChangeConfiguration = didChangeConfiguration;
    }

    public DidChangeWatchedFilesClientCapabilities getDidChangeWatchedFiles() {
        return didChangeWatchedFiles;
    }

    public void setDidChangeWatchedFiles(DidChangeWatchedFilesClientCapabilities didChangeWatchedFiles) {
        this.didChangeWatchedFiles = didChangeWatchedFiles;
    }

    public WorkspaceSymbolClientCapabilities getSymbol() {
        return symbol;
    }

    public void setSymbol(WorkspaceSymbolClientCapabilities symbol) {
        this.symbol = symbol;
    }

    public ExecuteCommandClientCapabilities getExecuteCommand() {
        return executeCommand;
    }

    public void setExecuteCommand(ExecuteCommandClientCapabilities executeCommand) {
        this.executeCommand = executeCommand;
    }

    public boolean isWorkspaceFolders() {
        return workspaceFolders;
    }

    public void setWorkspaceFolders(boolean workspaceFolders) {
        this.workspaceFolders = workspaceFolders;
    }

    public boolean isConfiguration() {
        return configuration;
    }

    public void setConfiguration(boolean configuration) {
        this.configuration = configuration;
    }

    public SemanticTokensWorkspaceClientCapabilities getSemanticTokens() {
        return semanticTokens;
    }

    public void setSemanticTokens(SemanticTokensWorkspaceClientCapabilities semanticTokens) {
        this.semanticTokens = semanticTokens;
    }

    public CodeLensWorkspaceClientCapabilities getCodeLens() {
        return codeLens;
    }

    public void setCodeLens(CodeLensWorkspaceClientCapabilities codeLens) {
        this.codeLens = codeLens;
    }

    public FileOperations getFileOperations() {
        return fileOperations;
    }

    public void setFileOperations(FileOperations fileOperations) {
        this.fileOperations = fileOperations;
    }

    @Override
    public String toString() {
        // Nested capability objects print through their own toString, so the output is as deep as
        // those classes make it.
        return "WorkspaceClient{" +
                "applyEdit=" + applyEdit +
                ", workspaceEdit=" + workspaceEdit +
                ", didChangeConfiguration=" + didChangeConfiguration +
                ", didChangeWatchedFiles=" + didChangeWatchedFiles +
                ", symbol=" + symbol +
                ", executeCommand=" + executeCommand +
                ", workspaceFolders=" + workspaceFolders +
                ", configuration=" + configuration +
                ", semanticTokens=" + semanticTokens +
                ", codeLens=" + codeLens +
                ", fileOperations=" + fileOperations +
                '}';
    }
}

package com.telbetix.jardis.core.lsp.handler;

/**
 * Constant names are LSP method names with '/' replaced by '_' and lowercased, as computed in
 * LspChannelCallback. A new method needs a constant spelled that way and a case in invokeMethod.
 */
public enum LspHandledMethod {
    initialize(false),
    initialized(true),
    $_cancelrequest(true),
    shutdown(false),
    completionitem_resolve(false),
    textdocument_completion(false),

    // didOpen: sent from the client to the server to signal that a new text document has been opened.
    //          The document's content is now managed by the client and the server must not try to
    //          read the document's content using the document's Uri.
    textdocument_didopen(true),
    // didChange: sent from the client to the server to signal changes to a text document.
    //            This notification will contain a distinct version tag and a list of edits made to the document.
    textdocument_didchange(true),
    // didSave: sent from the client to the server when the document was saved in the client
    textdocument_didsave(true),
    // didClose: sent from the client to the server when the document got closed in the client.
    //           The document's content is now managed by the client again. The server must not try
    //           to read the document's content using the document's Uri
    textdocument_didclose(true),
    textdocument_codeaction(false),
    textdocument_documentlink(false),
    documentlink_resolve(false),
    workspace_willcreatefiles(false),
    workspace_willrenamefiles(false),
    workspace_willdeletefiles(false),
    workspace_didcreatefiles(true),
    workspace_didchangeworkspacefolders(true),
    workspace_didchangewatchedfiles(true),
    workspace_diddeletefiles(true),
    workspace_executecommand(false),
    workspace_didrenamefiles(true),
    window_workdoneprogress_cancel(true);

    /**
     * When true, a successful call sends no response to the client.
     */
    private final boolean notification;

    private LspHandledMethod(boolean notification) {
        this.notification = notification;
    }

    public boolean isNotification() {
        return notification;
    }
}

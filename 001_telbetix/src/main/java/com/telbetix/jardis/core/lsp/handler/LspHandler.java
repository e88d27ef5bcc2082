/*
 * Defines the callbacks that LspChannelCallback dispatches to. Each has a no-op or empty default,
 * so an implementation overrides only the messages it supports.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.Handler;
import com.telbetix.jardis.core.lsp.model.CancelParams;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;

public interface LspHandler extends Handler<Context> {
    default InitializeResult onInitialize(InitializeParams params) throws HandlingRequestError {
        return new InitializeResult();
    }

    default void onInitialized(InitializedParams params) throws HandlingRequestError {}

    default void onCancelRequest(CancelParams params) throws HandlingRequestError {}

    default void onShutdown() {}

    /**
     * Each default getter returns a new anonymous instance on every call. State kept in one
     * instance is not seen through the next call, so a handler that needs state must override the
     * getter.
     */
    default TextDocumentHandler getTextDocumentHandler() throws HandlingRequestError {
        return new TextDocumentHandler() {};
    }

    default WorkspaceHandler getWorkspaceHandler() throws HandlingRequestError {
        return new WorkspaceHandler() {};
    }

    default WindowHandler getWindowHandler() throws HandlingRequestError {
        return new WindowHandler() {};
    };
}

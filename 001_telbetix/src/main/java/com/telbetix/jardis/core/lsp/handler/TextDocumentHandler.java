/*
 * Callbacks for text document requests and notifications. An implementer overrides only the ones
 * it serves. Any callback may throw HandlingRequestError, which fails the call with the error code
 * it carries.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.CodeActionParams;
import com.telbetix.jardis.core.lsp.model.CompletionItem;
import com.telbetix.jardis.core.lsp.model.CompletionParams;
import com.telbetix.jardis.core.lsp.model.DidChangeTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidCloseTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidOpenTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidSaveTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.DocumentLinkParams;

/**
 * The defaults answer a request with null and ignore a notification.
 */
public interface TextDocumentHandler {

	default Object onCompletion(CompletionParams params) throws HandlingRequestError {
		return null;
	}

	/**
	 * Unlike the null defaults, this hands the item back unchanged, so a resolve with nothing to
	 * add returns what the client sent, data included.
	 */
	default Object onCompletionResolve(CompletionItem item) throws HandlingRequestError {
		return item;
	}

	/**
	 * Void, like the other did-callbacks: a notification gets no answer, so the default does
	 * nothing.
	 */
	default void onTextDocumentDidOpen(DidOpenTextDocumentParams params) throws HandlingRequestError {
	}

	default void onTextDocumentDidChange(DidChangeTextDocumentParams params) throws HandlingRequestError {
	}

	default void onTextDocumentDidSave(DidSaveTextDocumentParams params) throws HandlingRequestError {
	}

	default void onTextDocumentDidClose(DidCloseTextDocumentParams params) throws HandlingRequestError {
	}

	default Object onTextDocumentCodeAction(CodeActionParams params) throws HandlingRequestError {
		return null;
	}

	default Object onTextDocumentDocumentLink(DocumentLinkParams params) throws HandlingRequestError {
		return null;
	}

	/**
	 * Echoes the link unchanged, so an unresolved link keeps whatever target and data it came
	 * with.
	 */
	default Object onDocumentLinkResolve(DocumentLink documentLink) throws HandlingRequestError {
		return documentLink;
	}
}

package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.handler.TextDocumentHandler;
import com.telbetix.jardis.core.lsp.model.CodeAction;
import com.telbetix.jardis.core.lsp.model.CodeActionParams;
import com.telbetix.jardis.core.lsp.model.Command;
import com.telbetix.jardis.core.lsp.model.CompletionItem;
import com.telbetix.jardis.core.lsp.model.CompletionParams;
import com.telbetix.jardis.core.lsp.model.DidChangeTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidCloseTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidOpenTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidSaveTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.DocumentLinkParams;
import com.telbetix.jardis.core.lsp.model.TextDocumentContentChangeEvent;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.RemoteCommand;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The text documents of a session: each is checked as it is opened, changed and saved; completion,
 * links and the code actions of the remote commands.
 */
class JarikoTextDocumentHandler implements TextDocumentHandler {

	/**
	 * LSP completion item kinds.
	 */
	private static final int SNIPPET = 15;
	private static final int MODULE = 9;

	private final JarikoLspHandler handler;
	private final SnippetsMgr snippetsMgr = new SnippetsMgr();

	JarikoTextDocumentHandler(JarikoLspHandler handler) {
		this.handler = handler;
	}

	/**
	 * The snippets, then the programs of the workspace.
	 */
	@Override
	public Object onCompletion(CompletionParams params) {
		List<CompletionItem> items = new ArrayList<>();
		snippetsMgr.getSnippets().forEach(snippet -> items.add(createCompletionItem(snippet.getLabel(), SNIPPET, snippet.getInsertText())));
		handler.workspaceMgr.getProgramNames().forEach(name -> items.add(createCompletionItem(name, MODULE, name)));
		return items;
	}

	private static CompletionItem createCompletionItem(String label, int kind, String insertText) {
		CompletionItem item = new CompletionItem();
		item.setLabel(label);
		item.setKind(kind);
		item.setInsertText(insertText);
		item.setData(label);
		return item;
	}

	/**
	 * A snippet gets its description.
	 */
	@Override
	public Object onCompletionResolve(CompletionItem item) {
		snippetsMgr.getSnippets().stream().filter(snippet -> snippet.getLabel().equals(item.getData())).findFirst()
				.ifPresent(snippet -> item.setDetail(snippet.getDetail()));
		return item;
	}

	@Override
	public void onTextDocumentDidOpen(DidOpenTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		EditingDocument document = JarikoLspHandler.getOpenedDocuments(handler.context).open(uri, params.getTextDocument().getText());
		checkSyntax(URI.create(uri), document.getSource().toString());
	}

	/**
	 * Applies the changes (a D or C spec line is formatted on Enter), then checks the document.
	 */
	@Override
	public void onTextDocumentDidChange(DidChangeTextDocumentParams params) throws HandlingRequestError {
		String uri = params.getTextDocument().getUri();
		EditingDocument document = JarikoLspHandler.getOpenedDocuments(handler.context).getDocument(uri);
		try {
			for (TextDocumentContentChangeEvent change : params.getContentChanges()) {
				document.onTextDocumentContentChangeEvent(handler.context, change.getRange(), change.getText());
			}
		} catch (IOException e) {
			throw new HandlingRequestError(-32603, e);
		}
		document.restoreEditingStatus();
		checkSyntax(URI.create(uri), document.getSource().toString());
	}

	@Override
	public void onTextDocumentDidSave(DidSaveTextDocumentParams params) throws HandlingRequestError {
		URI uri = URI.create(params.getTextDocument().getUri());
		try {
			checkSyntax(uri, params.getText() != null ? params.getText() : JarikoLspHandler.getOpenedDocuments(handler.context).getOrRead(uri).getSource().toString());
		} catch (IOException e) {
			throw new HandlingRequestError(-32603, e);
		}
	}

	@Override
	public void onTextDocumentDidClose(DidCloseTextDocumentParams params) {
		JarikoLspHandler.getOpenedDocuments(handler.context).close(params.getTextDocument().getUri());
	}

	/**
	 * The diagnostics of the document, or of the programs that include a copy, are computed anew
	 * from the text: its links first, which tell the copies it includes.
	 */
	private void checkSyntax(URI uri, String text) {
		handler.workspaceMetadata.get().invalidateDiagnosticParams(uri);
		JarikoLinter.submitAsyncSyntaxCheckingJob(handler.jardisSession, uri, () -> {
			handler.documentLinkProvider.createDocumentLinks(uri, text);
			handler.linter.checkDocumentSyntax(uri, text);
		});
	}

	/**
	 * The remote commands as source actions on the document: checkIncludingPrograms for a copy,
	 * getSource and getAst for a program.
	 */
	@Override
	public Object onTextDocumentCodeAction(CodeActionParams params) {
		String uri = params.getTextDocument().getUri();
		EnumSet<RemoteCommand> notAvailable = JarikoUtils.isCopy(URI.create(uri)) ? EnumSet.of(RemoteCommand.getSource, RemoteCommand.getAst)
				: EnumSet.of(RemoteCommand.checkIncludingPrograms);
		return RemoteCommand.getAvailableCommands(command -> !notAvailable.contains(command)).stream()
				.map(command -> new CodeAction(command.getTitle(), command.getCodeActionKind(),
						new Command(command.getTitle(), command.getCommand(), Collections.singletonList(uri))))
				.collect(Collectors.toList());
	}

	/**
	 * Links to the copies the document includes and to the programs it calls; their targets come
	 * on resolve.
	 */
	@Override
	public Object onTextDocumentDocumentLink(DocumentLinkParams params) throws HandlingRequestError {
		URI uri = URI.create(params.getTextDocument().getUri());
		try {
			return handler.documentLinkProvider.createDocumentLinks(uri, JarikoLspHandler.getOpenedDocuments(handler.context).getOrRead(uri).getSource().toString());
		} catch (IOException e) {
			throw new HandlingRequestError(-32603, e);
		}
	}

	@Override
	public Object onDocumentLinkResolve(DocumentLink documentLink) {
		URI target = handler.documentLinkProvider.createDocumentLinkTarget((String) documentLink.getData());
		if (target != null) {
			documentLink.setTarget(target.toString());
		}
		return documentLink;
	}
}

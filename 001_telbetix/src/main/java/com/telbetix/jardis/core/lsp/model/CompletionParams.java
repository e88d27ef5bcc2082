/*
 * Carries the parameters of a completion request: the document, the cursor position, two optional
 * tokens and an optional context. Each stays null until set.
 */
package com.telbetix.jardis.core.lsp.model;

public class CompletionParams {
    private TextDocumentIdentifier textDocument;
    private Position position;
    /**
     * Both tokens are plain Integer fields, not the generic ProgressToken type that
     * DocumentLinkParams uses, and this class implements neither progress interface.
     */
    private Integer workDoneToken;
    private Integer partialResultToken;
    private CompletionContext context;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public void setTextDocument(TextDocumentIdentifier textDocument) {
        this.textDocument = textDocument;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Integer getWorkDoneToken() {
        return workDoneToken;
    }

    public void setWorkDoneToken(Integer workDoneToken) {
        this.workDoneToken = workDoneToken;
    }

    public Integer getPartialResultToken() {
        return partialResultToken;
    }

    public void setPartialResultToken(Integer partialResultToken) {
        this.partialResultToken = partialResultToken;
    }

    public CompletionContext getContext() {
        return context;
    }

    public void setContext(CompletionContext context) {
        this.context = context;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, and unset fields print as null.
        return "CompletionParams{" +
                "textDocument=" + textDocument +
                ", position=" + position +
                ", workDoneToken=" + workDoneToken +
                ", partialResultToken=" + partialResultToken +
                ", context=" + context +
                '}';
    }
}

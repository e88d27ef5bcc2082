/*
 * Holds a document link request: the target document plus the two tokens required by the progress
 * interfaces it implements.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * ProgressToken is a type parameter here, not a class, so both tokens share whatever type the
 * caller picks, such as String.
 */
public class DocumentLinkParams<ProgressToken> implements WorkDoneProgressParams<ProgressToken>, PartialResultParams<ProgressToken> {

    private ProgressToken workDoneToken;
    private ProgressToken partialResultToken;
    private TextDocumentIdentifier textDocument;

    @Override
    public ProgressToken getWorkDoneToken() {
        return workDoneToken;
    }

    @Override
    public void setWorkDoneToken(ProgressToken workDoneToken) {
        this.workDoneToken = workDoneToken;
    }

    @Override
    public ProgressToken getPartialResultToken() {
        return partialResultToken;
    }

    @Override
    public void setPartialResultToken(ProgressToken partialResultToken) {
        this.partialResultToken = partialResultToken;
    }

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public void setTextDocument(TextDocumentIdentifier textDocument) {
        this.textDocument = textDocument;
    }

    @Override
    public String toString() {
        return "DocumentLinkParams{" +
                "workDoneToken=" + workDoneToken +
                ", partialResultToken=" + partialResultToken +
                ", textDocument=" + textDocument +
                '}';
    }
}

/*
 * Holds the document sync options a server reports: the open and close flag, the change kind, the
 * two will-save flags and the save options. Fields are read and written only through plain getters
 * and setters.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentSyncOptions {
    /**
     * The three boolean flags default to false, so an instance built with the empty constructor
     * reports none of them.
     */
    private boolean openClose;
    /**
     * change and save stay null until their setters run.
     */
    private TextDocumentSyncKind change;
    private boolean willSave;
    private boolean willSaveWaitUntil;
    private SaveOptions save;

    public TextDocumentSyncOptions() {
    }

    public boolean isOpenClose() {
        return openClose;
    }

    public void setOpenClose(boolean openClose) {
        this.openClose = openClose;
    }

    public TextDocumentSyncKind getChange() {
        return change;
    }

    public void setChange(TextDocumentSyncKind change) {
        this.change = change;
    }

    public boolean isWillSave() {
        return willSave;
    }

    public void setWillSave(boolean willSave) {
        this.willSave = willSave;
    }

    public boolean isWillSaveWaitUntil() {
        return willSaveWaitUntil;
    }

    public void setWillSaveWaitUntil(boolean willSaveWaitUntil) {
        this.willSaveWaitUntil = willSaveWaitUntil;
    }

    public SaveOptions getSave() {
        return save;
    }

    public void setSave(SaveOptions save) {
        this.save = save;
    }

    @Override
    public String toString() {
        return "TextDocumentSyncOptions{" +
                "openClose=" + openClose +
                ", change=" + change +
                ", willSave=" + willSave +
                ", willSaveWaitUntil=" + willSaveWaitUntil +
                ", save=" + save +
                '}';
    }
}

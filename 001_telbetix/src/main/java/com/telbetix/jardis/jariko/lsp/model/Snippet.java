package com.telbetix.jardis.jariko.lsp.model;

/**
 * A completion snippet of /snippets.json. opcodePattern, when present, is the regex alternative
 * that recognises the opcode in a C spec.
 */
public class Snippet {
    private String label;
    private String detail;
    private String insertText;
    private String opcodePattern;

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public String getInsertText() {
        return insertText;
    }

    public String getOpcodePattern() {
        return opcodePattern;
    }
}

package com.telbetix.jardis.core.lsp.model;

/**
 * kind is the LSP number (15 snippet, 9 module); data comes back on resolve.
 */
public class CompletionItem {
	private String label;
	private Integer kind;
	private String detail;
	private String insertText;
	private Object data;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setKind(Integer kind) {
		this.kind = kind;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setInsertText(String insertText) {
		this.insertText = insertText;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}

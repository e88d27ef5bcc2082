/*
 * Server option listing the code action kinds it offers, such as Source.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class CodeActionOptions {
	private List<CodeActionKind> codeActionKinds;

	public void setCodeActionKinds(List<CodeActionKind> codeActionKinds) {
		this.codeActionKinds = codeActionKinds;
	}
}

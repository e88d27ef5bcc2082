/*
 * Code action kinds; Source is serialized as "source" through the Gson annotation.
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.SerializedName;

public enum CodeActionKind {
	@SerializedName("source")
	Source
}

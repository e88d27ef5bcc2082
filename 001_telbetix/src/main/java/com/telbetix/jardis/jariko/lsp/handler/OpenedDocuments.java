package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The documents the client holds open, by URI, as the server keeps them through their changes.
 */
class OpenedDocuments {

	private final Map<String, EditingDocument> documents = new ConcurrentHashMap<>();

	EditingDocument open(String uri, String text) {
		EditingDocument document = new EditingDocument(uri, text) {
		};
		documents.put(uri, document);
		return document;
	}

	/**
	 * @return the open document, else the document as its file holds it (not kept open)
	 */
	EditingDocument getOrRead(URI uri) throws IOException {
		EditingDocument document = getDocument(uri.toString());
		return document != null ? document : new EditingDocument(uri.toString(), JarikoUtils.readUri(uri)) {
		};
	}

	void close(String uri) {
		documents.remove(uri);
	}

	/**
	 * @return the document, or null when it is not open
	 */
	EditingDocument getDocument(String uri) {
		return documents.get(uri);
	}
}

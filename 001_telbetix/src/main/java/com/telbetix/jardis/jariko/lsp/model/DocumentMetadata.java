/*
 * Base for per-document metadata: it keeps the document URI as a string plus a mutable set of
 * links to included copy members, and defines equality on both.
 */
package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.core.lsp.model.DocumentLink;

import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Document metadata
 *
 */
public abstract class DocumentMetadata {

    private final String uri;
    private final Set<DocumentLink<String>> includedCopyList = new HashSet<>();

    public DocumentMetadata(URI uri) {
        this.uri = uri.toString();
    }

    /**
     * Name of RPG document
     *
     * @return RPG document name
     */
    public abstract String getName();

    public URI getURI() {
        // Builds a new URI from the stored string on every call.
        return URI.create(uri);
    }

    /**
     * Returns the field itself rather than a copy, so callers add links to it directly.
     */
    public Set<DocumentLink<String>> getIncludedCopyList() {
        return includedCopyList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DocumentMetadata that = (DocumentMetadata) o;
        // The set takes part in equals and hashCode, so adding links changes both; an instance
        // held in a hash-based collection should not gain links while stored. The getClass check
        // means instances of two different subclasses are never equal.
        return uri.equals(that.uri)
                && Objects.equals(includedCopyList, that.includedCopyList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, includedCopyList);
    }

    @Override
    public String toString() {
        return "DocumentMetadata{" +
                "uri=" + uri +
                ", includedCopyList=" + includedCopyList +
                '}';
    }
}

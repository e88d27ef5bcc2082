package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Metadata of a copy: the documents that include it.
 */
public class CopyMetadata extends DocumentMetadata {

    private final Set<URI> parents = new LinkedHashSet<>();

    public CopyMetadata(URI uri) {
        super(uri);
    }

    /**
     * "FILE,MEMBER", as the copy is named in the documents that include it.
     */
    @Override
    public String getName() {
        return JarikoUtils.extractCopyName(getURI());
    }

    public void addParent(URI parent) {
        parents.add(parent);
    }

    public void removeParent(URI parent) {
        parents.remove(parent);
    }

    public boolean isChildOf(URI parent) {
        return parents.contains(parent);
    }

    public Collection<URI> getParents() {
        return parents;
    }
}

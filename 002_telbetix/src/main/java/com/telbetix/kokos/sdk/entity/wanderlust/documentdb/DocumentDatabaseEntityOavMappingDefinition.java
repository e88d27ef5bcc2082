/*
 * Maps an OAV of a YAML entity to a key inside a document. The constructor passes
 * DocumentDatabaseDataSourceDefinition to the parent, which ties this mapping to document data
 * sources.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

/**
 * The dotted path of the OAV inside a document, e.g. "address.city".
 */
public class DocumentDatabaseEntityOavMappingDefinition extends WanderlustEntityOavMappingDefinition {
    private String documentKey;

    public DocumentDatabaseEntityOavMappingDefinition() {
        super(DocumentDatabaseDataSourceDefinition.class);
    }

    public String getDocumentKey() {
        return documentKey;
    }

    public void setDocumentKey(String documentKey) {
        this.documentKey = documentKey;
    }
}

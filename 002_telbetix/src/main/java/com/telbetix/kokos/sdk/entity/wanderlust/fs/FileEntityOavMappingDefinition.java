/*
 * Holds one OAV's document key for a file data source. Passing FileDataSourceDefinition to the
 * superclass records which kind of data source this mapping belongs to.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.fs;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

/**
 * The dotted path of the OAV inside a document, e.g. "address.city".
 */
public class FileEntityOavMappingDefinition extends WanderlustEntityOavMappingDefinition {
    private String documentKey;

    public FileEntityOavMappingDefinition() {
        super(FileDataSourceDefinition.class);
    }

    public String getDocumentKey() {
        return documentKey;
    }

    public void setDocumentKey(String documentKey) {
        this.documentKey = documentKey;
    }
}

/*
 * Links the data source type name "DOCUMENT_DB" through WanderlustBootstrap to three classes: its
 * data source definition class, the OAV mapping class read for that source, and the repository
 * class that serves it.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustBootstrap;

public final class WanderlustDocumentDbBootstrap {

    private WanderlustDocumentDbBootstrap() {
    }

    public static void register() {
        WanderlustBootstrap.registerDataSourceDefinition("DOCUMENT_DB", DocumentDatabaseDataSourceDefinition.class);
        WanderlustBootstrap.registerMappingDefinition(DocumentDatabaseDataSourceDefinition.class, DocumentDatabaseEntityOavMappingDefinition.class);
        WanderlustBootstrap.registerRepository(DocumentDatabaseDataSourceDefinition.class, DocumentDatabaseEntitySliceRepository.class);
    }
}

/*
 * Plugs the RELATIONAL_DB data source type into WanderlustBootstrap: its definition class under
 * that type name, then its OAV mapping class and slice repository, both keyed by that definition
 * class.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustBootstrap;

public final class WanderlustRelationalDbBootstrap {

    private WanderlustRelationalDbBootstrap() {
    }

    public static void register() {
        WanderlustBootstrap.registerDataSourceDefinition("RELATIONAL_DB", RelationalDatabaseDataSourceDefinition.class);
        WanderlustBootstrap.registerMappingDefinition(RelationalDatabaseDataSourceDefinition.class, RelationalDatabaseEntityOavMappingDefinition.class);
        WanderlustBootstrap.registerRepository(RelationalDatabaseDataSourceDefinition.class, RelationalDatabaseEntitySliceRepository.class);
    }
}

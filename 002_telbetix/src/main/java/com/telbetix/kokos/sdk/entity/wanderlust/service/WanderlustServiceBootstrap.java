/*
 * Plugs the SERVICE data source type into WanderlustBootstrap: its definition class under that
 * name, with ServiceEntityOavMappingDefinition and ServiceEntitySliceRepository keyed by that
 * definition class.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustBootstrap;

public final class WanderlustServiceBootstrap {

    private WanderlustServiceBootstrap() {
    }

    public static void register() {
        WanderlustBootstrap.registerDataSourceDefinition("SERVICE", ServiceDataSourceDefinition.class);
        WanderlustBootstrap.registerMappingDefinition(ServiceDataSourceDefinition.class, ServiceEntityOavMappingDefinition.class);
        WanderlustBootstrap.registerRepository(ServiceDataSourceDefinition.class, ServiceEntitySliceRepository.class);
    }
}

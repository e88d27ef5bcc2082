/*
 * Registers the built-in file system data source type, its mapping definition class and its
 * repository class with the Wanderlust registries, once per class loader. Each public register
 * method calls initialize first, so the built-in FS entries are in place before a caller's own
 * entry is added to the same registry.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileDataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileEntityOavMappingDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileEntitySliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.DataSourcesDefinitionDeserializer;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.MappingDefinitionDeserializer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point to bootstrap Wanderlust registries.
 *
 * {@link #initialize()} registers the built-in file system ("FS") definitions once.
 * Further definitions are registered through the register methods, which
 * initialize the built-in ones first.
 */
public final class WanderlustBootstrap {

    /**
     * compareAndSet lets only one caller perform the built-in registration; initialize is
     * synchronized, so other callers wait until it is done.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    /**
     * Only static methods are offered; the class is not instantiated.
     */
    private WanderlustBootstrap() {}

    public static synchronized void initialize() {
        // After the first run INITIALIZED stays true, so later calls return without touching the
        // registries.
        if (INITIALIZED.compareAndSet(false, true)) {
            // Binds the type name FS to FileDataSourceDefinition; the mapping and repository
            // registrations below are keyed on that class.
            DataSourcesDefinitionDeserializer.registerDataSourceDefinitionType("FS", FileDataSourceDefinition.class);
            MappingDefinitionDeserializer.registerMappingDefinitionType(
                FileDataSourceDefinition.class,
                FileEntityOavMappingDefinition.class
            );
            WanderlustSliceRepositoryFactory.registerRepository(FileDataSourceDefinition.class, FileEntitySliceRepository.class);
        }
    }

    /**
     * Adds a definition class under a type name after the built-ins; unlike initialize, this
     * method is not synchronized.
     */
    public static void registerDataSourceDefinition(String type, Class<? extends DataSourceDefinition> definitionClass) {
        initialize();
        DataSourcesDefinitionDeserializer.registerDataSourceDefinitionType(type, definitionClass);
    }

    public static void registerMappingDefinition(
        Class<? extends DataSourceDefinition> dataSourceDefinitionClass,
        Class<? extends WanderlustEntityOavMappingDefinition> mappingDefinitionClass
    ) {
        initialize();
        MappingDefinitionDeserializer.registerMappingDefinitionType(dataSourceDefinitionClass, mappingDefinitionClass);
    }

    /**
     * Links a data source definition class to its repository class, after the built-in FS
     * repository has been registered.
     */
    public static void registerRepository(
        Class<? extends DataSourceDefinition> dataSourceDefinitionClass,
        Class<? extends WanderlustSliceRepository> repositoryClass
    ) {
        initialize();
        WanderlustSliceRepositoryFactory.registerRepository(dataSourceDefinitionClass, repositoryClass);
    }

}

/*
 * Holds a process-wide registry from data-source definition classes to repository classes and
 * makes new repositories from it. Registration stores each repository's no-arg constructor, so
 * create only finds a descriptor and instantiates it. The registry is a static copy-on-write list:
 * create iterates it without locking, while registerRepository locks it so that its duplicate
 * check and its add happen together.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class WanderlustSliceRepositoryFactory {

    private static final List<RepositoryDescriptor> REPOSITORIES = new CopyOnWriteArrayList<>();

    public WanderlustSliceRepository create(DataSourceDefinition dataSourceDefinition) throws Exception {
        // Runs before every lookup, even one that then fails on a null argument.
        WanderlustBootstrap.initialize();

        if (dataSourceDefinition == null) {
            throw new Exception("EntityDefinition not found");
        }

        // Scanned in registration order and matched by assignability: a subclass of a registered
        // definition class matches, and the earliest registered fit wins. Each call returns a new
        // instance for the caller to close.
        for (RepositoryDescriptor repository : REPOSITORIES) {
            if (repository.dataSourceDefinitionClass().isAssignableFrom(dataSourceDefinition.getClass())) {
                return repository.constructor().newInstance();
            }
        }

        throw new Exception(
            "No WanderlustSliceRepository registered for datasource definition class: " +
                dataSourceDefinition.getClass().getName() + ". " +
                "Registered datasource definition classes: " + getRegisteredDataSourceDefinitionClasses());
    }

    public static void registerRepository(Class<? extends DataSourceDefinition> dataSourceDefinitionClass, Class<? extends WanderlustSliceRepository> repositoryClass) {
        Objects.requireNonNull(dataSourceDefinitionClass, "dataSourceDefinitionClass cannot be null");
        Objects.requireNonNull(repositoryClass, "repositoryClass cannot be null");

        Constructor<? extends WanderlustSliceRepository> constructor;
        try {
            constructor = repositoryClass.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("WanderlustSliceRepository " + repositoryClass.getName() + " must declare an empty constructor", e);
        }

        // Only exact class equality counts as a clash. Re-registering the same pair does nothing,
        // and a different repository for the same class throws. A parent and a subclass definition
        // class can both be registered.
        synchronized (REPOSITORIES) {
            for (RepositoryDescriptor repository : REPOSITORIES) {
                if (!repository.dataSourceDefinitionClass().equals(dataSourceDefinitionClass)) {
                    continue;
                }

                if (repository.repositoryClass().equals(repositoryClass)) {
                    return;
                }

                throw new IllegalStateException(
                    "Multiple WanderlustSliceRepository implementations registered for datasource definition class " +
                        dataSourceDefinitionClass.getName() + ": " +
                        repository.repositoryClass().getName() + ", " + repositoryClass.getName());
            }

            REPOSITORIES.add(new RepositoryDescriptor(dataSourceDefinitionClass, constructor, repositoryClass));
        }
    }

    private static List<String> getRegisteredDataSourceDefinitionClasses() {
        // Sorted, de-duplicated names, used only in create's error message.
        TreeSet<String> classes = new TreeSet<>();
        for (RepositoryDescriptor repository : REPOSITORIES) {
            classes.add(repository.dataSourceDefinitionClass().getName());
        }
        return Collections.unmodifiableList(new ArrayList<>(classes));
    }

    /**
     * The class is kept beside its constructor so registerRepository can compare repository
     * classes.
     */
    private record RepositoryDescriptor(
        Class<? extends DataSourceDefinition> dataSourceDefinitionClass,
        Constructor<? extends WanderlustSliceRepository> constructor,
        Class<? extends WanderlustSliceRepository> repositoryClass
    ) {
    }
}

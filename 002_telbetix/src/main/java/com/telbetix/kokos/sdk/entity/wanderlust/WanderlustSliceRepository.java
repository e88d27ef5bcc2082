/*
 * Base class for repositories that read and write one entity slice against one kind of data
 * source. Subclasses supply find, create, update and delete, and check builds on findById.
 * Instances are AutoCloseable, so callers scope each one with try-with-resources, as the
 * definition manager does.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.List;

public abstract class WanderlustSliceRepository implements AutoCloseable {

    /**
     * Fixed by the subclass constructor and only handed back by the getter; nothing here checks it
     * against the factory's registration.
     */
    private final Class<? extends DataSourceDefinition> dataSourceDefinitionClass;

    protected WanderlustSliceRepository(Class<? extends DataSourceDefinition> dataSourceDefinitionClass) {
        this.dataSourceDefinitionClass = dataSourceDefinitionClass;
    }

    public abstract EntitySlice findById(ExecutionContext executionContext, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject, Object id) throws Exception;

    public abstract FindResult<EntitySlice> find(
            ExecutionContext executionContext, EntityQuery queryDefinition, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject)
            throws Exception;

    public abstract EntitySlice create(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, EntitySlice object) throws Exception;

    public abstract void update(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id, EntitySlice modifications) throws Exception;

    public abstract void delete(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id) throws Exception;

    /**
     * Projects only the key OAV, and a null result becomes an Exception naming the entity class
     * and id.
     */
    public void check(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id) throws Exception {
        if (findById(ctx.getExecutionContext(), sliceDefinition, List.of(sliceDefinition.getKeyOav()), id) == null) {
            throw new Exception("No entity %s with id %s".formatted(sliceDefinition.getEntityClass(), id));
        }
    }

    public Class<? extends DataSourceDefinition> getDataSourceDefinitionClass() {
        return dataSourceDefinitionClass;
    }

    /**
     * Tells whether this repository permits mapping nested attributes (KS/KL entities) to the given datasource.
     */
    public boolean supportsNestedOav(DataSourceDefinition dataSourceDefinition) {
        return true;
    }
}

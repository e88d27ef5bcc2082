/*
 * Each operation first resolves the entity definition and its slices through
 * WanderlustEntityDefinitionManager, then opens a slice repository per slice through one shared
 * factory. findById reads every slice and builds the entity from the parts. save and updateById
 * check references, write every slice, then read the entity again through findById. deleteById
 * checks that the entity exists, then deletes it from every slice. Other exceptions are wrapped in
 * a RepositoryException with the same message.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.exception.EntityNotFoundException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityMerger;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryCapability;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.repository.UpdateStrategy;
import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The entities of the YAML definitions: each one is split into slices, one per data source, the
 * first being the master. A find reads the master slices (with the filters when they all fall on
 * the master), joins the secondary slices on the key OAV through in-memory providers, then
 * filters, sorts and pages the entities in memory.
 */
public class WanderlustRepository implements EntityRepository<Entity> {

    /**
     * Static, so every repository instance creates its slice repositories through the same
     * factory.
     */
    private static final WanderlustSliceRepositoryFactory FACTORY = new WanderlustSliceRepositoryFactory();

    /**
     * all holds the slices in the order split returns them; it must not be empty, or getFirst
     * throws.
     */
    private record Slices(WanderlustEntityDefinition definition, List<WanderlustEntitySliceDefinition> all) {
        WanderlustEntitySliceDefinition master() {
            return all.getFirst();
        }
    }

    @Override
    public Iterable<Entity> find(EntityRepositoryContext context) throws RepositoryException {
        // Builds the query from the context, so both find overloads run the same path.
        return find(context, EntityQuery.fromContext(context));
    }

    @Override
    public FindResult<Entity> find(EntityRepositoryContext context, EntityQuery query) throws RepositoryException {
        try {
            ExecutionContext executionContext = context.getExecutionContext();
            Slices slices = slices(context);
            WanderlustEntitySliceDefinition master = slices.master();
            // Only filters are sent down, and only when every filtered OAV is a master OAV. For
            // example, filters on name and city with city in a secondary slice give
            // EntityQuery.none(), so every master row is read and the filters run after the join.
            List<String> filterOavs = query.getFilters().stream().map(FilterModel::getOav).toList();
            EntityQuery masterQuery = master.getOavs().keySet().containsAll(filterOavs)
                    ? new EntityQuery().setFilters(query.getFilters()) : EntityQuery.none();
            List<Entity> entities = new ArrayList<>();
            List<DataSourceProvider> providers = new ArrayList<>();
            // The master repository stays open until the join below has been drained.
            try (WanderlustSliceRepository repository = FACTORY.create(master.getDataSourceDefinition())) {
                FindResult<EntitySlice> rows = repository.find(executionContext, masterQuery, master, attributes(master, query));
                // subList skips the master; with a single slice the loop does nothing.
                for (WanderlustEntitySliceDefinition secondary : slices.all().subList(1, slices.all().size())) {
                    // Not closed here: it is handed to the provider, and the finally block closes
                    // the providers.
                    WanderlustSliceRepository dao = FACTORY.create(secondary.getDataSourceDefinition());
                    // Each secondary slice is read in full, with no filters, keeping only the
                    // attributes the query needs, and joined on its key OAV.
                    providers.add(new InMemoryDataSourceProvider(executionContext, secondary,
                            dao.find(executionContext, EntityQuery.none(), secondary, attributes(secondary, query)).iterator(),
                            secondary.getKeyOav(), dao));
                }
                // The joined entities are drained into the list inside the try block, before the
                // master repository and the providers are closed.
                new EntityIterator(slices.definition(), rows.iterator(), providers).forEachRemaining(entities::add);
            } finally {
                // Runs even when the join fails, so each provider added before an exception is
                // still closed.
                for (DataSourceProvider provider : providers) {
                    provider.close();
                }
            }
            // applyTo puts the whole query into the context. Since getSupportedCapabilities is
            // empty, process is given no step that the store handled.
            FindResult<Entity> result = FindResult.process(entities, query.applyTo(context), getSupportedCapabilities());
            for (Entity entity : result) {
                // Projections are applied last because attributes also loads key, filter and sort
                // OAVs. For example, with a projection on name and a sort on date, date is loaded
                // for the sort and removed here.
                entity.getOavs().keySet().removeIf(oav -> !ProjectionModel.shouldIncludeOav(query.getProjections(), oav));
            }
            return result;
        } catch (RepositoryException e) {
            // Rethrown unchanged so it is not wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Entity findById(EntityRepositoryContext context, Object id) throws RepositoryException {
        try {
            Slices slices = slices(context);
            List<EntitySlice> parts = new ArrayList<>();
            for (WanderlustEntitySliceDefinition slice : slices.all()) {
                try (WanderlustSliceRepository repository = FACTORY.create(slice.getDataSourceDefinition())) {
                    // Reads every OAV of the slice for the given id.
                    EntitySlice part = repository.findById(context.getExecutionContext(), slice, new ArrayList<>(slice.getOavs().keySet()), id);
                    // A missing master row means the entity does not exist. A missing secondary
                    // row is not an error: its null part is still added, one entry per slice.
                    if (part == null && slice == slices.master()) {
                        throw new EntityNotFoundException(String.valueOf(id));
                    }
                    parts.add(part);
                }
            }
            return EntityBuilderManager.createEntity(slices.definition(), parts);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Entity save(EntityRepositoryContext context, Entity entity) throws RepositoryException {
        try {
            Slices slices = slices(context);
            WanderlustEntityDefinition definition = slices.definition();
            // The id is read from the entity's id OAV, and null when it has no value.
            Object id = entity.getOavValue(definition.getIdOav()).orElse(null);
            // An id is generated only when none is given and the definition allows it: an ObjectId
            // for an OBJECT_ID data type, otherwise a random UUID string. It is written back so
            // that sliceOf copies it into every slice.
            if (id == null && definition.isIdOavAutogenerated()) {
                id = definition.getOavs().get(definition.getIdOav()).getDataType() == DataTypeDefinition.OBJECT_ID
                        ? new ObjectId() : UUID.randomUUID().toString();
                entity.setOavValue(definition.getIdOav(), id);
            }
            // Reached when there is no id and the definition does not generate one.
            if (id == null) {
                throw new RepositoryException("The entity %s has no value for its id OAV %s".formatted(definition.getEntityClass(), definition.getIdOav()));
            }
            // References are checked before any slice is written, so an invalid reference writes
            // nothing.
            check(context, definition, entity);
            // Slices are created one after another, master first; an exception stops the loop.
            for (WanderlustEntitySliceDefinition slice : slices.all()) {
                try (WanderlustSliceRepository repository = FACTORY.create(slice.getDataSourceDefinition())) {
                    repository.create(context, slice, sliceOf(entity, slice));
                }
            }
            // Reading the entity again returns it in its stored form, including a generated id.
            return findById(context, id);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Merges the changes into the stored entity, then writes each slice; a secondary slice not
     * yet stored is created.
     */
    @Override
    public Entity updateById(EntityRepositoryContext context, Object id, Entity entity) throws RepositoryException {
        try {
            Slices slices = slices(context);
            // Throws when the id is unknown, before any merge or write.
            Entity stored = findById(context, id);
            // The changes are merged into stored using the resolved strategy, and stored is what
            // gets written.
            EntityMerger.mergeForUpdate(context, id, stored, entity, resolveUpdateStrategy(context));
            // Checks the merged entity, not just the changes.
            check(context, slices.definition(), stored);
            for (WanderlustEntitySliceDefinition slice : slices.all()) {
                try (WanderlustSliceRepository repository = FACTORY.create(slice.getDataSourceDefinition())) {
                    EntitySlice values = sliceOf(stored, slice);
                    // Only the key OAV is read to test whether a secondary row exists; if not, the
                    // whole slice, key included, is created.
                    if (slice != slices.master() && repository.findById(context.getExecutionContext(), slice, List.of(slice.getKeyOav()), id) == null) {
                        repository.create(context, slice, values);
                    } else {
                        // The key OAV is dropped from the values because the row is addressed by
                        // id.
                        values.getOavs().remove(slice.getKeyOav());
                        repository.update(context, slice, id, values);
                    }
                }
            }
            return findById(context, id);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException {
        // Called outside the try, so a missing entity raises the lookup's own exception before
        // anything is deleted.
        findById(context, id);
        try {
            for (WanderlustEntitySliceDefinition slice : slices(context).all()) {
                try (WanderlustSliceRepository repository = FACTORY.create(slice.getDataSourceDefinition())) {
                    repository.delete(context, slice, id);
                }
            }
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Set<UpdateStrategy> getSupportedUpdateStrategies() {
        // The two strategies resolveUpdateStrategy may choose for updateById.
        return Set.of(UpdateStrategy.PATCH, UpdateStrategy.REPLACE);
    }

    @Override
    public Set<EntityRepositoryCapability> getSupportedCapabilities() {
        // Empty, so filtering, sorting and paging are all left to FindResult.process.
        return Set.of();
    }

    /**
     * Nothing to release: slice repositories are opened and closed within each call.
     */
    @Override
    public void close() {
    }

    private static Slices slices(EntityRepositoryContext context) throws Exception {
        // The slices are the values of split in iteration order, copied into a list so that
        // getFirst and subList can be used.
        WanderlustEntityDefinition definition = WanderlustEntityDefinitionManager.getDefinition(context.getEntityClass(), context.getExecutionContext());
        return new Slices(definition, new ArrayList<>(WanderlustEntityDefinitionManager.split(definition, context.getExecutionContext()).values()));
    }

    /**
     * The slice's OAVs that the projections keep, with the key and the OAVs the query filters or
     * sorts on.
     */
    private static List<String> attributes(WanderlustEntitySliceDefinition slice, EntityQuery query) {
        // For slice OAVs id, name, city and zip with key id, a projection on name and a filter on
        // city, the result is id, name and city.
        return slice.getOavs().keySet().stream()
                .filter(oav -> oav.equals(slice.getKeyOav()) || ProjectionModel.shouldIncludeOav(query.getProjections(), oav)
                        || query.getFilters().stream().anyMatch(f -> oav.equals(f.getOav()))
                        || query.getOrderBy().stream().anyMatch(o -> oav.equals(o.getOav())))
                .toList();
    }

    private static EntitySlice sliceOf(Entity entity, WanderlustEntitySliceDefinition slice) {
        EntitySlice part = new EntitySlice();
        for (String oav : slice.getOavs().keySet()) {
            // An OAV that the entity lacks gets null in the slice, because Map.get returns null.
            part.getOavs().put(oav, entity.getOavs().get(oav));
        }
        return part;
    }

    /**
     * Each value of an OAV whose class is another YAML entity must be the id of a stored one.
     */
    private static void check(EntityRepositoryContext context, WanderlustEntityDefinition definition, Entity entity) throws Exception {
        for (var entry : definition.getOavs().entrySet()) {
            EntityOavDefinition oav = entry.getValue();
            Object value = entity.getOavs().get(entry.getKey());
            // Null values, primitive and list OAVs, and the KS class are not checked.
            if (value == null || oav.isPrimitiveClass() || oav.isListClass() || "KS".equals(oav.getEntityClass())) {
                continue;
            }
            WanderlustEntityDefinition referenced;
            try {
                // A class with no definition counts as not an entity reference and is skipped.
                referenced = WanderlustEntityDefinitionManager.getDefinition(oav.getEntityClass(), context.getExecutionContext());
            } catch (Exception e) {
                continue;
            }
            // The referenced entity's master is the first slice that split returns.
            WanderlustEntitySliceDefinition master = WanderlustEntityDefinitionManager.split(referenced, context.getExecutionContext()).values().iterator().next();
            try (WanderlustSliceRepository repository = FACTORY.create(master.getDataSourceDefinition())) {
                // Any failure of the check, including one raised while opening the repository, is
                // reported with the attribute and entity names.
                repository.check(context, master, value);
            } catch (Exception e) {
                throw new RepositoryException("The value of attribute %s of entity %s isn't valid".formatted(entry.getKey(), definition.getEntityClass()), e);
            }
        }
    }
}

/*
 * Gives one entity API over an entity whose attributes are split into slices, each stored in its
 * own data source, with the first slice in definition order acting as the master. Reads run the
 * master slice through the long-lived master DAO and open a data source provider per other slice,
 * and an EntityIterator joins them. Writes go slice by slice through short-lived DAOs. Every
 * public operation first calls checkAuth, and each completed read by id or write publishes a
 * before/after audit event. The master DAO and all providers opened by queries stay shared state
 * until close(), so iterators should be consumed before the manager is closed.
 */
package com.telbetix.kokos.entities;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.dao.DataSourceProvider;
import com.telbetix.kokos.entities.dao.InMemoryDataSourceProvider;
import com.telbetix.kokos.entities.dao.RedisDataSourceProvider;
import com.telbetix.kokos.entities.model.CursorModel;
import com.telbetix.kokos.entities.model.CursorPayload;
import com.telbetix.kokos.entities.model.CursorWindow;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntityOperation;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.entities.model.RawOrderByModel;
import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessAuditData;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessAuditDataMeta;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity manager
 */
public class EntityManager implements AutoCloseable {

	/**
	 * Logs only the cache-hit debug line in doFindById and event publishing failures in
	 * submitEvent.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(EntityManager.class.getName());
	/**
	 * Shared mapper that turns the before/after entities into maps and serializes the audit
	 * payload in submitEvent.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final ExecutionContext executionContext;
	/**
	 * The full entity definition; its type plus parameter, concatenated without a separator, is
	 * the entity name used in spans, error texts and event types.
	 */
	private final EntityDefinition definition;
	/**
	 * Slice definitions produced by EntityDefinitionManager.split; every method takes the first
	 * entry in iteration order as the master slice, and the loops compare keys against that
	 * entry's key to find the other slices.
	 */
	private final Map<String, EntitySliceDefinition> definitions;
	/**
	 * Built once from the first data source of the full definition and reused for every
	 * master-slice read, so that data source is expected to back the first slice of definitions;
	 * only close() closes it.
	 */
	private final AbstractEntityDAO masterDao;
	/**
	 * Providers from findMany, both find variants and findByCursor accumulate here across calls and
	 * are all closed in close(). Each iterator gets only the providers of its own call.
	 */
	private final List<DataSourceProvider> providers = new ArrayList<>();
	/**
	 * Selects the provider class built for non-master slices; only RedisDataSourceProvider and
	 * InMemoryDataSourceProvider are recognised, and any other value fails at query time rather
	 * than when it is set.
	 */
	private Class<? extends DataSourceProvider> dataSourceProviderType = RedisDataSourceProvider.class;

	/**
	 * Constructs entity manager client. Entity and Entity Slices definitions are loaded using entity type and entity parameter.
	 * @param executionContext Execution context
	 * @param entityType Entity type
	 * @param entityParameter Entity parameter
	 * @throws Exception An exception occurred
	 */
	public EntityManager(final ExecutionContext executionContext, final String entityType, final String entityParameter) throws Exception {
		this.executionContext = executionContext;
		// Loads the definition and splits it before the master DAO is built, so a missing
		// definition fails construction without opening a DAO.
		this.definition = EntityDefinitionManager.getDefinition(entityType, entityParameter, executionContext);
		this.definitions = EntityDefinitionManager.split(definition);
		// iterator().next() throws NoSuchElementException when the definition has no data sources.
		this.masterDao = new EntityFactory().create(definition.getDataSources().values().iterator().next());
	}

	/**
	 * Returns the slice's oav names in slice order, as a mutable list, after projection. With only
	 * includes it keeps the intersection, with only excludes it removes them, and with both or
	 * neither it keeps everything. Example: slice {id, name, age}; include {name, x} gives [name];
	 * exclude {age} gives [id, name]; include {name} with exclude {age} gives all three.
	 */
	private static List<String> projectedOavList(
			final EntitySliceDefinition sliceDef, final Set<String> includedOavsSet,
			final Set<String> excludedOavsSet) {
		final List<String> keys = new ArrayList<>(sliceDef.getOavs().keySet());
		if (!includedOavsSet.isEmpty() && excludedOavsSet.isEmpty()) {
			keys.retainAll(includedOavsSet);
		} else if (includedOavsSet.isEmpty() && !excludedOavsSet.isEmpty()) {
			keys.removeAll(excludedOavsSet);
		}
		return keys;
	}

	/**
	 * Returns a single entity given context and id
	 * @param entityContext Entity context
	 * @param id The id value
	 * @return An entity
	 * @throws Exception An exception occurred 
	 */
	public Entity findById(final EntityContext entityContext, final String id) throws Exception {
		Entity result;
		// The try-with-resources closes the span when the lookup returns or throws, and
		// doFindById's exception is not caught here.
		try (
			TelbetixSpan span = new TelbetixSpan()
				.startSpan("EntityManager.findById")
				.setAttribute("entity", this.definition.getType() + this.definition.getParameter())
		) {
			result = this.doFindById(entityContext, id);
		}
		return result;
	}

	private Entity doFindById(final EntityContext entityContext, final String id) throws Exception {
		// Retrieve entity from cache, if available
		final Map<String, Entity> cache = entityContext.getCache();
		// Cache key made of type, parameter and id joined by semicolons; type A, parameter B and
		// id 7 give "A;B;7".
		final String tpk = this.definition.getType()
				+ ";"
				+ this.definition.getParameter()
				+ ";"
				+ id;
		// containsKey rather than a null check on get, because a miss is cached as null below; a
		// repeat lookup of a missing id with the same cache returns null here instead of throwing.
		if ((cache != null) && cache.containsKey(tpk)) {
			LOGGER.debug("Entity found in cache: {}", tpk);
			return cache.get(tpk);
		}
		// The typed id oav is needed to query every slice, so an entity whose idOav names no oav
		// cannot be read at all.
		final OavDefinition idOavDefinition = this.definition.getOavs().get(this.definition.getIdOav());
		if (idOavDefinition == null) {
			throw new Exception(
					"Id oav for entity "
					+ this.definition.getType()
					+ this.definition.getParameter()
					+ " not found"
				);
		}
		// Retrieve entity slices from data sources
		final List<EntitySlice> slices = new ArrayList<>();
		final EntitySliceDefinition masterSliceDef = this.definitions.entrySet().iterator().next().getValue();
		this.checkAuth(masterSliceDef);
		final EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
		// The master slice is always read with all of its oavs; findById takes no projection.
		final EntitySlice slice = this.masterDao.findById(
				this.executionContext, entityContext, masterSliceDef, List.copyOf(masterSliceDef.getOavs().keySet()), idOav);
		// A missing master slice ends the lookup: the other slices are not queried, the miss is
		// cached, and the caller gets an exception.
		if (slice == null) {
			if (cache != null) {
				cache.put(tpk, null);
			}
			throw new Exception(
				"Entity "
				+ masterSliceDef.getType()
				+ masterSliceDef.getParameter()
				+ " "
				+ id
				+ " not found");
		}
		slices.add(slice);
		// Index 0 is the master slice already read, so the loop starts at 1. Each other slice gets
		// its own DAO that is closed right after its read, and its result is added to slices even
		// when null.
		final List<EntitySliceDefinition> secondaryDefinitions = new ArrayList<>(this.definitions.values());
		for (int i = 1; i < secondaryDefinitions.size(); i++) {
			final EntitySliceDefinition sliceDefinition = secondaryDefinitions.get(i);
			try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
				final EntitySlice e = dao.findById(this.executionContext, entityContext, sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()), idOav);
				slices.add(e);
			}
		}
		// Merges the master slice and the other slices into one entity, which is cached under the
		// same key for later calls sharing this context.
		final Entity resultEntity = EntityBuilderManager.createEntity(this.definition, slices);
		if (cache != null) {
			cache.put(tpk, resultEntity);
		}
		// A read is audited with the entity as "before" and nothing as "after", so the event code
		// comes from the found entity.
		this.submitEvent(EntityOperation.FIND_BY_ID, resultEntity, null);
		return resultEntity;
	}

	/**
	 * Returns entities using provided list of ids
	 * @param entityContext Entity context (optional, if null no context is used)
	 * @param ids String list of ids
	 * @param orderByOavs List of {@link RawOrderByModel} defining order by statements
	 * @param projectOavs List of {@link ProjectionModel} defining oav projection
	 * @return An entity iterator
	 * @throws Exception An exception occurred 
	 */
	public Iterator<Entity> findMany(final EntityContext entityContext, final List<String> ids, final List<RawOrderByModel> orderByOavs, final List<ProjectionModel> projectOavs) throws Exception {
		Iterator<Entity> result;
		try (
			TelbetixSpan span = new TelbetixSpan()
				.startSpan("EntityManager.findMany")
				.setAttribute("entity", this.definition.getType() + this.definition.getParameter())
		) {
			result = this.doFindMany(entityContext, ids, orderByOavs, projectOavs);
		}
		return result;
	}

	private Iterator<Entity> doFindMany(final EntityContext entityContext, final List<String> ids, final List<RawOrderByModel> orderByOavs, final List<ProjectionModel> projectOavs) throws Exception {
		final List<EntityOav> oavs = new ArrayList<>();

		// Null or empty ids return at once, before authorization, order-by setup or any data
		// source call.
		if ((ids == null) || ids.isEmpty()) {
			return Collections.emptyIterator();
		}

		for (final String id : ids) {
			// The id oav definition is looked up per id; a missing definition throws on the first
			// id. Duplicate ids are not merged and each becomes its own oav.
			final OavDefinition idOavDefinition = this.definition.getOavs().get(this.definition.getIdOav());
			if (idOavDefinition == null) {
				throw new Exception(
					"Id oav for entity "
					+ this.definition.getType()
					+ this.definition.getParameter()
					+ " not found"
				);
			}
			oavs.add(EntityBuilderManager.createEntityOav(idOavDefinition, id));
		}

		// Order-by is stored on the context only when both are present; the EntityIterator
		// receives this context.
		if ((entityContext != null) && (orderByOavs != null)) {
			entityContext.setRawOrderByOavs(orderByOavs);
			entityContext.setOrderByOavs(OrderByModel.fromRawOrderBy(this.definition, orderByOavs));
		}

		// Fetch entity slice from master data source
		final String masterSliceDefKey = this.definitions.entrySet().iterator().next().getKey();
		final EntitySliceDefinition masterSliceDef = this.definitions.get(masterSliceDefKey);

		this.checkAuth(masterSliceDef);

		// Empty sets mean no projection, so projectedOavList returns every oav of the slice.
		Set<String> includedOavsSet = new HashSet<>();
		Set<String> excludedOavsSet = new HashSet<>();
		if ((entityContext != null) && (projectOavs != null)) {
			entityContext.setProjectionOavs(projectOavs);
			includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
			excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);
		}

		// Projection is applied only to the master slice here; the other slices are read with all
		// their oavs.
		final List<String> masterProjectedOavs = projectedOavList(masterSliceDef, includedOavsSet, excludedOavsSet);
		final Iterator<EntitySlice> masterIterator = this.masterDao.findMany(
			this.executionContext,
			entityContext,
			masterSliceDef,
			masterProjectedOavs,
			oavs);

		// Initialize data source provider for slices belonging to not master data sources
		final List<DataSourceProvider> callProviders = new ArrayList<>();
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			if ((entry.getKey() != null) && !entry.getKey().equals(masterSliceDefKey)) {
				final EntitySliceDefinition sliceDefinition = entry.getValue();
				// This DAO is not closed here; it is passed to the provider, which this manager
				// closes in close().
				final AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());
				final Iterator<EntitySlice> it = dao.findMany(this.executionContext, entityContext, sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()), oavs);
				callProviders.add(this.getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao));
			}
		}

		// Only this call's providers go to the iterator below, but all of them are also kept for
		// close().
		this.providers.addAll(callProviders);
		// false: filters are not split per slice in findMany, so no filter is reported on the
		// other slices.
		return new EntityIterator(this.definition, masterIterator, callProviders, entityContext, false);
	}

	/**
	 * Return entities without filters
	 * @param entityContext Entity context
	 * @return An Entity iterator instance
	 * @throws Exception An exception occurred
	 */
	public Iterator<Entity> find(final EntityContext entityContext) throws Exception {
		return this.find(entityContext, null, null);
	}

	/**
	 * Return entities applying provided list of filters
	 * @param entityContext Entity context
	 * @param filters List of {@link RawFilterModel} object (optional)
	 * @param orderByOavs List of {@link RawOrderByModel} defining order by statements
	 * @return An Entity iterator instance
	 * @throws Exception An exception occurred
	 */
	public Iterator<Entity> find(
			final EntityContext entityContext, final List<RawFilterModel> filters, final List<RawOrderByModel> orderByOavs
		) throws Exception {
		Iterator<Entity> result;
		try (
			TelbetixSpan span = new TelbetixSpan()
				.startSpan("EntityManager.find")
				.setAttribute("entity", this.definition.getType() + this.definition.getParameter())
			) {
			result = this.doFind(entityContext, filters, orderByOavs);
		}
		return result;
	}

	private Iterator<Entity> doFind(
			final EntityContext entityContext, final List<RawFilterModel> filters, final List<RawOrderByModel> orderByOavs
		) throws Exception {
		final String masterSliceDefKey = this.definitions.entrySet().iterator().next().getKey();
		final EntitySliceDefinition masterSliceDef = this.definitions.get(masterSliceDefKey);

		this.checkAuth(masterSliceDef);

		if ((entityContext != null) && (filters != null)) {
			entityContext.setRawFilters(filters);
			entityContext.setFilters(FilterModel.fromRawFilters(this.definition, filters));
		}

		if ((entityContext != null) && (orderByOavs != null)) {
			entityContext.setRawOrderByOavs(orderByOavs);
			entityContext.setOrderByOavs(OrderByModel.fromRawOrderBy(this.definition, orderByOavs));
		}
		
		//contexts
		final Map<String, EntityContext> sliceEntityContexts = new HashMap<>();
		// Set when any filter names an oav of a non-master slice; those slices are read without
		// filters below, so the flag tells EntityIterator that filtering is still pending after
		// the join.
		boolean hasFiltersOnSlices = false;
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			if (entry.getKey() != null) {
				final EntitySliceDefinition sliceDefinition = entry.getValue();
				final EntityContext sliceEntityContext = new EntityContext();
				
				List<FilterModel> sliceFilterModel = new ArrayList<>();
				// Filters and order-by items are routed to every slice that declares their oav; an
				// oav declared in two slices sends the item to both sub-contexts.
				for(FilterModel f : entityContext.getFilters()) {
					if(sliceDefinition.getOavs().containsKey(f.getOav())) {
						sliceFilterModel.add(f);
						if(!entry.getKey().equals(masterSliceDefKey)) {
							hasFiltersOnSlices = true;
						}
					}
				}
				List<OrderByModel> sliceOrderByModel = new ArrayList<>();
				for(OrderByModel ob : entityContext.getOrderByOavs()) {
					if(sliceDefinition.getOavs().containsKey(ob.getOav())) {
						sliceOrderByModel.add(ob);
					}
				}
				
				sliceEntityContext.setFilters(sliceFilterModel);
				sliceEntityContext.setOrderByOavs(sliceOrderByModel);
				
				sliceEntityContexts.put(entry.getKey(), sliceEntityContext);
			}
		}

		// Fetch entity slice from master data source
		final Iterator<EntitySlice> masterIterator = this.masterDao.find(this.executionContext, sliceEntityContexts.get(masterSliceDefKey), masterSliceDef, List.copyOf(masterSliceDef.getOavs().keySet()));

		// Initialize data source provider for slices belonging to not master data sources
		final List<DataSourceProvider> callProviders = new ArrayList<>();
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			if ((entry.getKey() != null) && !entry.getKey().equals(masterSliceDefKey)) {
				final EntitySliceDefinition sliceDefinition = entry.getValue();
				final AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());
				// Other slices are read in full with a fresh, empty context; their filters reach
				// the EntityIterator only through entityContext and hasFiltersOnSlices.
				final Iterator<EntitySlice> it = dao.find(this.executionContext, new EntityContext(), sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()));
				callProviders.add(this.getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao));
			}
		}

		this.providers.addAll(callProviders);
		return new EntityIterator(this.definition, masterIterator, callProviders, entityContext, hasFiltersOnSlices);
	}

	/**
	 * Return entities applying provided list of filters and projected oavs list
	 * @param entityContext Entity context
	 * @param filters List of {@link RawFilterModel} object (optional)
	 * @param orderByOavs List of {@link RawOrderByModel} defining order by statements
	 * @param projectOavs List of {@link ProjectionModel} defining oav projection
	 * @return An Entity iterator instance
	 * @throws Exception An exception occurred
	 */
	public Iterator<Entity> find(final EntityContext entityContext, final List<RawFilterModel> filters, final List<RawOrderByModel> orderByOavs, final List<ProjectionModel> projectOavs) throws Exception {
		Iterator<Entity> result;
		try (
			TelbetixSpan span = new TelbetixSpan()
				.startSpan("EntityManager.find")
				.setAttribute("entity", this.definition.getType() + this.definition.getParameter())
		) {
			result = this.doFind(entityContext, filters, orderByOavs, projectOavs);
		}
		return result;
	}

	private Iterator<Entity> doFind(final EntityContext entityContext, final List<RawFilterModel> filters, final List<RawOrderByModel> orderByOavs, final List<ProjectionModel> projectOavs) throws Exception {
		final String masterSliceDefKey = this.definitions.entrySet().iterator().next().getKey();
		final EntitySliceDefinition masterSliceDef = this.definitions.get(masterSliceDefKey);

		this.checkAuth(masterSliceDef);

		if ((entityContext != null) && (filters != null)) {
			entityContext.setRawFilters(filters);
			entityContext.setFilters(FilterModel.fromRawFilters(this.definition, filters));
		}

		if ((entityContext != null) && (orderByOavs != null)) {
			entityContext.setRawOrderByOavs(orderByOavs);
			entityContext.setOrderByOavs(OrderByModel.fromRawOrderBy(this.definition, orderByOavs));
		}
		// Unlike the three-argument find, projection here narrows both the master read and the
		// other slices' reads.
		Set<String> includedOavsSet = new HashSet<>();
		Set<String> excludedOavsSet = new HashSet<>();
		if ((entityContext != null) && (projectOavs != null)) {
			entityContext.setProjectionOavs(projectOavs);
			includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
			excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);
		}

		//contexts
		final Map<String, EntityContext> sliceEntityContexts = new HashMap<>();
		boolean hasFiltersOnSlices = false;
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			if (entry.getKey() != null) {
				final EntitySliceDefinition sliceDefinition = entry.getValue();
				final EntityContext sliceEntityContext = new EntityContext();

				List<FilterModel> sliceFilterModel = new ArrayList<>();
				for(FilterModel f : entityContext.getFilters()) {
					if(sliceDefinition.getOavs().containsKey(f.getOav())) {
						sliceFilterModel.add(f);
						if(!entry.getKey().equals(masterSliceDefKey)) {
							hasFiltersOnSlices = true;
						}
					}
				}
				List<OrderByModel> sliceOrderByModel = new ArrayList<>();
				for(OrderByModel ob : entityContext.getOrderByOavs()) {
					if(sliceDefinition.getOavs().containsKey(ob.getOav())) {
						sliceOrderByModel.add(ob);
					}
				}
				sliceEntityContext.setFilters(sliceFilterModel);
				sliceEntityContext.setOrderByOavs(sliceOrderByModel);
				// Each sub-context carries the raw projection list as well as the oav list passed
				// to the DAO.
				sliceEntityContext.setProjectionOavs(projectOavs);

				sliceEntityContexts.put(entry.getKey(), sliceEntityContext);
			}
		}

		// Fetch entity slice from master data source
		final List<String> masterProjectedOavs = projectedOavList(masterSliceDef, includedOavsSet, excludedOavsSet);
		final Iterator<EntitySlice> masterIterator = this.masterDao.find(
			this.executionContext, sliceEntityContexts.get(masterSliceDefKey), masterSliceDef, masterProjectedOavs
		);

		// Initialize data source provider for slices belonging to not master data sources
		final List<DataSourceProvider> callProviders = new ArrayList<>();
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			if ((entry.getKey() != null) && !entry.getKey().equals(masterSliceDefKey)) {
				final EntitySliceDefinition sliceDefinition = entry.getValue();
				final AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());
				// Each other slice is projected with the same include and exclude sets, so a slice
				// whose oavs are all excluded is read with an empty oav list.
				final List<String> sliceProjectedOavs = projectedOavList(sliceDefinition, includedOavsSet, excludedOavsSet);
				final Iterator<EntitySlice> it = dao.find(this.executionContext, new EntityContext(), sliceDefinition, sliceProjectedOavs);
				callProviders.add(this.getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao));
			}
		}

		this.providers.addAll(callProviders);
		return new EntityIterator(this.definition, masterIterator, callProviders, entityContext, hasFiltersOnSlices);
	}

	/**
	 * Returns one page of at most limit master rows starting after the position encoded in
	 * cursorToken, joined with the other slices like find; the limit is also recorded on the span.
	 */
	public CursorWindow findByCursor(
		final EntityContext entityContext,
		final List<RawFilterModel> filters,
		final List<RawOrderByModel> orderByOavs,
		final List<ProjectionModel> projectOavs,
		final String cursorToken,
		final int limit
	) throws Exception {
		CursorWindow result;
		try (
			TelbetixSpan span = new TelbetixSpan()
				.startSpan("EntityManager.findByCursor")
				.setAttribute("entity", this.definition.getType() + this.definition.getParameter())
				.setAttribute("limit", limit)
		) {
			result = this.doFindByCursor(entityContext, filters, orderByOavs, projectOavs, cursorToken, limit);
		}
		return result;
	}

	private CursorWindow doFindByCursor(
		final EntityContext entityContext,
		final List<RawFilterModel> filters,
		final List<RawOrderByModel> orderByOavs,
		final List<ProjectionModel> projectOavs,
		final String cursorToken,
		final int limit
	) throws Exception {
		Objects.requireNonNull(entityContext, "entityContext must not be null");

		// Fetch master slice definition and check authorization
		final String masterSliceDefKey = this.definitions.entrySet().iterator().next().getKey();
		final EntitySliceDefinition masterSliceDef = this.definitions.get(masterSliceDefKey);
		this.checkAuth(masterSliceDef);

		// Apply filters to context
		if (filters != null) {
			entityContext.setRawFilters(filters);
			entityContext.setFilters(FilterModel.fromRawFilters(this.definition, filters));
		}

		// Decode cursor and build canonical cursor sort from raw orderByOavs
		final CursorPayload cursorPayload = CursorPayload.decode(cursorToken);
		final CursorModel cursorModel = CursorModel.fromPayload(this.definition, masterSliceDef, cursorPayload);
		// The sort actually used combines the cursor model with the caller's raw order-by; it
		// replaces any order-by already on the context, and the raw order-by is not stored on the
		// context, unlike find.
		final List<OrderByModel> cursorSort = CursorModel.buildCursorSort(this.definition, cursorModel, orderByOavs);

		// Apply the canonical sort to context
		entityContext.setOrderByOavs(cursorSort);

		// Projection
		Set<String> includedOavsSet = new HashSet<>();
		Set<String> excludedOavsSet = new HashSet<>();
		if (projectOavs != null) {
			entityContext.setProjectionOavs(projectOavs);
			includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
			excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);
		}

		// Build master slice sub context and detect filters on other slices
		final EntityContext masterSliceContext = new EntityContext();
		boolean hasFiltersOnSlices = false;
		// The master entry gets a sub-context holding its filters, its part of the canonical sort
		// and the projection. Other entries only set hasFiltersOnSlices, since their data is read
		// unfiltered below.
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			final EntitySliceDefinition slice = entry.getValue();
			if (entry.getKey().equals(masterSliceDefKey)) {
				final List<FilterModel> masterFilters = new ArrayList<>();
				for (final FilterModel f : entityContext.getFilters()) {
					if (slice.getOavs().containsKey(f.getOav())) {
						masterFilters.add(f);
					}
				}
				final List<OrderByModel> masterOrderBy = new ArrayList<>();
				for (final OrderByModel ob : entityContext.getOrderByOavs()) {
					// Include sort items belonging to the master slice
					if (slice.getOavs().containsKey(ob.getOav())) {
						masterOrderBy.add(ob);
					}
				}
				masterSliceContext.setFilters(masterFilters);
				masterSliceContext.setOrderByOavs(masterOrderBy);
				masterSliceContext.setProjectionOavs(projectOavs);
			} else {
				for (final FilterModel f : entityContext.getFilters()) {
					if (slice.getOavs().containsKey(f.getOav())) {
						hasFiltersOnSlices = true;
					}
				}
			}
		}

		// Apply projection to master slice
		final List<String> masterOavList = applyProjection(masterSliceDef, includedOavsSet, excludedOavsSet);

		// Fetch master iterator with cursor pagination
		final Iterator<EntitySlice> masterIterator = this.masterDao.findByCursor(
			this.executionContext, masterSliceContext, masterSliceDef, masterOavList, cursorModel, limit
		);

		// Initialize data source providers for non-master slices
		final List<DataSourceProvider> pageProviders = new ArrayList<>();
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			if (entry.getKey().equals(masterSliceDefKey)) {
				continue;
			}
			final EntitySliceDefinition sliceDefinition = entry.getValue();
			final AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());
			final List<String> sliceOavList = applyProjection(sliceDefinition, includedOavsSet, excludedOavsSet);
			// Other slices are read in full for every page, with an empty context and only
			// projection applied.
			final Iterator<EntitySlice> it = dao.find(this.executionContext, new EntityContext(), sliceDefinition, sliceOavList);
			pageProviders.add(this.getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao));
		}
		this.providers.addAll(pageProviders);

		// Build EntityIterator
		final EntityIterator entityIterator = new EntityIterator(
			this.definition, masterIterator, pageProviders, entityContext, hasFiltersOnSlices
		);

		// The sort is returned with the iterator so the caller sees the exact order the page was
		// read in.
		return new CursorWindow(entityIterator, cursorSort);
	}

	/**
	 * Keeps the oav names of the slice that pass the projection. Includes only: the intersection;
	 * excludes only: the rest; both or neither: all. Example: slice {id, name, age} with exclude
	 * {age} gives [id, name]. Every branch returns an unmodifiable list.
	 */
	private static List<String> applyProjection(
		final EntitySliceDefinition slice,
		final Set<String> includedOavsSet,
		final Set<String> excludedOavsSet
	) {
		final Set<String> allOavs = slice.getOavs().keySet();
		if (!includedOavsSet.isEmpty() && excludedOavsSet.isEmpty()) {
			return allOavs.stream().filter(includedOavsSet::contains).toList();
		} else if (includedOavsSet.isEmpty() && !excludedOavsSet.isEmpty()) {
			return allOavs.stream().filter(o -> !excludedOavsSet.contains(o)).toList();
		}
		return List.copyOf(allOavs);
	}

	private void checkAuth(final EntitySliceDefinition masterSliceDef) throws Exception {
		// Authorization is checked only when an auth service is configured
		final String authService = this.definition.getAuthService();
		if ((authService != null) && !authService.trim().isEmpty()) {
			// The username is trimmed and upper-cased before the call, so " user1 " is sent as
			// "USER1".
			final String username = this.executionContext.getUser().getUsername().trim().toUpperCase();
			final String entity = masterSliceDef.getType() + masterSliceDef.getParameter();
			// The catalogue entry is a format string filled in order with the auth service, the
			// username and the entity name built from type plus parameter.
			final Fun authFun = Fun.fromString(String.format(FunCatalogue.ENTITY_AUTHORIZATION_FUN.getFun(), authService, username, entity));
			final TelbetixFeedback funRes = this.executionContext.executeFun(authFun, TelbetixFeedback.class);
			// Only the first feedback message is read: any text other than "OK" becomes the
			// exception message, and an empty message list makes getFirst throw
			// NoSuchElementException.
			if (!funRes.getMessages().getFirst().getMessage().equals("OK")) {
				throw new Exception(funRes.getMessages().getFirst().getMessage());
			}
		}
	}

	/**
	 * Creates entity
	 * @param entityContext Entity context
	 * @param id Entity code
	 * @param rawOavs Descriptor raw oavs
	 * @return The entity instance created
	 * @throws Exception An exception occurred 
	 */
	public Entity create(final EntityContext entityContext, final String id, final Map<String, String> rawOavs) throws Exception {
		
		// Authorization and reference checks run before any slice is written, so a rejected call
		// writes nothing.
		this.checkAuth(this.definitions.entrySet().iterator().next().getValue());
		this.check(entityContext, rawOavs);
		
		final OavDefinition idOavDefinition = this.definition.getOavs().get(this.definition.getIdOav());
		if (idOavDefinition == null) {
			throw new Exception(
					"Id oav for entity "
					+ this.definition.getType()
					+ this.definition.getParameter()
					+ " not found"
				);
		}

		final List<EntitySlice> sliceList = new ArrayList<>();
		// Every slice is written, including those on read-only data sources, which update skips.
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			final LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();

			// Put id oav for all entity slices
			final EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
			// The id oav is put first in each slice, and the putIfAbsent below keeps it if the
			// slice also declares the id oav, so the id argument wins over any id value in
			// rawOavs.
			oavs.put(this.definition.getIdOav(), idOav);

			// Build entity slice oavs association
			for (final String oavName : entry.getValue().getOavs().keySet()) {
				// Every declared oav is written; a name missing from rawOavs or mapped to null
				// becomes "". Example: slice {id, name, age} with rawOavs {name: x} stores id=id,
				// name=x, age="".
				oavs.putIfAbsent(
						oavName,
						EntityBuilderManager.createEntityOav(entry.getValue().getOavs().get(oavName), rawOavs.get(oavName) == null ? "" : rawOavs.get(oavName)));
			}

			final EntitySlice slice = new EntitySlice();
			slice.setCode(id);
			slice.setOavs(oavs);
			
			// Create the entity slice into defined repository
			final EntitySliceDefinition sliceDefinition = entry.getValue();
			try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
				// Each slice has its own DAO, closed after the write, and the slice the DAO
				// returns, not the one built here, goes into the entity.
				sliceList.add(dao.create(this.executionContext, entityContext, sliceDefinition, slice));
			}
		}

		// Create entity
		final Entity entity = EntityBuilderManager.createEntity(this.definition, sliceList);
		
		// A creation is audited with no "before" and the created entity as "after".
		this.submitEvent(EntityOperation.CREATE, null, entity);
		
		return entity;
	}

	/**
	 * Updates entity with provided id
	 * @param entityContext Entity context
	 * @param id Entity id
	 * @param rawOavs Descriptor raw oavs
	 * @throws Exception An exception occurred 
	 */
	public void update(final EntityContext entityContext, final String id, final Map<String, String> rawOavs) throws Exception {

		this.checkAuth(this.definitions.entrySet().iterator().next().getValue());
		this.check(entityContext, rawOavs);
		
		final OavDefinition idOavDefinition = this.definition.getOavs().get(this.definition.getIdOav());
		if (idOavDefinition == null) {
			throw new Exception(
					"Id oav for entity "
					+ this.definition.getType()
					+ this.definition.getParameter()
					+ " not found"
				);
		}

		final List<EntitySlice> sliceOldList = new ArrayList<>();
		final List<EntitySlice> sliceList = new ArrayList<>();
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			final EntitySliceDefinition sliceDefinition = entry.getValue();
			// Slices on read-only data sources are neither read nor written, and add nothing to
			// the old or new entity in the audit event.
			if (sliceDefinition.getDataSourceDefinition().isReadOnly()) {
				continue;
			}
			final LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();

			// Build entity slice oavs association
			for (final String oavName : entry.getValue().getOavs().keySet()) {
				// Unlike create, the id oav is not added here unless the slice declares it;
				// missing raw values start as "".
				oavs.put(
						oavName,
						EntityBuilderManager.createEntityOav(entry.getValue().getOavs().get(oavName), rawOavs.get(oavName) == null ? "" : rawOavs.get(oavName)));
			}

			final EntitySlice slice = new EntitySlice();
			slice.setCode(id);
			slice.setOavs(oavs);
			
			// Update the entity slice into defined repository
			try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
				final List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
				final EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
				// The current slice decides the write: when it is absent, the whole slice is
				// created, blanks included. When it exists, the slice is trimmed to the keys in
				// rawOavs and updated. Example: slice {A, B, C}, rawOavs {A: 1}: existing gives an
				// update of A only; absent gives a create with A=1, B="", C="".
				final EntitySlice sliceOld = dao.findById(this.executionContext, entityContext, sliceDefinition, oavList, idOav);
				if (Optional.ofNullable(sliceOld).isEmpty()) {
					dao.create(this.executionContext, entityContext, sliceDefinition, slice);
				} else {
					this.removeSliceOavsNotInRawInput(rawOavs, slice);
					dao.update(this.executionContext, entityContext, sliceDefinition, slice);
				}
				
				// The old slice is added even when null, and the new list holds the trimmed slice,
				// so the event shows only the oavs sent.
				sliceOldList.add(sliceOld);
				sliceList.add(slice);
			}
		}
		
		final Entity entityOld = EntityBuilderManager.createEntity(this.definition, sliceOldList);
		final Entity entity = EntityBuilderManager.createEntity(this.definition, sliceList);
		
		this.submitEvent(EntityOperation.UPDATE, entityOld, entity);
	}

	/**
	 * Deletes entity using provided id
	 * @param entityContext Entity context
	 * @param id Entity id
	 * @throws Exception An exception occurred
	 */
	public void delete(final EntityContext entityContext, final String id) throws Exception {
		// Unlike create and update, delete does not run check, and it reaches every slice,
		// read-only data sources included.
		this.checkAuth(this.definitions.entrySet().iterator().next().getValue());
		final OavDefinition idOavDefinition = this.definition.getOavs().get(this.definition.getIdOav());
		if (idOavDefinition == null) {
			throw new Exception(
					"Id oav for entity "
					+ this.definition.getType()
					+ this.definition.getParameter()
					+ " not found"
				);
		}

		final EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
		final List<EntitySlice> sliceOldList = new ArrayList<>();
		
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			final EntitySliceDefinition sliceDefinition = entry.getValue();
			final List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
			// Delete the entity slice from defined repository
			try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
				// Each slice is read before it is deleted so the event can carry the prior state;
				// a slice that does not exist adds null.
				sliceOldList.add(dao.findById(this.executionContext, entityContext, sliceDefinition, oavList, idOav));
				dao.delete(this.executionContext, entityContext, sliceDefinition, idOav);
			}
		}
		
		// A deletion is audited with the old entity as "before" and nothing as "after".
		this.submitEvent(EntityOperation.DELETE, EntityBuilderManager.createEntity(this.definition, sliceOldList), null);
	}

	/**
	 * Checks the values of entity-typed oavs against their referenced entities
	 * @param entityContext Entity context
	 * @param rawOavs Descriptor raw oavs
	 * @throws Exception An exception occurred 
	 */
	public void check(final EntityContext entityContext, final Map<String, String> rawOavs) throws Exception {
		for (final Map.Entry<String, EntitySliceDefinition> entry : this.definitions.entrySet()) {
			for (final String oavName : entry.getValue().getOavs().keySet()) {
				// The id oav is never checked as a reference, even if it is entity-typed.
				if (!oavName.equals(this.definition.getIdOav())) {
					final OavDefinition oav = entry.getValue().getOavs().get(oavName);
					// Only entity-typed oavs with a non-blank raw value are checked; absent or
					// blank references pass.
					if (EntityUtils.isEntity(oav) && (rawOavs.get(oavName) != null) && !rawOavs.get(oavName).isBlank()) {
						// The referenced definition is loaded for each such oav, and only its
						// first slice and first data source are used for the check.
						final EntityDefinition entityDef = EntityDefinitionManager.getDefinition(oav.getEntityType(), oav.getEntityParameter(), this.executionContext);
						final EntitySliceDefinition entitySliceDef = EntityDefinitionManager.split(entityDef).entrySet().iterator().next().getValue();
						// The debug holder is overwritten with this entity and the current oav
						// before each check, so it always names the oav checked last.
						entityContext.getDebug().setDebugEntity(this.definition);
						entityContext.getDebug().setDebugOav(oav);
						try (AbstractEntityDAO dao = new EntityFactory().create(entityDef.getDataSources().values().iterator().next())) {
							dao.check(this.executionContext, entityContext, entitySliceDef, EntityBuilderManager.createEntityOav(oav, rawOavs.get(oavName) == null ? "" : rawOavs.get(oavName)));
						}
					}
				}
			}
		}
	}

	@Override
	public void close() throws Exception {
		// Closes the master DAO and every accumulated provider.
		if (this.masterDao != null) {
			this.masterDao.close();
		}
		for (final DataSourceProvider p : this.providers) {
			p.close();
		}
	}

	public EntityDefinition getEntityDefinition() {
		return this.definition;
	}

	/**
	 * Matches the class by exact equality, so subclasses of the two recognised providers are
	 * rejected. The provider receives the slice's key oav name, the slice iterator and the DAO
	 * that produced it.
	 */
	private DataSourceProvider getDataSourceProviderInstance(final EntitySliceDefinition definition, final Iterator<EntitySlice> iterator, final String oavKey, final AbstractEntityDAO dao) throws Exception {
		if (this.dataSourceProviderType.equals(RedisDataSourceProvider.class)) {
			return new RedisDataSourceProvider(this.executionContext, definition, iterator, oavKey, dao);
		} else if (this.dataSourceProviderType.equals(InMemoryDataSourceProvider.class)) {
			return new InMemoryDataSourceProvider(this.executionContext, definition, iterator, oavKey, dao);
		}

		throw new Exception("DataSourceProvider type not recognized");
	}

	/**
	 * Affects only providers built by later find, findMany and findByCursor calls; providers
	 * already open keep their type.
	 */
	public void setDataSourceProviderType(final Class<? extends DataSourceProvider> dataSourceProviderType) {
		this.dataSourceProviderType = dataSourceProviderType;
	}

	/**
	 * Prunes the slice oavs missing from rawOavs. Example: a slice with {A,B,C} and rawOavs {A}
	 * keeps only A, and so does rawOavs {A,X,Y}; keys of other slices are ignored.
	 */
	private void removeSliceOavsNotInRawInput(final Map<String, String> rawOavs, final EntitySlice slice) {
		// When every slice key is present in rawOavs, the removeIf pass is skipped.
		if ( !rawOavs.keySet().containsAll(slice.getOavs().keySet()) ) {
			slice.getOavs().keySet().removeIf( oavName -> !rawOavs.containsKey(oavName));
		}
	}

	public ExecutionContext getExecutionContext() {
		return this.executionContext;
	}
	
	private void submitEvent(final EntityOperation operation, final Entity before, final Entity after) throws IOException {
		// objClass is type plus parameter, and eventType appends "_" and the operation, so type A,
		// parameter B and UPDATE give "AB_UPDATE".
		final String objClass = this.definition.getType() + this.definition.getParameter();
		final Long timestamp = System.currentTimeMillis();
		final String eventType = objClass + "_" + operation;
		final String user = this.executionContext.getUser().getUsername();
		// The code comes from "before" when present, else from "after", else stays null.
		String objCode = null;
		if(Optional.ofNullable(before).isPresent()) {
			objCode = before.getCode();	
		} else if(Optional.ofNullable(after).isPresent()) {
			objCode = after.getCode();	
		}
		
		// Audit data: entity before, entity after and meta level
		final TelbetixBusinessAuditData data = new TelbetixBusinessAuditData(
				MAPPER.convertValue(before, new TypeReference<Map<String, Object>>() {}), 
				MAPPER.convertValue(after, new TypeReference<Map<String, Object>>() {}),
				new TelbetixBusinessAuditDataMeta(TelbetixBusinessLevelData.SUCCESS)
		);
		// Serialization runs outside the try below, so a JSON error reaches the caller, while
		// publishing failures are only logged and do not fail the operation that was already
		// carried out.
		final String dataString = MAPPER.writeValueAsString(data);
		
		try {
			final TelbetixBusinessEvent businessEvent = new TelbetixBusinessEvent(
					eventType,
					this.executionContext.getUser().getApp(),
					user,
					timestamp,
					objClass,
					objCode,
					dataString, 
					"wanderlust"
					);
			
			// The exchange and routing key are fixed, so every entity type publishes to the same
			// destination.
			EventProducer.getInstance().publish("telbetixBusinessEvtExchange", "BUSINESS_EVT_QUEUE.in", businessEvent);
		} catch(Exception e) {
			LOGGER.error(e.getMessage());
		}
		
	}
}

/*
 * Reads and writes entity slices in a MongoDB collection named by the slice's data source
 * definition, with each OAV at a document key that may be dotted. Reads join the data source's
 * base query with a filter built from the entity query, fetch only the mapped attributes, then
 * walk each result document along the dotted keys to rebuild a slice. Writes convert each value
 * through its OAV definition before storing it, and update and delete find one document by the key
 * OAV. One MongoClient is opened on first use, shared by later calls and released by close.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Updates;
import com.telbetix.kokos.sdk.entity.engine.InMemoryQueryEngine;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustSliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.EntityUtils;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;

import org.bson.Document;
import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Slices kept as the documents of a MongoDB collection, OAVs at their dotted document keys. The
 * data source's query is the base filter; the query's filters are added to it.
 */
public class DocumentDatabaseEntitySliceRepository extends WanderlustSliceRepository {
    /**
     * Set by the first collection lookup and reused by every later call on this instance until
     * close sets it back to null.
     */
    private MongoClient client;

    public DocumentDatabaseEntitySliceRepository() {
        super(DocumentDatabaseDataSourceDefinition.class);
    }

    /**
     * Matches one document on both the base query and key equality. The id is converted by the key
     * OAV's definition so it compares against stored values of the same type. Returns null when no
     * document matches.
     */
    @Override
    public EntitySlice findById(ExecutionContext executionContext, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject, Object id) throws Exception {
        Document document = collection(executionContext, sliceDefinition)
                .find(Filters.and(base(sliceDefinition), keyFilter(sliceDefinition, id)))
                .projection(projection(sliceDefinition, attributesToProject)).first();
        return document == null ? null : toSlice(document, sliceDefinition, attributesToProject);
    }

    @Override
    public FindResult<EntitySlice> find(ExecutionContext executionContext, EntityQuery queryDefinition, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject) throws Exception {
        // Without a data source query this is an empty document, which matches every document.
        Bson filter = base(sliceDefinition);
        Bson filters = filters(sliceDefinition, queryDefinition.getFilters());
        List<EntitySlice> slices = new ArrayList<>();
        // With no query filters the base filter is used alone rather than wrapped in an and. All
        // matches are collected into one list, so the whole result set is held in memory.
        for (Document document : collection(executionContext, sliceDefinition)
                .find(filters == null ? filter : Filters.and(filter, filters))
                .projection(projection(sliceDefinition, attributesToProject))) {
            slices.add(toSlice(document, sliceDefinition, attributesToProject));
        }
        return FindResult.of(slices);
    }

    /**
     * Builds a nested document from the dotted keys. For example, keys "address.city" and
     * "address.zip" both land in one "address" subdocument, which the first creates and the second
     * reuses.
     */
    @Override
    public EntitySlice create(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, EntitySlice object) throws Exception {
        Document document = new Document();
        object.getOavs().forEach((oav, value) -> {
            String[] path = key(sliceDefinition, oav).split("\\.");
            Document parent = document;
            for (int i = 0; i < path.length - 1; i++) {
                // A missing intermediate, or one holding a non-document value, is replaced by a
                // new empty subdocument, so the leaf can always be put.
                if (!(parent.get(path[i]) instanceof Document)) {
                    parent.put(path[i], new Document());
                }
                parent = (Document) parent.get(path[i]);
            }
            parent.put(path[path.length - 1], value(sliceDefinition, oav, value));
        });
        // The driver gives the stored document an _id when no OAV supplied one, but the slice
        // returned is the one passed in.
        collection(ctx.getExecutionContext(), sliceDefinition).insertOne(document);
        return object;
    }

    /**
     * Each OAV becomes a $set on its dotted key and all are combined into one update, so a nested
     * field changes without replacing its parent subdocument. Empty modifications return before
     * any database call.
     */
    @Override
    public void update(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id, EntitySlice modifications) throws Exception {
        if (modifications.getOavs().isEmpty()) {
            return;
        }
        List<Bson> sets = new ArrayList<>();
        modifications.getOavs().forEach((oav, value) -> sets.add(Updates.set(key(sliceDefinition, oav), value(sliceDefinition, oav, value))));
        // The match uses the key filter alone, and updateOne changes at most one document.
        collection(ctx.getExecutionContext(), sliceDefinition).updateOne(keyFilter(sliceDefinition, id), Updates.combine(sets));
    }

    /**
     * deleteOne removes at most one document that matches the key.
     */
    @Override
    public void delete(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id) throws Exception {
        collection(ctx.getExecutionContext(), sliceDefinition).deleteOne(keyFilter(sliceDefinition, id));
    }

    /**
     * Clearing the field means a later call opens a new client.
     */
    @Override
    public void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * The URI and database name come from the app's document data source with the definition's id,
     * while the collection name comes from the slice's data source definition.
     */
    private MongoCollection<Document> collection(ExecutionContext executionContext, WanderlustEntitySliceDefinition sliceDefinition) {
        DocumentDatabaseDataSource ds = executionContext.getApp().getDataSources().get(sliceDefinition.getDataSourceDefinition().getId()).asDocumentDatabase();
        if (client == null) {
            client = MongoClients.create(ds.getUri());
        }
        return client.getDatabase(ds.getDatabase()).getCollection(((DocumentDatabaseDataSourceDefinition) sliceDefinition.getDataSourceDefinition()).getCollection());
    }

    private static Bson base(WanderlustEntitySliceDefinition sliceDefinition) {
        String query = ((DocumentDatabaseDataSourceDefinition) sliceDefinition.getDataSourceDefinition()).getQuery();
        // The query is parsed as a JSON filter document, for example {"status": "active"}, and a
        // null or blank query gives the empty match-all filter.
        return query == null || query.isBlank() ? new Document() : Document.parse(query);
    }

    /**
     * Equality on the key OAV's document key, with the id converted by that OAV's definition.
     */
    private static Bson keyFilter(WanderlustEntitySliceDefinition sliceDefinition, Object id) {
        return Filters.eq(key(sliceDefinition, sliceDefinition.getKeyOav()), value(sliceDefinition, sliceDefinition.getKeyOav(), id));
    }

    /**
     * The filters joined left to right as the in-memory engine does; null when there are none.
     */
    private static Bson filters(WanderlustEntitySliceDefinition sliceDefinition, List<FilterModel> filters) {
        // Conditions fold from the left. For A, then B with OR, then C with AND, the result is
        // and(or(A, B), C). The first filter's logical operator is never read, because the result
        // is still null at that point.
        Bson result = null;
        for (FilterModel filter : filters) {
            String key = key(sliceDefinition, filter.getOav());
            Object value = filter.getValue();
            // The text operators use the raw value as a string, with no conversion by the OAV
            // definition.
            String text = String.valueOf(value);
            Bson condition = switch (filter.getOperator()) {
                case equals -> Filters.eq(key, value(sliceDefinition, filter.getOav(), value));
                case notEquals -> Filters.ne(key, value(sliceDefinition, filter.getOav(), value));
                case greaterThan -> Filters.gt(key, value(sliceDefinition, filter.getOav(), value));
                case greaterOrEquals -> Filters.gte(key, value(sliceDefinition, filter.getOav(), value));
                case lessThan -> Filters.lt(key, value(sliceDefinition, filter.getOav(), value));
                case lessOrEquals -> Filters.lte(key, value(sliceDefinition, filter.getOav(), value));
                case inlist -> Filters.in(key, values(sliceDefinition, filter));
                case outOfList -> Filters.nin(key, values(sliceDefinition, filter));
                // Pattern.quote makes the text match literally, so "a.b" matches "a.b" but not
                // "axb". contains has no anchors, startsWith adds ^ and endsWith adds $.
                case contains -> Filters.regex(key, Pattern.quote(text));
                case notContains -> Filters.not(Filters.regex(key, Pattern.quote(text)));
                case startsWith -> Filters.regex(key, "^" + Pattern.quote(text));
                case endsWith -> Filters.regex(key, Pattern.quote(text) + "$");
            };
            result = result == null ? condition
                    : filter.getLogicalOperator() == LogicalOperator.OR ? Filters.or(result, condition) : Filters.and(result, condition);
        }
        return result;
    }

    /**
     * Splits a list value through the in-memory engine and converts each element by the OAV
     * definition, so $in and $nin compare typed values.
     */
    private static List<Object> values(WanderlustEntitySliceDefinition sliceDefinition, FilterModel filter) {
        return InMemoryQueryEngine.toValueCollection(filter.getValue()).stream().map(v -> value(sliceDefinition, filter.getOav(), v)).toList();
    }

    /**
     * Only OAVs mapped in this slice are projected, by their document keys. MongoDB still returns
     * _id unless excluded, and toSlice ignores it unless an OAV maps to it.
     */
    private static Bson projection(WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject) {
        return Projections.include(attributesToProject.stream().filter(sliceDefinition.getOavs()::containsKey).map(oav -> key(sliceDefinition, oav)).toList());
    }

    /**
     * Walks each dotted key through nested maps. A missing key, or a non-map value part way along,
     * gives null; that OAV is then put in the value map as null and also added to the null set.
     * Values are kept as stored, with no conversion, and attributes not mapped in the slice are
     * skipped.
     */
    private static EntitySlice toSlice(Document document, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject) {
        EntitySlice slice = new EntitySlice();
        for (String oav : attributesToProject) {
            if (sliceDefinition.getOavs().containsKey(oav)) {
                Object value = document;
                for (String part : key(sliceDefinition, oav).split("\\.")) {
                    value = value instanceof Map<?, ?> map ? map.get(part) : null;
                }
                if (value == null) {
                    slice.getNullOavs().add(oav);
                }
                slice.getOavs().put(oav, value);
            }
        }
        return slice;
    }

    /**
     * The OAV must be in the slice and its mapping must be a
     * DocumentDatabaseEntityOavMappingDefinition, or the lookup or the cast throws.
     */
    private static String key(WanderlustEntitySliceDefinition sliceDefinition, String oav) {
        return ((DocumentDatabaseEntityOavMappingDefinition) sliceDefinition.getOavs().get(oav).getMapping()).getDocumentKey();
    }

    /**
     * Converts with EntityUtils.toValue against the OAV's entity-level definition.
     */
    private static Object value(WanderlustEntitySliceDefinition sliceDefinition, String oav, Object value) {
        return EntityUtils.toValue(sliceDefinition.getOavs().get(oav).getEntityOavDefinition(), value);
    }
}

/*
 * Reads and writes entity slices in a MongoDB collection, mapping each oav to a document field
 * key, where a dotted key addresses a nested field. Queries build a projection from the requested
 * oavs, a filter from the data source's stored query plus converted user filters, and a sort. The
 * resulting cursor is handed to MongoEntitySliceIterator. Every operation gets its collection
 * through getCollection, which creates the MongoClient on first use and keeps it in a field. The
 * last opened cursor is also kept in a field, and close releases both, so an instance carries
 * state across calls.
 */
package com.telbetix.kokos.entities.dao.document;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.CursorModel;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoEntityDAO extends AbstractEntityDAO {

  private static final Logger LOGGER = LoggerFactory.getLogger(MongoEntityDAO.class);

  /**
   * Created lazily by getCollection and reused by later calls on this instance; set back to null
   * when a query fails, so the next call builds a new client.
   */
  private MongoClient mongoClient = null;
  /**
   * Cursor of the most recent find or findByCursor; findByCursor closes the previous one before
   * opening another, and close releases it.
   */
  private MongoCursor<Document> mongoCursor = null;

  @Override
  public EntitySlice findById(
      ExecutionContext executionContext,
      EntityContext entityContext,
      EntitySliceDefinition def,
      List<String> oavList,
      EntityOav oavId)
      throws Exception {

    // Replaces any filters already on entityContext with a single equality on the key oav, so this
    // call changes the caller's context.
    FilterModel filter = new FilterModel();
    filter.setOav(def.getKeyOav());
    filter.setOperator(FilterModel.Operator.equals);
    filter.setValue(oavId.getValue());
    entityContext.setFilters(List.of(filter));

    Iterator<EntitySlice> it = find(executionContext, entityContext, def, oavList);
    // Only the first match is returned; null means no document has that key value.
    if (it.hasNext()) {
      return it.next();
    } else {
      return null;
    }
  }

  @Override
  public Iterator<EntitySlice> findMany(
      ExecutionContext executionContext,
      EntityContext entityContext,
      EntitySliceDefinition def,
      List<String> oavList,
      List<EntityOav> ids)
      throws Exception {
    // Gathers the raw id values into one list, used as the value of an inlist filter on the key
    // oav; like findById, this overwrites entityContext's filters.
    List<Object> filterValue = new ArrayList<>();
    for (EntityOav oav : ids) {
      filterValue.add(oav.getValue());
    }

    FilterModel filter = new FilterModel();
    filter.setOav(def.getKeyOav());
    filter.setOperator(FilterModel.Operator.inlist);
    filter.setValue(filterValue);
    entityContext.setFilters(List.of(filter));

    return find(executionContext, entityContext, def, oavList);
  }

  @Override
  public Iterator<EntitySlice> find(
      ExecutionContext executionContext,
      EntityContext entityContext,
      EntitySliceDefinition def,
      List<String> oavList)
      throws Exception {

    // Each requested oav name is mapped to its document field key for the projection; MongoDB also
    // returns _id unless it is excluded.
    List<String> returnedFieldKey = new ArrayList<>();
    oavList.forEach(
        oavName -> {
          returnedFieldKey.add(
              def.getOavs().get(oavName).getMapping().asDocumentField().getKey());
        });
    Bson projection = Projections.fields(Projections.include(returnedFieldKey));

    // The data source's stored query is parsed as JSON; when there is none, "{}" gives an empty
    // document, so no base condition is added.
    Document mongoQuery =
        Document.parse(
            def.getDataSourceDefinition().asCollectionDataSource().getQuery() == null
                ? "{}"
                : def.getDataSourceDefinition().asCollectionDataSource().getQuery());

    Bson allFilters = new BasicDBObject();
    List<Bson> filterIterable = new ArrayList<>();
    List<FilterModel> entityFilters = entityContext.getFilters();
    // With no user filters, allFilters stays the base query or, if that is empty, an empty
    // document that matches every document.
    if (!mongoQuery.isEmpty()) {
      filterIterable.add(mongoQuery);
      allFilters = mongoQuery;
    }
    if (entityFilters != null && !entityFilters.isEmpty()) {
      filterIterable.addAll(new MongoFilterConverter().convert(def, entityFilters));

      // Only the first filter's logical operator is read. OR joins the base query and every
      // converted filter with $or, and anything else joins them all with $and. For example, a base
      // query {status:"A"} plus filters on x and y whose first operator is OR matches documents
      // with status A, or the x condition, or the y condition.
      if (entityFilters.getFirst().getLogicalOperator().equals(FilterModel.LogicalOperator.OR)) {
        allFilters = Filters.or(filterIterable);
      } else {
        allFilters = Filters.and(filterIterable);
      }
    }

    // An empty sort document applies no ordering.
    Bson allOrderBy = new BasicDBObject();
    List<OrderByModel> entityOrderBy = entityContext.getOrderByOavs();
    if (entityOrderBy != null && !entityOrderBy.isEmpty()) {
      List<Bson> orderByIterable =
          (new ArrayList<>(new MongoOrderByConverter().convert(def, entityOrderBy)));
      allOrderBy = Sorts.orderBy(orderByIterable);
    }

    try {
      MongoCollection<Document> mongoCollection = getCollection(def, executionContext.getApp());
      // The cursor is stored in the field so close can release it; the returned iterator reads
      // from it lazily.
      mongoCursor = mongoCollection.find(allFilters).projection(projection).sort(allOrderBy).cursor();
      return new MongoEntitySliceIterator(def, oavList, mongoCursor);
    } catch (Exception e) {
      // On failure the shared client is closed and cleared, so the next getCollection creates a
      // new one; the original exception is kept as the cause.
      if (mongoClient != null) {
        mongoClient.close();
        mongoClient = null;
      }
      if (mongoCursor != null) {
        mongoCursor.close();
      }
      throw new Exception("Unable to retrieve Examplesoft Entity list", e);
    }
  }

  @Override
  public Iterator<EntitySlice> findByCursor(
      ExecutionContext executionContext,
      EntityContext entityContext,
      EntitySliceDefinition entitySliceDef,
      List<String> oavList,
      CursorModel cursor,
      int limit)
      throws Exception {
    Objects.requireNonNull(executionContext, "executionContext must not be null");
    Objects.requireNonNull(entityContext, "entityContext must not be null");
    Objects.requireNonNull(entitySliceDef, "entitySliceDef must not be null");

    // Only one cursor is kept per instance, so an iterator returned by an earlier call can no
    // longer be read once this runs. The close happens before the argument checks, so even a
    // rejected call releases the old cursor.
    if (this.mongoCursor != null) {
      this.mongoCursor.close();
      this.mongoCursor = null;
    }

    if (limit <= 0) {
      throw new IllegalArgumentException("limit must be positive, got: %d".formatted(limit));
    }

    // A seek position only has meaning against a defined order, so an empty order-by is rejected.
    if (entityContext.getOrderByOavs() == null || entityContext.getOrderByOavs().isEmpty()) {
      throw new IllegalStateException("findByCursor requires a non-empty order-by");
    }

    List<String> returnedFieldKey =
        oavList.stream()
            .map(
                oavName ->
                    entitySliceDef.getOavs().get(oavName).getMapping().asDocumentField().getKey())
            .toList();
    Bson projection = Projections.fields(Projections.include(returnedFieldKey));

    String datasourceQuery = entitySliceDef.getDataSourceDefinition().asCollectionDataSource().getQuery();
    // Unlike find, a null or empty stored query contributes no condition at all rather than an
    // empty document.
    Document baseQueryDoc = datasourceQuery == null ? null : Document.parse(datasourceQuery);
    Bson entityFilter = (baseQueryDoc != null && !baseQueryDoc.isEmpty()) ? baseQueryDoc : null;

    List<FilterModel> userFilterModels = entityContext.getFilters();
    Bson userFilter = null;
    if (userFilterModels != null && !userFilterModels.isEmpty()) {
      List<Bson> convertedFilters = new MongoFilterConverter().convert(entitySliceDef, userFilterModels);
      // User filters are grouped by each filter's own logical operator instead of only the first
      // one's; see joinByLogicalOperator.
      userFilter = joinByLogicalOperator(userFilterModels, convertedFilters);
    }

    // Null when no cursor is given, so the first page starts at the beginning of the ordering.
    Bson seekPredicate = buildSeekPredicate(entitySliceDef, cursor);

    List<Bson> appliedFilters = new ArrayList<>();
    if (entityFilter != null) {
      appliedFilters.add(entityFilter);
    }
    if (userFilter != null) {
      appliedFilters.add(userFilter);
    }
    if (seekPredicate != null) {
      appliedFilters.add(seekPredicate);
    }
    // All present parts are joined with $and, so the seek predicate narrows the user's filter
    // rather than widening it. With no parts, an empty document matches every document.
    Bson allFilters = appliedFilters.isEmpty() ? new Document() : Filters.and(appliedFilters);

    List<Bson> orderByBsons = new MongoOrderByConverter().convert(entitySliceDef, entityContext.getOrderByOavs());
    Bson allOrderBy = Sorts.orderBy(orderByBsons);

    try {
      MongoCollection<Document> mongoCollection = getCollection(entitySliceDef, executionContext.getApp());
      LOGGER.debug("Mongo findByCursor query: filter={} sort={} limit={}", allFilters, allOrderBy, limit + 1);
      // Requests limit + 1 documents, so a limit of 20 reads at most 21; the iterator yields every
      // document the cursor returns, including that extra one.
      this.mongoCursor = mongoCollection.find(allFilters).projection(projection).sort(allOrderBy).limit(limit + 1).cursor();
      return new MongoEntitySliceIterator(entitySliceDef, oavList, this.mongoCursor);
    } catch (Exception e) {
      if (mongoClient != null) {
        mongoClient.close();
        mongoClient = null;
      }
      if (this.mongoCursor != null) {
        this.mongoCursor.close();
      }
      throw new Exception("Unable to retrieve Examplesoft Entity list", e);
    }
  }

  @Override
  public EntitySlice create(
      ExecutionContext executionContext,
      EntityContext entityContext,
      EntitySliceDefinition def,
      EntitySlice slice)
      throws Exception {

    Document doc = new Document();
    OavDefinition idOavDef = def.getOavs().get(def.getKeyOav());

    // When the key oav is typed OBJECT_ID and its value is null or blank, a new ObjectId is
    // generated and written back into the slice, so the returned slice carries the generated key.
    if ((idOavDef.getDataType().equals(DataTypeDefinition.OBJECT_ID))
        && (slice.getOavs().get(def.getKeyOav()).getValue() == null
            || slice.getOavs().get(def.getKeyOav()).getValue().toString().isBlank())) {

      slice.getOavs().get(def.getKeyOav()).setValue(new ObjectId());
    }

    // Each oav present in the slice is written at its mapped key; addToDocument expands dotted
    // keys into nested documents.
    for (String oavName : slice.getOavs().keySet()) {
      String key = def.getOavs().get(oavName).getMapping().asDocumentField().getKey();
      Object value = slice.getOavs().get(oavName).getValue();
      addToDocument(doc, key, value);
    }

    MongoCollection<Document> mongoCollection = getCollection(def, executionContext.getApp());
    mongoCollection.insertOne(doc);

    return slice;
  }

  @Override
  public void update(
      ExecutionContext executionContext,
      EntityContext entityContext,
      EntitySliceDefinition def,
      EntitySlice slice)
      throws Exception {
    Document mongoQuery = new Document();
    // The document to update is matched by the slice's code, turned into an ObjectId when it is a
    // valid hex id, not by the key oav's value.
    Document filter =
        new Document(
            def.getOavs().get(def.getKeyOav()).getMapping().asDocumentField().getKey(),
            getIdValueFromSliceCode(slice));

    // Only oavs present in the slice go into $set, and stored fields absent from it keep their
    // values. Dotted keys stay paths, so a nested field is set without replacing its parent. When
    // updateOne finds no match it changes nothing and raises no error.
    Document setQuery = new Document();
    for (String oavName : slice.getOavs().keySet()) {
      OavDefinition oavDef = def.getOavs().get(oavName);
      String key = oavDef.getMapping().asDocumentField().getKey();
      Object value = slice.getOavs().get(oavName).getValue();
      setQuery.append(key, value);
    }
    mongoQuery.append("$set", setQuery);

    MongoCollection<Document> mongoCollection = getCollection(def, executionContext.getApp());
    mongoCollection.updateOne(filter, mongoQuery);
  }

  @Override
  public void delete(
      ExecutionContext executionContext,
      EntityContext entityContext,
      EntitySliceDefinition def,
      EntityOav idOav)
      throws Exception {
    Document mongoQuery = new Document();
    // The id value is used exactly as given, and deleteOne removes at most one matching document.
    mongoQuery.append(
        def.getOavs().get(def.getKeyOav()).getMapping().asDocumentField().getKey(),
        idOav.getValue());

    MongoCollection<Document> mongoCollection = getCollection(def, executionContext.getApp());
    mongoCollection.deleteOne(mongoQuery);
  }

  @Override
  public void check(
      ExecutionContext executionContext,
      EntityContext entityContext,
      EntitySliceDefinition def,
      EntityOav oav)
      throws Exception {
    // A list value is checked element by element: each element becomes its own EntityOav with the
    // same type and parameter, and all are looked up in one findMany.
    if (oav.getValue() instanceof java.util.ArrayList) {
      List<EntityOav> ids = new ArrayList<>();

      for (Object oavValue : (java.util.ArrayList) oav.getValue()) {
        EntityOav o = new EntityOav();
        o.setType(oav.getType());
        o.setParameter(oav.getParameter());
        o.setValue(oavValue);
        ids.add(o);
      }
      Iterator<EntitySlice> it =
          findMany(executionContext, entityContext, def, List.of(def.getKeyOav()), ids);

      // Counts returned slices that have a non-blank code. The check fails unless that count
      // equals the number of ids supplied, so any id that matches no document raises the
      // exception.
      int i = 0;
      while (it.hasNext()) {
        EntitySlice slice = it.next();
        if (slice != null && slice.getCode() != null && !slice.getCode().isBlank()) {
          i++;
        }
      }
      if (i != ids.size()) {
        throw new Exception(
            "The values of attribute "
                + entityContext.getDebug().getDebugOav().getDescription()
                + " of entity "
                + entityContext.getDebug().getDebugEntity().getDescription()
                + " aren't valid");
      }

    } else {
      // A single value passes when findById finds a document with that key; the error messages
      // take their descriptions from entityContext's debug info.
      EntitySlice slice =
          findById(executionContext, entityContext, def, List.of(def.getKeyOav()), oav);

      if (slice == null) {
        throw new Exception(
            "The value of attribute "
                + entityContext.getDebug().getDebugOav().getDescription()
                + " of entity "
                + entityContext.getDebug().getDebugEntity().getDescription()
                + " isn't valid");
      }
    }
  }

  @Override
  public void close() throws Exception {
    // Releases the client and the latest cursor; iterators returned earlier read from that cursor,
    // so they must be consumed before this runs.
    if (mongoClient != null) {
      mongoClient.close();
    }
    if (mongoCursor != null) {
      mongoCursor.close();
    }
  }

  private DocumentDatabaseDataSource getDocumentDatabaseDataSource(
      EntitySliceDefinition def, App app) {
    // Looks up the app's data source by the id on the slice definition and views it as a document
    // database.
    return app.getDataSources().get(def.getDataSourceDefinition().getId()).asDocumentDatabase();
  }

  private void addToDocument(Document doc, String key, Object value) {
    // Splits on dots, so "a.b.c" with value 5 becomes {a: {b: {c: 5}}}. An intermediate document
    // that already exists is reused, so keys "a.b" and "a.c" end up as siblings under one a.
    String[] keys = key.split("\\.");
    Document currentNode = doc;
    for (int i = 0; i < keys.length; i++) {
      String subKey = keys[i];
      if (i == keys.length - 1) {
        // Setta il valore al nodo finale
        currentNode.append(subKey, value);
      } else {
        // Crea nodi intermedi se non esistono
        Document nestedNode = (Document) currentNode.getOrDefault(subKey, new Document());
        currentNode.put(subKey, nestedNode);
        currentNode = nestedNode;
      }
    }
  }

  private Object getIdValueFromSliceCode(EntitySlice slice) {
    Object idValue = slice.getCode();
    // A code that is a valid 24-character hex id becomes an ObjectId, so it can match a stored
    // ObjectId key; any other code stays a string.
    if (idValue != null && ObjectId.isValid((String) idValue)) {
      idValue = new ObjectId((String) idValue);
    }
    return idValue;
  }

  /**
   * Builds the keyset condition for documents after the cursor position, ordered by the sort field
   * and then by id as the tie-break. Null sort values form a group that comes first when ascending
   * and last when descending, which matches MongoDB sorting null below other values.
   */
  private static Bson buildSeekPredicate(
      EntitySliceDefinition entitySliceDef, CursorModel cursor) {
    if (cursor == null) {
      return null;
    }

    OavDefinition sortOavDef = entitySliceDef.getOavs().get(cursor.sortOav());
    OavDefinition idOavDef = entitySliceDef.getOavs().get(entitySliceDef.getKeyOav());
    String sortField = sortOavDef.getMapping().asDocumentField().getKey();
    String idField = idOavDef.getMapping().asDocumentField().getKey();
    Object idValue = asObjectIdIfApplicable(idOavDef, cursor.entityIdValue());
    boolean ascending = cursor.sortDirection() == OrderByModel.Order.ASC;
    boolean nullGroupFirst = ascending;

    // Filters.eq with null also matches documents that lack the field.
    Bson nullGroup = Filters.eq(sortField, null);
    Bson idBeyondBoundary = ascending ? Filters.gt(idField, idValue) : Filters.lt(idField, idValue);

    // The cursor lies inside the null group, so what remains of that group is nulls past the
    // boundary id. Ascending also adds every non-null document, since those sort after nulls,
    // while descending has nothing after the nulls.
    if (cursor.sortOavValue() == null) {
      Bson remainingNulls = Filters.and(nullGroup, idBeyondBoundary);
      return nullGroupFirst ? Filters.or(remainingNulls, Filters.ne(sortField, null)) : remainingNulls;
    }

    Object sortValue = asObjectIdIfApplicable(sortOavDef, cursor.sortOavValue());
    // For example, ascending with cursor score 5 and id 10 matches score > 5, or score = 5 with id
    // > 10. Descending matches score < 5, score = 5 with id < 10, or a null score, because nulls
    // come last.
    Bson valueBeyondBoundary = ascending ? Filters.gt(sortField, sortValue) : Filters.lt(sortField, sortValue);
    Bson sameValueNextId = Filters.and(Filters.eq(sortField, sortValue), idBeyondBoundary);

    return nullGroupFirst
        ? Filters.or(valueBeyondBoundary, sameValueNextId)
        : Filters.or(valueBeyondBoundary, sameValueNextId, nullGroup);
  }

  /**
   * Reads each filter's logical operator as its link to the next filter, with AND binding tighter
   * than OR. For filters a, b, c with operators AND, OR, anything, the result is (a and b) or c.
   * The last filter's operator is never read, and convertedFilters must line up with filterModels
   * by index.
   */
  private static Bson joinByLogicalOperator(
      List<FilterModel> filterModels, List<Bson> convertedFilters) {
    List<List<Bson>> andGroups = new ArrayList<>();
    andGroups.add(new ArrayList<>());

    for (int i = 0; i < filterModels.size(); i++) {
      andGroups.getLast().add(convertedFilters.get(i));
      boolean orClosesGroup =
          i < filterModels.size() - 1
              && filterModels.get(i).getLogicalOperator().equals(FilterModel.LogicalOperator.OR);
      if (orClosesGroup) {
        andGroups.add(new ArrayList<>());
      }
    }

    List<Bson> groupBsons =
        andGroups.stream()
            .map(group -> group.size() == 1 ? group.getFirst() : Filters.and(group))
            .toList();

    // A group of one filter is used directly, and a single group is returned without wrapping it
    // in $or.
    return groupBsons.size() == 1 ? groupBsons.getFirst() : Filters.or(groupBsons);
  }

  /**
   * Only OBJECT_ID oavs holding a valid hex string are converted, so such a string compares
   * against stored ObjectId values; every other value passes through unchanged.
   */
  private static Object asObjectIdIfApplicable(OavDefinition oavDef, Object value) {
    if (oavDef.getDataType() == DataTypeDefinition.OBJECT_ID
        && value instanceof String stringValue
        && ObjectId.isValid(stringValue)) {
      return new ObjectId(stringValue);
    }
    return value;
  }

  private MongoCollection<Document> getCollection(EntitySliceDefinition def, App app) {
    DocumentDatabaseDataSource ds = getDocumentDatabaseDataSource(def, app);

    // The first call fixes the client's URI; later calls reuse that client and only select the
    // database and collection.
    if (mongoClient == null) {
      mongoClient = MongoClients.create(ds.getUri());
    }

    MongoDatabase database = mongoClient.getDatabase(ds.getDatabase());
    MongoCollection<Document> collection =
        database.getCollection(def.getDataSourceDefinition().asCollectionDataSource().getCollectionName());

    // Each call makes sure a TTL index exists for every oav that defines one, which lists the
    // collection's indexes once per such oav on every operation.
    for (OavDefinition oavDef : def.getOavs().values()) {
      if (oavDef.getIndexTTLDefinition() != null) {
        createTTLIndex(collection, oavDef);
      }
    }

    return collection;
  }

  private void createTTLIndex(MongoCollection<Document> collection, OavDefinition oavDef) {
    String fieldName = oavDef.getMapping().asDocumentField().getKey();
    long expireSeconds = oavDef.getIndexTTLDefinition().getExpireAfterSeconds();

    boolean indexExists = false;
    // Any existing ascending index on the field counts as present, whatever its options, so a TTL
    // index is created only when none exists. MongoDB expires documents whose date in that field
    // is older than expireSeconds.
    for (Document indexInfo : collection.listIndexes()) {
      Document key = (Document) indexInfo.get("key");
      if (key != null && key.containsKey(fieldName) && key.getInteger(fieldName) == 1) {
        indexExists = true;
        break;
      }
    }

    if (!indexExists) {
      IndexOptions options = new IndexOptions().expireAfter(expireSeconds, TimeUnit.SECONDS);
      collection.createIndex(new Document(fieldName, 1), options);
    }
  }
}

package com.telbetix.kokos.cube.model;

import com.telbetix.kokos.cube.joins.Join;
import com.telbetix.kokos.cube.utils.CubeEntityStreamBuilder;
import com.telbetix.kokos.cube.utils.CubeUtils;
import com.telbetix.kokos.entities.EntityManagerFactory;
import com.telbetix.kokos.entities.OAVFormulaResolver;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.OAVFormulaModel;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds relations and fields, and the joined rows built by init. Rows accumulate in data across
 * relations and across repeated init calls.
 */
public class Cube {

    private static final Logger LOGGER = LoggerFactory.getLogger(Cube.class.getName());

    private String name;
    private String description;
    private final List<Relation> relations = new ArrayList<>();
    private final List<CubeField> fields = new ArrayList<>();
    private List<CubeEntity> data = new ArrayList<>();
    private EntityManagerFactory<Entity> emFactory;
    private OAVFormulaResolver resolver = null;

    public Cube(String name,String description){
        this.name = name;
        this.description = description;
        this.emFactory = new EntityManagerFactory<>();
    }

    /**
     * Loads every entity of each relation unfiltered and unprojected, then joins the first two
     * streams on the relation's first condition.
     */
    public Cube init(ExecutionContext context) throws Exception {
        TelbetixSpan telbetixSpan = new TelbetixSpan().startSpan("Cube Definition");
        LOGGER.info("Starting initialization of Cube - {}", name);

        for (Relation r : this.getRelations()) {
            List<Stream<Entity>> entityStreamList = new ArrayList<>();
            for (EntityType entity : r.getEntities()) {

                /* Extracting Entity Type and Entity Template from EntityType.type */
                String entityClass = entity.getType();
                String entityType, entityParameter;
                // For any length, entityType + entityParameter equals entityClass again. "ABCDE"
                // gives "AB" and "CDE"; "A" gives "A" and "".
                entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
                entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";

                EntityManager<Entity> eManager = this.emFactory.createEntityManager(context, entityType + entityParameter);
                Iterator<Entity> foundEntitiesIt = eManager.find(new EntityRepositoryContext()).iterator();
                String prefix = entity.getType();
                TelbetixSpan telbetixSpan1 = new TelbetixSpan().startSpan("OAV retrieving and renaming");
                // The stream is lazy, so nothing is read from the iterator until the join consumes
                // it. Streams are single-use, so each one is joined once only.
                Stream<Entity> entityStream = Stream.generate(() -> null)
                        .takeWhile(x -> foundEntitiesIt.hasNext())
                        .map(n -> foundEntitiesIt.next())
                        .peek(e -> e.setOavs(renameKeys.apply(e.getOavs(), prefix)));
                entityStreamList.add(entityStream);
                telbetixSpan1.endSpan();
            }

            // getFirst throws NoSuchElementException when a relation has no conditions. Only the
            // first condition is used, and only the first two entities are joined.
            List<ConditionItem> conditionItems = r.getConditions().getFirst().getItems();
            Stream<Entity> leftEntityStream = entityStreamList.get(0);
            Stream<Entity> rightEntityStream = entityStreamList.get(1);

            LOGGER.info("Joining Entities for Relation: {}", r);

            // The join compares each row's complete OAV map using CubeUtils.matchCondition. Keys
            // are already prefixed by entity type, so the condition items must use the prefixed
            // names.
            List<CubeEntity> joinedEntities = Join.join(leftEntityStream)
                    .withKey(Entity::getOavs)
                    .on(rightEntityStream)
                    .withKey(Entity::getOavs)
                    .matching((leftKey, rightKey) -> CubeUtils.matchCondition(leftKey, rightKey, conditionItems))
                    .combine((lEntity, rEntity) -> new CubeEntity(lEntity.getOavs(), rEntity.getOavs()))
                    .asStream().toList();

            this.data.addAll(joinedEntities);
        }
        LOGGER.info("Initialization of Cube - {} completed successfully", name);
        telbetixSpan.endSpan();
        return this;
    }

    /**
     * Loads each entity with projections and filters taken from the query. It adds formula OAVs
     * before renaming, then joins the entities as the one-argument init does.
     */
    public Cube init(ExecutionContext context, CubeQuery query) throws Exception {
        // if there is no resolver set, create a default one
        if(this.resolver == null)
            this.resolver = new OAVFormulaResolver(context, this.emFactory);

        TelbetixSpan telbetixSpan = new TelbetixSpan().startSpan("Cube Definition");
        LOGGER.info("Starting initialization of Cube - {}", name);

        for(Relation r : this.getRelations()){
            // For every relation of the cube
            List<Stream<Entity>> entityStreamList = new ArrayList<>();
            List<ConditionItem> conditionItems = r.getConditions().get(0).getItems();
            // We construct a stream for each entity returned by Entity Manager
            for(EntityType entity : r.getEntities()){
                // IN ORDER TO BUILD A CORRECT QUERY ABOUT THE ENTITIES, WE NEED TO RECOVER THE ONES (entAttr) IN WHERE CLAUSE
                // What follows handles the retrieval of the entity type, template and filters in correct format to construct the query
                String entityClass = entity.getType();
                EntityManager<Entity> eManager = this.emFactory.createEntityManager(context, entityClass);

                List<FilterModel> filtersList;
                try {
                    // TODO handle situations like entitySTG.code > ABC AND entity2.code = DEF
                    // Operations on all filters should be better coordinated that creating just one
                    filtersList = Optional.ofNullable(query.getFilters())
                            .map(List::getFirst)
                            .map(firstFilter ->
                                    firstFilter.getItems().stream()
                                            .filter(filterItem -> filterItem.getField().toUpperCase().startsWith(entityClass.toUpperCase() + ".") && !filterItem.getField().matches(".*[%;].*"))
                                            .map(filterItem -> new FilterModel(
                                                    filterItem.getField().substring(entityClass.length() + 1), // + 1 because we don't want the dot in our filters
                                                    Operator.valueOf(filterItem.getOperator()),
                                                    filterItem.getValue())
                                            )
                                            .collect(Collectors.toList()))
                            .orElse(Collections.emptyList());
                }
                catch(NoSuchElementException e){
                    // In case query filters is empty, keep going without filters
                    filtersList = Collections.emptyList();
                }

                // Attribute holding the id of the entity
                String idOav = eManager.getDefinition().getIdOav();

                // Retrieve individually every OAV of the entity form the result of the query and rename them with the entity type
                TelbetixSpan telbetixSpan1 = new TelbetixSpan().startSpan("OAV retrieving and renaming");
                EntityRepositoryContext repositoryContext = new EntityRepositoryContext();
                // The id OAV is always projected, because addAdditionalOAVs reads it from every
                // entity.
                repositoryContext.setProjections(this.buildProjectedOavs(entityClass, query, conditionItems, idOav));
                repositoryContext.setFilters(filtersList);
                Iterator<Entity> foundEntitiesIt = eManager.find(repositoryContext).iterator();

                // Retrieved OAVs are renamed dynamically, prefixing them with the entity they're from
                String prefix = entity.getType();
                Stream<Entity> entityStream = Stream.generate(() -> null)
                        .takeWhile(x -> foundEntitiesIt.hasNext())
                        .map(n -> this.addAdditionalOAVs(this.resolver,foundEntitiesIt.next(),idOav, this.getAllDslFields(query, conditionItems) ))
                        .peek(e1 -> e1.setOavs(renameKeys.apply(e1.getOavs(), prefix)));
                entityStreamList.add(entityStream);
                telbetixSpan1.endSpan();
            }

            // Retrieving data in the correct format to perform a join and other operations on them
            Stream<Entity> leftEntityStream = entityStreamList.get(0);
            Stream<Entity> rightEntityStream = entityStreamList.get(1);

            LOGGER.info("Joining Entities for Relation: {}", r);
            // Performing join on the condition defined in Relation
            // (we can access only one set of correspondencies unless we define some more complex data structure)
            // TODO vedere se ha senso una join collettiva e poi il filtraggio della relazioni
            // nel caso in cui si abbiano delle relazioni con più condizioni che legano una sola formula (r{entity; entity; (f1="ab";f2="cd")})
            List<CubeEntity> joinedEntities = Join.join(leftEntityStream)
                    .withKey(Entity::getOavs)
                    .on(rightEntityStream)
                    .withKey(Entity::getOavs)
                    .matching((leftKey, rightKey) -> CubeUtils.matchCondition(leftKey, rightKey, conditionItems))
                    .combine((lEntity, rEntity) -> new CubeEntity(lEntity.getOavs(), rEntity.getOavs()))
                    .asStream().toList();

            this.data.addAll(joinedEntities);
        }
        LOGGER.info("Initialization of Cube - {} completed successfully", name);

        telbetixSpan.endSpan();
        return this;
    }

    /**
     * Runs filters, fields, sorting and limit over a stream of the stored rows. Only the returned
     * list is built, and data is left unchanged.
     */
    public Iterator<CubeEntity> query(CubeQuery query) {
        TelbetixSpan telbetixSpan = new TelbetixSpan().startSpan("Cube Query");
        LOGGER.info("Querying Cube - {}", this.name);
        List<CubeEntity> data = new CubeEntityStreamBuilder(this.data.stream())
                .withFilters(query.getFilters())
                .withFields(query.getFields())
                .withSorting(query.getOrdering())
                .withLimit(query.getMaxEntries())
                .collectList();
        telbetixSpan.endSpan();
        return data.iterator();
    }

    /**
     * The second argument is the prefix. With "ABC", "code" becomes
     * "ABC.code" and a formula key "%f" becomes "ABC%f", without a dot. When two keys collide the
     * first one is kept, and insertion order is preserved.
     */
    BiFunction<LinkedHashMap<String, Object>, String, LinkedHashMap<String, Object>> renameKeys = (originalMap, prefix) ->
            originalMap.entrySet()
                    .stream()
                    .collect(Collectors.toMap(
                            entry -> entry.getKey().matches(".*[%;].*") ? prefix + entry.getKey() : prefix + "." + entry.getKey(),
                            Map.Entry::getValue,
                            (e1, e2) -> e1,
                            LinkedHashMap::new
                    ));

    /**
     * The projections are the query and condition fields of entityClass ("entityClass.x"), excluding
     * formulas, reduced to their text after the last dot and deduplicated, plus the id OAV.
     */
    private List<ProjectionModel> buildProjectedOavs(String entityClass, CubeQuery query, List<ConditionItem> conditionItems, String idOav) {
        List<ProjectionModel> projections = new ArrayList<>();
        // Building projected attributes independently from query. Depending on how we decide to handle nested queries
        // we might move to at an higher or lower level of abstraction.
        List<String> accumulator = getAllDslFields(query, conditionItems);
        // TODO evaluating query and conditionItems is fine for the time being, but it's a pretty awful code we shouldn't keep for long
        List<String> result = accumulator.stream()
                .filter(elem -> elem.startsWith(entityClass + ".") && !elem.matches(".*[%;].*"))
                .map(elem -> elem.substring(elem.lastIndexOf('.') + 1)) // + 1 because we don't want the dot in our projections
                .filter(str -> !str.isBlank())
                .distinct()
                .collect(Collectors.toList());
        if (!result.contains(idOav))
            result.add(idOav);
        result.forEach(e -> projections.add(new ProjectionModel(e, true)));
        // From this code on we can build filters for the query on the entity to be executed as well
        // The filters we need are attributes of entityClass or single concrete dimensions

        // TODO new ProjectionModel(attr, true) is sub-optimal: reduces complexity in query, ues a lot of memory
        // LET'S HANDLE PUSH-DOWN ONLY THERE'S A CLEARER PICTURE ABOUT WHAT WE HAVE TO DO
        return projections;
    }

    /**
     * Gathers the field and value of every condition item, the first filter's fields, the grouped
     * field of each Dimension, and the source fields of all query fields. The result may contain
     * repeats.
     */
    private List<String> getAllDslFields(CubeQuery query, List<ConditionItem> conditionItems){
        // Building every field we found in fields, conditionItems and filter in Cube
        List<String> accumulator = new ArrayList<>();
        // Values are included as well, because a condition may compare one entity's field with
        // another entity's field.
        conditionItems.stream().flatMap(item -> Stream.of(item.getField(), item.getValue())).forEach(accumulator::add);
        try {
            if(query.getFilters() != null)
                query.getFilters().getFirst().getItems().stream().map(FilterItem::getField).forEach(accumulator::add);
        }
        catch(NoSuchElementException e){
            // In case query filters is empty, keep going
        }
        query.getFields().stream().filter(Dimension.class::isInstance).map(Dimension.class::cast).map(Dimension::getFieldToGroup).forEach(accumulator::add);
        query.getFields().stream().flatMap(cbf -> Optional.ofNullable(cbf.getSourceFields()).stream().flatMap(Arrays::stream)).forEach(accumulator::add);
        // Measure overrides getSourceFields, so measure sources are also collected by the line
        // above.
        query.getFields().stream().filter(Measure.class::isInstance).map(Measure.class::cast).flatMap(measure -> Optional.ofNullable(measure.getSourceFields()).stream().flatMap(Arrays::stream)).forEach(accumulator::add);
        return accumulator;
    }

    /**
     * Resolves each formula field for this entity and stores each result under the formula's
     * trailing part, which starts at the % or ;.
     */
    private Entity addAdditionalOAVs(OAVFormulaResolver fResolver, Entity entity, String idOav, List<String> allFields){
        allFields.stream()
                .filter(fieldName -> fieldName.matches(".*[%;].*"))
                .map(fieldName ->
                        { String replacement = entity.getEntityClass() + "." + entity.getOavs().get(idOav).toString();
                        return fieldName.replace(entity.getEntityClass(), replacement);})
                .filter(OAVFormulaModel::validateRawFormula)
                .forEach(formula -> {
                    Iterator<Object> result = fResolver.resolve(formula);
                    while(result.hasNext()){
                        // Math.max takes whichever of % or ; appears, since the missing one gives
                        // -1. "ABC.42%f" gives "%f", and renameKeys later turns it into "ABC%f",
                        // the field name the query used.
                        String oavName = formula.substring(Math.max(formula.indexOf("%"), formula.indexOf(";")));
                        // When the resolver returns several values, each is written to the same
                        // key, so the last one wins.
                        entity.getOavs().put(oavName, result.next());
                    }
                });
        return entity;
    }

    public void setResolver(OAVFormulaResolver resolver){
        this.resolver = resolver;
    }

    @SuppressWarnings("unused")
    public void setEmFactory(EntityManagerFactory<Entity> emFactory){
        this.emFactory = emFactory;
    }

    public List<Relation> getRelations(){
        return this.relations;
    }

    public void addRelations(List<Relation> rels){
        this.relations.addAll(rels);
    }

    public List<CubeField> getFields(){
        return this.fields;
    }

    public void addFields(List<? extends CubeField> cubeFields) {
        this.fields.addAll(cubeFields);
    }

    @SuppressWarnings("unused")
    public List<CubeEntity> getData(){
        return this.data;
    }

    public void setData(List<CubeEntity> data){
        this.data = data;
    }

    public String getName(){
        return this.name;
    }
    @SuppressWarnings("unused")
    public void setName(String name){
        this.name = name;
    }
    @SuppressWarnings("unused")
    public String getDescription(){
        return this.description;
    }
    @SuppressWarnings("unused")
    public void setDescription(String description){
        this.description = description;
    }

    /**
     * This builds readable pseudo-SQL only and is never executed. replaceAll removes the brackets
     * that List.toString adds.
     */
    public String toQueryString(CubeQuery cubeQuery){
        String query = "SELECT %s\nFROM %s\nWHERE %s\nGROUP BY %s\n%s\n%s\n";

        return String.format(query,
                cubeQuery.getFields(),
                this.relations,
                cubeQuery.getFilters(),
                cubeQuery.getFields().stream().filter(f -> f instanceof Dimension).collect(Collectors.toList()),
                cubeQuery.getOrdering() != null ? "ORDER BY " + cubeQuery.getOrdering() : "",
                cubeQuery.getMaxEntries() != -1 ? "FIRST " + cubeQuery.getMaxEntries() : ""
       ).replaceAll("[\\[\\]]","");
    }
}

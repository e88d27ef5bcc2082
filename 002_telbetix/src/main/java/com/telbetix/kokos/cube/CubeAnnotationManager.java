/*
 * Turns a class annotated as a cube DSL into model objects by reflection. The class-level
 * @TelbetixCube gives the cube definition: name, description and relations. Together with the
 * annotated fields, it also gives the query: fields, dimensions, measures, filters, ordering and
 * row limit. Field annotations are split by combination: @Dimension alone gives a plain dimension,
 * @Computed alone a computed field, and both together a computed dimension, while @Measure is read
 * on its own. Definition and query extraction each run inside their own trace span, and the class
 * holds no state between calls.
 */
package com.telbetix.kokos.cube;

import com.telbetix.kokos.cube.annotations.Computed;
import com.telbetix.kokos.cube.annotations.OrderBy;
import com.telbetix.kokos.cube.annotations.TelbetixCube;
import com.telbetix.kokos.cube.model.Condition;
import com.telbetix.kokos.cube.model.Cube;
import com.telbetix.kokos.cube.model.CubeField;
import com.telbetix.kokos.cube.model.CubeQuery;
import com.telbetix.kokos.cube.model.Dimension;
import com.telbetix.kokos.cube.model.EntityType;
import com.telbetix.kokos.cube.model.Filter;
import com.telbetix.kokos.cube.model.Measure;
import com.telbetix.kokos.cube.model.Order;
import com.telbetix.kokos.cube.model.Relation;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CubeAnnotationManager {

    public Cube extractCubeDefinition(Class<?> classDsl) {
        var cubeAnnotation = classDsl.getAnnotation(TelbetixCube.class);
        final var telbetixSpan = new TelbetixSpan().startSpan("Parse Cube DSL - Definition");
        
        if (cubeAnnotation == null) 
            throw new IllegalArgumentException("Class " + classDsl.getName() + " does not have a @TelbetixCube annotation.");

        String name = cubeAnnotation.name();
        String description = cubeAnnotation.description();
        
        var cube = new Cube(name, description);
        cube.addRelations(extractRelations(cubeAnnotation));

        telbetixSpan.endSpan();

        return cube;
    }

    public CubeQuery extractCubeQuery(Class<?> classDsl) {
        final var telbetixSpan = new TelbetixSpan().startSpan("Parse Cube DSL - Query");
        
        var cubeAnnotation = classDsl.getAnnotation(TelbetixCube.class);
        var query = new CubeQuery();

        // The @Computed and @Dimension tests in the first three calls exclude each other, so none
        // of them adds the same field twice; a field that also has @Measure is added once more as
        // a measure.
        query.addFields(extractComputedFields(classDsl));
        query.addFields(extractComputedDimensions(classDsl));
        query.addFields(extractDimensions(classDsl));
        query.addFields(extractMeasures(classDsl));

        query.addFilters(Stream.of(cubeAnnotation.filters()).map(this::extractFilter).collect(Collectors.toList()));
        // maxEntries is passed through unchanged, so it is -1 when the annotation leaves it unset;
        // the ordering set on the next line may be null.
        query.setMaxEntries(extractMaxEntries(cubeAnnotation));
        query.setOrdering(extractOrdering(classDsl));

        telbetixSpan.endSpan();

        return query;
    }

    /**
     * Each relation annotation becomes one Relation, holding its entity types in declared order
     * and one Condition for each conditions entry; an annotation with no relations yields an empty
     * list.
     */
    public List<Relation> extractRelations(TelbetixCube cubeAnnotation) {
        return Stream.of(cubeAnnotation.relations()).map(r -> {
            var newRelation = new Relation();

            this.extractEntityTypes(r).forEach(newRelation::addEntity);

            Stream.of(r.conditions()).map(this::extractCondition).forEach(newRelation::addCondition);

            return newRelation;
        }).collect(Collectors.toList());
    }

    public List<EntityType> extractEntityTypes(com.telbetix.kokos.cube.annotations.Relation relationAnnotation) {
        return Arrays.stream(relationAnnotation.entities()).map(entity -> new EntityType(entity.type())).collect(Collectors.toList());
    }

    /**
     * Stores the group's logical operator in its getValue form and each item's comparison operator
     * in its getSymbol form; field and value are copied exactly as written.
     */
    public Condition extractCondition(com.telbetix.kokos.cube.annotations.Condition conditionAnnotation) {
        var c = new Condition(conditionAnnotation.operator().getValue());
        Arrays.stream(conditionAnnotation.items()).map(item -> new com.telbetix.kokos.cube.model.ConditionItem(item.field(), item.operator().getSymbol(), item.value())).forEach(c::addItem);
        return c;
    }

    /**
     * Same mapping as extractCondition, but into Filter and FilterItem for the query's filters
     * instead of a relation's conditions.
     */
    public Filter extractFilter(com.telbetix.kokos.cube.annotations.Filter filterAnnotation) {
        var f = new Filter(filterAnnotation.operator().getValue());
        Arrays.stream(filterAnnotation.items()).map(item -> new com.telbetix.kokos.cube.model.FilterItem(item.field(), item.operator().getSymbol(), item.value())).forEach(f::addItem);
        return f;
    }

    public List<Dimension> extractDimensions(Class<?> classDsl) {
        return Stream.of(classDsl.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(com.telbetix.kokos.cube.annotations.Dimension.class) && !field.isAnnotationPresent(Computed.class))
                .map(field -> {
                    com.telbetix.kokos.cube.annotations.Dimension dimensionAnnotation = field.getAnnotation(com.telbetix.kokos.cube.annotations.Dimension.class);
                    var d = new Dimension(dimensionAnnotation.field());
                    d.setAttribute(field.getName());
                    return d;
                })
                .collect(Collectors.toList());
    }

    public List<Measure> extractMeasures(Class<?> classDsl) {
        return Stream.of(classDsl.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(com.telbetix.kokos.cube.annotations.Measure.class))
                .map(field -> {
                    com.telbetix.kokos.cube.annotations.Measure measureAnnotation = field.getAnnotation(com.telbetix.kokos.cube.annotations.Measure.class);
                    var m = new Measure(measureAnnotation.function(), measureAnnotation.args());
                    m.setAttribute(field.getName());
                    return m;
                })
                .collect(Collectors.toList());
    }

    public List<CubeField> extractComputedFields(Class<?> classDsl) {
        return Stream.of(classDsl.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(Computed.class) && !field.isAnnotationPresent(com.telbetix.kokos.cube.annotations.Dimension.class))
                .map(field -> {
                    Computed computedAnnotation = field.getAnnotation(Computed.class);
                    return new CubeField(field.getName(), computedAnnotation.function(), computedAnnotation.args());
                })
                .collect(Collectors.toList());
    }

    /**
     * Fields carrying both annotations become dimensions that also record the function and, as
     * source fields, its args.
     */
    public List<Dimension> extractComputedDimensions(Class<?> classDsl) {
        return Stream.of(classDsl.getDeclaredFields()).filter(field -> field.isAnnotationPresent(Computed.class) && field.isAnnotationPresent(com.telbetix.kokos.cube.annotations.Dimension.class))
                .map(field -> {
                    Computed computedAnnotation = field.getAnnotation(Computed.class);
                    com.telbetix.kokos.cube.annotations.Dimension dimensionAnnotation = field.getAnnotation(com.telbetix.kokos.cube.annotations.Dimension.class);
                    var d = new Dimension(dimensionAnnotation.field());
                    d.setAttribute(field.getName());
                    d.setFunctionToCompute(computedAnnotation.function());
                    d.setSourceFields(computedAnnotation.args());
                    return d;
                }).collect(Collectors.toList());
    }

    public Order extractOrdering(Class<?> classDsl) {
        var ordering = Stream.of(classDsl.getDeclaredFields()).filter(field -> field.isAnnotationPresent(OrderBy.class))
                .map(field -> {
                    OrderBy orderAnnotation = field.getAnnotation(OrderBy.class);
                    return new Order(field.getName(), orderAnnotation.direction());
                }).findFirst();

        return ordering.isPresent() ? ordering.get() : null;
    }

    public int extractMaxEntries(TelbetixCube cubeAnnotation) {
        return cubeAnnotation.maxEntries();
    }
}

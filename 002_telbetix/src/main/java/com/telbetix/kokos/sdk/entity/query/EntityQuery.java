/*
 * Gathers the parts of a find into one object that can be built from a FUN or from a repository
 * context and copied back into a context. fromFun goes through the context builder and then
 * fromContext. applyTo writes the same four parts back, so a query keeps its parts through a round
 * trip. The list setters turn null into a new empty list, so the list getters never return null;
 * pagination alone may be null. Setters keep the given list object itself and return this for
 * chaining.
 */
package com.telbetix.kokos.sdk.entity.query;

import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.fun.Fun;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters, order, pagination and projections of a find. The FUN form is the one of
 * EntityRepositoryContext.Builder.fromFun.
 */
public class EntityQuery {
    private List<FilterModel> filters = new ArrayList<>();
    private List<OrderByModel> orderBy = new ArrayList<>();
    private PaginationModel pagination;
    private List<ProjectionModel> projections = new ArrayList<>();

    /**
     * No filters, order or projections, and null pagination.
     */
    public static EntityQuery none() {
        return new EntityQuery();
    }

    /**
     * Throws whatever the builder's fromFun throws for a FUN it cannot read.
     */
    public static EntityQuery fromFun(Fun fun) throws Exception {
        return fromContext(EntityRepositoryContext.builder().fromFun(fun).build());
    }

    /**
     * Each value goes through a setter, so a context with null lists gives empty lists here.
     */
    public static EntityQuery fromContext(EntityRepositoryContext context) {
        EntityQuery query = new EntityQuery();
        query.setFilters(context.getFilters());
        query.setOrderBy(context.getOrderByConditions());
        query.setPagination(context.getPagination());
        query.setProjections(context.getProjections());
        return query;
    }

    /**
     * Copies this query into the context, where InMemoryQueryEngine reads it.
     */
    public EntityRepositoryContext applyTo(EntityRepositoryContext context) {
        // Returns the same context it was given, so the call can be used inline, as in
        // FindResult.process(rows, query.applyTo(context), ...).
        context.setFilters(filters);
        context.setOrderByConditions(orderBy);
        context.setPagination(pagination);
        context.setProjections(projections);
        return context;
    }

    public List<FilterModel> getFilters() {
        return filters;
    }

    public EntityQuery setFilters(List<FilterModel> filters) {
        this.filters = filters == null ? new ArrayList<>() : filters;
        return this;
    }

    public List<OrderByModel> getOrderBy() {
        return orderBy;
    }

    public EntityQuery setOrderBy(List<OrderByModel> orderBy) {
        this.orderBy = orderBy == null ? new ArrayList<>() : orderBy;
        return this;
    }

    public PaginationModel getPagination() {
        return pagination;
    }

    public EntityQuery setPagination(PaginationModel pagination) {
        this.pagination = pagination;
        return this;
    }

    public List<ProjectionModel> getProjections() {
        return projections;
    }

    public EntityQuery setProjections(List<ProjectionModel> projections) {
        this.projections = projections == null ? new ArrayList<>() : projections;
        return this;
    }
}

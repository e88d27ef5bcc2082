/*
 * Carries what a repository call needs: entity class, execution context, projections, filters,
 * ordering, pagination, update strategy and the attribute names an update touches. It can be
 * filled through constructors, setters or the nested Builder, and the Builder can also parse the
 * query parts from a Fun's input. toFunSyntax renders those query parts back into one
 * space-separated string. The updated-attribute set is copied on every way in, while the query
 * lists are stored by reference as passed.
 */
package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EntityRepositoryContext {
    private String entityClass;

    private ExecutionContext executionContext;

    private List<ProjectionModel> projections;

    private List<FilterModel> filters;

    private List<OrderByModel> orderByConditions;

    private UpdateStrategy updateStrategy;

    /**
     * Attribute names an update should touch, which EntityMerger reads as "all attributes" when
     * the set is empty. Every constructor and setter keeps this set non-null.
     */
    private Set<String> updatedOavs;

    private PaginationModel pagination;

    /**
     * Only the setter or the Builder fills this; no constructor takes it.
     */
    private String idOav;

    /**
     * One instance is created per context and handed out by reference through getDebug, so callers
     * fill it in place rather than replace it.
     */
    private final EntityRepositoryContextDebug debug = new EntityRepositoryContextDebug();

    /**
     * Starts with empty mutable collections so callers can add to them without null checks. Entity
     * class, execution context, strategy, pagination and id attribute stay null.
     */
    public EntityRepositoryContext() {
        this.projections = new ArrayList<>();
        this.filters = new ArrayList<>();
        this.orderByConditions = new ArrayList<>();
        this.updatedOavs = new HashSet<>();
    }

    public EntityRepositoryContext(String entityClass, ExecutionContext executionContext,
                                   List<ProjectionModel> projections, List<FilterModel> filters, List<OrderByModel> orderByConditions) {
        // Leaves the update strategy null, so a repository falls back to its own default, and
        // starts with no updated attributes.
        this(entityClass, executionContext, projections, filters, orderByConditions, null, new HashSet<>());
    }

    public EntityRepositoryContext(String entityClass, ExecutionContext executionContext,
                                   List<ProjectionModel> projections, List<FilterModel> filters, List<OrderByModel> orderByConditions,
                                   UpdateStrategy updateStrategy, Set<String> updatedOavs) {
        this(entityClass, executionContext, projections, filters, orderByConditions, updateStrategy, updatedOavs, null);
    }

    public EntityRepositoryContext(String entityClass, ExecutionContext executionContext,
            List<ProjectionModel> projections, List<FilterModel> filters, List<OrderByModel> orderByConditions,
            UpdateStrategy updateStrategy, Set<String> updatedOavs, PaginationModel pagination) {
        this.entityClass = entityClass;
        this.executionContext = executionContext;
        this.projections = projections;
        this.filters = filters;
        this.orderByConditions = orderByConditions;
        this.updateStrategy = updateStrategy;
        // Copies the set so later changes to the caller's set cannot leak in, unlike the lists
        // above, which are shared.
        this.updatedOavs = updatedOavs == null ? new HashSet<>() : new HashSet<>(updatedOavs);
        this.pagination = pagination;
    }

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public List<ProjectionModel> getProjections() {
        return projections;
    }

    public void setProjections(List<ProjectionModel> projections) {
        this.projections = projections;
    }

    public List<FilterModel> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterModel> filters) {
        this.filters = filters;
    }

    public List<OrderByModel> getOrderByConditions() {
        return orderByConditions;
    }

    public void setOrderByConditions(List<OrderByModel> orderByConditions) {
        this.orderByConditions = orderByConditions;
    }

    public UpdateStrategy getUpdateStrategy() {
        return updateStrategy;
    }

    public void setUpdateStrategy(UpdateStrategy updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    /**
     * Returns the internal set itself, so a caller that modifies it changes this context.
     */
    public Set<String> getUpdatedOavs() {
        return updatedOavs;
    }

    public void setUpdatedOavs(Set<String> updatedOavs) {
        // A null argument becomes an empty set, which the merger treats as "update every
        // attribute".
        this.updatedOavs = updatedOavs == null ? new HashSet<>() : new HashSet<>(updatedOavs);
    }

    public PaginationModel getPagination() {
        return pagination;
    }

    public void setPagination(PaginationModel pagination) {
        this.pagination = pagination;
    }

    public String getIdOav() {
        return idOav;
    }

    public void setIdOav(String idOav) {
        this.idOav = idOav;
    }

    public static Builder builder() {
        return new Builder();
    }

    public EntityRepositoryContextDebug getDebug() {
        return debug;
    }

    /**
     * Joins the rendered filters, projections, ordering and pagination in that order, separated by
     * single spaces. Null or blank parts are dropped, so no stray spaces appear where a part is
     * missing.
     */
    public String toFunSyntax() {
        return Stream.of(
                FilterModel.toFunSyntax(this.filters),
                ProjectionModel.toFunSyntax(this.projections),
                OrderByModel.toFunSyntax(this.orderByConditions),
                PaginationModel.toFunSyntax(this.pagination)
        ).filter(s -> s != null && !s.isBlank()).collect(Collectors.joining(" "));
    }

    /**
     * Mutable builder whose setters return the same instance for chaining. Its lists start empty,
     * but passing null to a list setter stores null.
     */
    public static final class Builder {
        private String entityClass;
        private ExecutionContext executionContext;
        private List<ProjectionModel> projections;
        private List<FilterModel> filters;
        private List<OrderByModel> orderByConditions;
        private UpdateStrategy updateStrategy;
        private Set<String> updatedOavs;
        private PaginationModel pagination;
        private String idOav;

        private Builder() {
            this.projections = new ArrayList<>();
            this.filters = new ArrayList<>();
            this.orderByConditions = new ArrayList<>();
            this.updatedOavs = new HashSet<>();
        }

        public Builder entityClass(String entityClass) {
            this.entityClass = entityClass;
            return this;
        }

        public Builder executionContext(ExecutionContext executionContext) {
            this.executionContext = executionContext;
            return this;
        }

        public Builder projections(List<ProjectionModel> projections) {
            this.projections = projections;
            return this;
        }

        public Builder filters(List<FilterModel> filters) {
            this.filters = filters;
            return this;
        }

        public Builder orderByConditions(List<OrderByModel> orderByConditions) {
            this.orderByConditions = orderByConditions;
            return this;
        }

        public Builder updateStrategy(UpdateStrategy updateStrategy) {
            this.updateStrategy = updateStrategy;
            return this;
        }

        public Builder updatedOavs(Set<String> updatedOavs) {
            this.updatedOavs = updatedOavs == null ? new HashSet<>() : new HashSet<>(updatedOavs);
            return this;
        }

        public Builder pagination(PaginationModel pagination) {
            this.pagination = pagination;
            return this;
        }

        public Builder idOav(String idOav) {
            this.idOav = idOav;
            return this;
        }

        /**
         * Takes both the strategy and the updated attributes from the options; a null options
         * argument throws NullPointerException.
         */
        public Builder updateOptions(UpdateOptions options) {
            this.updateStrategy = options.getStrategy();
            return updatedOavs(options.getUpdatedOavs());
        }

        /**
         * Parses the bracketed key/value pairs in the Fun input and replaces projections, filters,
         * ordering and pagination with the parsed results, discarding anything set earlier. A null
         * Fun changes nothing. A list setter called after this overrides the parsed value.
         */
        public Builder fromFun(Fun fun) throws Exception {
            if (fun != null) {
                Map<String, String> query = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
                this.projections = ProjectionModel.parse(query.get(ProjectionModel.PROJECTIONS));
                this.filters = FilterModel.parse(query.get(FilterModel.FILTER));
                this.orderByConditions = OrderByModel.parse(query.get(OrderByModel.ORDER_BY));
                this.pagination = PaginationModel.parse(query.get(PaginationModel.PAGINATION));
            }
            return this;
        }

        public EntityRepositoryContext build() {
            EntityRepositoryContext context = new EntityRepositoryContext(entityClass, executionContext, projections, filters, orderByConditions, updateStrategy, updatedOavs, pagination);
            // Applied after construction because no constructor has a parameter for the id
            // attribute.
            context.setIdOav(idOav);
            return context;
        }
    }
}

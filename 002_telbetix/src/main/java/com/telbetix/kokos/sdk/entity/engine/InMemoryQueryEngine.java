/*
 * Applies the filtering, sorting and cursor pagination asked for in an EntityRepositoryContext to
 * entities held in memory, doing only the steps the repository's capabilities do not already
 * cover. process decides which steps are needed and copies the input into a list. It then runs
 * applyFilters, sorts with a comparator built from the resolved sort keys, and finally runs
 * applyPagination on that sorted list. Pagination depends on the sort having run first, which is
 * why the list is also sorted whenever pagination applies. The public static matches and
 * toValueCollection helpers test filters against one entity, using attribute values read through
 * getOavValue.
 */
package com.telbetix.kokos.sdk.entity.engine;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryCapability;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class InMemoryQueryEngine<T extends EntityInterface> {

    /**
     * Same as the five-argument overload, with no default id key passed to sort-key resolution.
     */
    public Iterable<T> process(Iterable<T> elements, EntityRepositoryContext context, Set<EntityRepositoryCapability> capabilities) {
        return process(elements, context, capabilities, null);
    }

    public Iterable<T> process(Iterable<T> elements, EntityRepositoryContext context,
                               Set<EntityRepositoryCapability> capabilities, String defaultIdOav) {
        List<FilterModel> filters = (context == null) ? null : context.getFilters();
        // A step is done here only when the context asks for it and the repository does not list
        // the matching capability; a null capability set means every requested step runs in
        // memory.
        boolean applyFiltering = filters != null && !filters.isEmpty()
                && (capabilities == null || !capabilities.contains(EntityRepositoryCapability.FILTERING));

        List<OrderByModel> orderByConditions = (context == null) ? null : context.getOrderByConditions();
        boolean applySorting = orderByConditions != null && !orderByConditions.isEmpty()
                && (capabilities == null || !capabilities.contains(EntityRepositoryCapability.SORTING));

        PaginationModel pagination = (context == null) ? null : context.getPagination();
        boolean applyPagination = pagination != null
                && (capabilities == null || !capabilities.contains(EntityRepositoryCapability.PAGINATION));

        // With nothing to do, the caller's iterable is returned as is rather than copied.
        if (!applyFiltering && !applySorting && !applyPagination) {
            return elements;
        }

        // Copied into a mutable list so that filtering, sorting and slicing never touch the
        // source.
        List<T> result = new ArrayList<>();
        elements.forEach(result::add);

        if (applyFiltering) {
            result = applyFilters(result, filters);
        }

        // Pagination needs a fixed order, so the list is sorted even when the repository claims
        // SORTING; the keys come from PaginationModel.resolveSortKeys with defaultIdOav.
        if (applySorting || applyPagination) {
            result.sort(buildComparator(PaginationModel.resolveSortKeys(orderByConditions, defaultIdOav)));
        }

        if (applyPagination) {
            result = applyPagination(result, PaginationModel.resolveSortKeys(orderByConditions, defaultIdOav), pagination);
        }

        return result;
    }

    private List<T> applyPagination(List<T> elements, List<OrderByModel> sortKeys, PaginationModel pagination) {
        List<T> filtered = elements;

        // With a cursor, only the entities positioned after it under the sort keys are kept.
        if (pagination != null && pagination.hasCursor()) {
            Map<String, String> cursorValues = PaginationModel.decode(pagination.getCursor());
            filtered = filtered.stream()
                    .filter(entity -> isAfterCursor(entity, sortKeys, cursorValues, pagination))
                    .collect(Collectors.toList());
        }

        // Backward pages keep the last limit entries: for [a,b,c,d,e] with limit 2, the list is
        // reversed to [e,d,c,b,a], cut to [e,d], then reversed back to [d,e].
        boolean backward = pagination != null && !pagination.isForward();
        if (backward) {
            Collections.reverse(filtered);
        }

        // A null or negative limit leaves the list whole, and a limit of 0 empties it.
        if (pagination != null && pagination.getLimit() != null && pagination.getLimit() >= 0
                && filtered.size() > pagination.getLimit()) {
            // Copied out of subList so the result is not a view of the longer list.
            filtered = new ArrayList<>(filtered.subList(0, pagination.getLimit()));
        }

        if (backward) {
            Collections.reverse(filtered);
        }

        return filtered;
    }

    /**
     * Walks the sort keys in order and skips keys absent from the cursor. The first key where
     * entity and cursor differ decides: the entity passes when the sign of that comparison agrees
     * with pagination.isGreaterThan for the key's order. An entity equal on every cursor key, such
     * as the cursor row itself, is dropped.
     */
    private boolean isAfterCursor(T entity, List<OrderByModel> sortKeys, Map<String, String> cursorValues, PaginationModel pagination) {
        for (OrderByModel sortKey : sortKeys) {
            String cursorValue = cursorValues.get(sortKey.getOav());
            if (cursorValue == null) {
                continue;
            }

            Comparable<Object> entityValue = getComparableOavValue(entity, sortKey.getOav());
            int comparison = compareToCursorValue(entityValue, cursorValue);
            if (comparison != 0) {
                return pagination.isGreaterThan(sortKey.getOrder()) == (comparison > 0);
            }
        }

        return false;
    }

    /**
     * A null entity value ranks below any cursor value. Numbers compare numerically after the
     * cursor string is parsed as a double; any other value compares by its string form.
     */
    private int compareToCursorValue(Comparable<Object> entityValue, String cursorValue) {
        if (entityValue == null) {
            return -1;
        }

        if (entityValue instanceof Number) {
            return Double.compare(((Number) entityValue).doubleValue(), Double.parseDouble(cursorValue));
        }

        return String.valueOf(entityValue).compareTo(cursorValue);
    }

    private List<T> applyFilters(List<T> elements, List<FilterModel> filters) {
        return elements.stream()
                .filter(entity -> matches(entity, filters))
                .collect(Collectors.toList());
    }

    /**
     * Folds the filters left to right with no precedence. The first filter's logical operator is
     * ignored, OR joins with ||, and any other operator joins with &&, so [A, OR B, AND C] gives
     * (A || B) && C. A null or empty list matches every entity.
     */
    public static <E extends EntityInterface> boolean matches(E entity, List<FilterModel> filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }

        Boolean result = null;
        for (FilterModel filter : filters) {
            boolean current = matches(entity, filter);
            if (result == null) {
                result = current;
            } else if (filter.getLogicalOperator() == LogicalOperator.OR) {
                result = result || current;
            } else {
                result = result && current;
            }
        }

        return result;
    }

    private static <E extends EntityInterface> boolean matches(E entity, FilterModel filter) {
        // A missing attribute is read as null.
        Object oavValue = entity.getOavValue(filter.getOav()).orElse(null);
        Object filterValue = filter.getValue();
        Operator operator = filter.getOperator();

        return switch (operator) {
            // Equality compares string forms, so an Integer 5 equals the filter value "5".
            case equals -> Objects.equals(toComparableString(oavValue), toComparableString(filterValue));
            case notEquals -> !Objects.equals(toComparableString(oavValue), toComparableString(filterValue));
            case greaterThan -> compare(oavValue, filterValue) > 0;
            case greaterOrEquals -> compare(oavValue, filterValue) >= 0;
            case lessThan -> compare(oavValue, filterValue) < 0;
            case lessOrEquals -> compare(oavValue, filterValue) <= 0;
            // List membership also compares string forms, against the list built by
            // toValueCollection.
            case inlist -> toValueCollection(filterValue).contains(toComparableString(oavValue));
            case outOfList -> !toValueCollection(filterValue).contains(toComparableString(oavValue));
            // A null attribute never contains, starts with or ends with anything, and always
            // counts as not containing.
            case contains -> oavValue != null && toComparableString(oavValue).contains(toComparableString(filterValue));
            case notContains -> oavValue == null || !toComparableString(oavValue).contains(toComparableString(filterValue));
            case startsWith -> oavValue != null && toComparableString(oavValue).startsWith(toComparableString(filterValue));
            case endsWith -> oavValue != null && toComparableString(oavValue).endsWith(toComparableString(filterValue));
        };
    }

    /**
     * Nulls rank below everything else and are equal to each other. When both sides parse as
     * doubles they compare numerically, so 9 against "10" gives a negative result; otherwise their
     * strings compare lexicographically.
     */
    private static int compare(Object oavValue, Object filterValue) {
        if (oavValue == null && filterValue == null) {
            return 0;
        }
        if (oavValue == null) {
            return -1;
        }
        if (filterValue == null) {
            return 1;
        }

        try {
            double left = Double.parseDouble(toComparableString(oavValue));
            double right = Double.parseDouble(toComparableString(filterValue));
            return Double.compare(left, right);
        } catch (NumberFormatException e) {
            return toComparableString(oavValue).compareTo(toComparableString(filterValue));
        }
    }

    private static String toComparableString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A collection becomes the string forms of its elements, and null gives an empty list. A
     * string is split on ";" when it contains one and on "," otherwise, so "a;b,c" gives ["a",
     * "b,c"]; the parts are not trimmed.
     */
    public static Collection<String> toValueCollection(Object filterValue) {
        if (filterValue instanceof Collection<?>) {
            return ((Collection<?>) filterValue).stream()
                    .map(InMemoryQueryEngine::toComparableString)
                    .collect(Collectors.toList());
        }

        String comparableFilterValue = toComparableString(filterValue);
        if (comparableFilterValue == null) {
            return List.of();
        }

        String[] values = comparableFilterValue.contains(";")
                ? comparableFilterValue.split(";")
                : comparableFilterValue.split(",");
        return List.of(values);
    }

    /**
     * Chains one comparator per condition in list order, with later ones breaking ties. Nulls sort
     * first, but DESC reverses the whole key comparator, so nulls come last on descending keys.
     */
    private Comparator<T> buildComparator(List<OrderByModel> orderByConditions) {
        Comparator<T> comparator = null;

        for (OrderByModel orderBy : orderByConditions) {
            Comparator<T> current = Comparator.comparing(
                    entity -> getComparableOavValue(entity, orderBy.getOav()),
                    Comparator.nullsFirst(Comparator.naturalOrder())
            );

            if (orderBy.getOrder() == Order.DESC) {
                current = current.reversed();
            }

            comparator = comparator == null ? current : comparator.thenComparing(current);
        }

        return comparator;
    }

    @SuppressWarnings("unchecked")
    private Comparable<Object> getComparableOavValue(T entity, String oavKey) {
        return (Comparable<Object>) entity.getOavValue(oavKey).orElse(null);
    }
}

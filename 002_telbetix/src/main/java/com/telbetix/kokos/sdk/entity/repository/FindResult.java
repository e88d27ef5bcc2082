/*
 * Wraps the rows of a find with a continuation cursor. process is the shared in-memory path. It
 * runs InMemoryQueryEngine over every row with the repository's capabilities and collects the
 * output. When a limit is set and the page reaches it, process encodes the sort-key values of the
 * edge row as the next cursor. of builds a result with no cursor, and iteration walks the element
 * list.
 */
package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.engine.InMemoryQueryEngine;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of a find, with the cursor that continues past the last row (the first one when paging
 * backwards) when the page is full.
 */
public class FindResult<T> implements Iterable<T> {
    private final List<T> elements;
    /**
     * Null means there is no further page.
     */
    private final String nextCursor;

    public FindResult(List<T> elements, String nextCursor) {
        this.elements = elements;
        this.nextCursor = nextCursor;
    }

    public static <T> FindResult<T> of(List<T> elements) {
        return new FindResult<>(elements, null);
    }

    /**
     * Runs the steps the repository does not do itself in memory over the context's query.
     */
    public static <T extends EntityInterface> FindResult<T> process(Iterable<T> rows, EntityRepositoryContext context,
                                                                    Set<EntityRepositoryCapability> capabilities) {
        List<T> result = new ArrayList<>();
        // The id OAV of the context is passed to the engine with the rows and capabilities.
        new InMemoryQueryEngine<T>().process(rows, context, capabilities, context.getIdOav()).forEach(result::add);
        PaginationModel pagination = context.getPagination();
        String cursor = null;
        // A cursor is made only for a full page. With limit 20 and 20 rows a cursor is made; with
        // 15 rows it stays null. The isEmpty check keeps a limit of 0 from reaching getLast on an
        // empty list.
        if (pagination != null && pagination.getLimit() != null && !result.isEmpty() && result.size() >= pagination.getLimit()) {
            // Paging forward continues after the last row, and paging backward continues before
            // the first.
            T edge = pagination.isForward() ? result.getLast() : result.getFirst();
            Map<String, Object> keys = new LinkedHashMap<>();
            // The keys come from resolveSortKeys over the order-by conditions and the id OAV. A
            // row without a value for a key stores null, and the LinkedHashMap keeps the keys in
            // the order given.
            for (OrderByModel key : PaginationModel.resolveSortKeys(context.getOrderByConditions(), context.getIdOav())) {
                keys.put(key.getOav(), edge.getOavValue(key.getOav()).orElse(null));
            }
            cursor = PaginationModel.encode(keys);
        }
        return new FindResult<>(result, cursor);
    }

    public List<T> getElements() {
        return elements;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }
}

/*
 * Provider that reads all of its slices into a HashMap at construction and answers get from that
 * map.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InMemoryDataSourceProvider extends DataSourceProvider {

    private final Map<String, EntitySlice> cache = new HashMap<>();

    public InMemoryDataSourceProvider(ExecutionContext context, WanderlustEntitySliceDefinition definition, Iterator<EntitySlice> iterator, String oavKey, WanderlustSliceRepository dao) {
        super(context, definition, iterator, oavKey, dao);
        while (iterator.hasNext()) {
            EntitySlice e = iterator.next();
            // Keys are stored without trailing whitespace to match the stripped key EntityIterator
            // looks up; a later slice with the same key replaces an earlier one.
            String code = e.getOavs().get(oavKey).toString().replaceAll("\\s+$", "");
            cache.put(code, e);
        }
    }

    @Override
    public EntitySlice get(String valueOfKey) {
        return cache.get(valueOfKey);
    }

    @Override
    public void close() throws Exception {
        // Only the repository needs closing; the map holds no external resource.
        getDao().close();
    }
}

/*
 * Merges the slices gathered for one record into a single Entity carrying the definition's entity
 * class.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;

import java.util.List;

public class EntityBuilderManager {

    public static Entity createEntity(WanderlustEntityDefinition def, List<EntitySlice> slices) {
        Entity e = new Entity();
        e.setEntityClass(def.getEntityClass());
        // Merge all slices
        for (EntitySlice slice : slices) {
            if (slice == null) {
                continue;
            }
            // Trailing whitespace is stripped in the slice's own map, so "AB  " becomes "AB";
            // putAll then lets a later slice overwrite an earlier one for the same OAV.
            slice.getOavs().replaceAll((key, value) -> value instanceof String str ? str.stripTrailing() : value);
            e.getOavs().putAll(slice.getOavs());
        }
        return e;
    }

}

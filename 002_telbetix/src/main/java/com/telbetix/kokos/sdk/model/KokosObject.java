/*
 * An entity with a code and a description, filled from a table row by matching the cells' keys
 * against the OAV ids of an entity definition.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixObj;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;

/**
 * A kind of object (entity class) known to a microexecutor.
 */
@TelbetixObj(type = "OG", description = "Objects")
public class KokosObject extends AbstractEntity {

    @Id
    @TelbetixOav(id = "COD", type = "", description = "Code")
    private String code;

    @Description
    @TelbetixOav(id = "DES", type = "", description = "Description")
    private String description;

    /**
     * The cells of the row named after the definition's OAVs.
     */
    public static KokosObject fromTelbetixDataRow(EntityDefinition definition, TelbetixDataRow row) {
        KokosObject object = new KokosObject();
        // Only the definition's OAVs are read. Cells under other keys are ignored, and an OAV with
        // no cell is left unset rather than cleared.
        for (String oav : definition.getOavs().keySet()) {
            TelbetixDataCell cell = row.getCells().get(oav);
            if (cell != null) {
                // The cell value goes through setOavValue by OAV id, not by field name.
                object.setOavValue(oav, cell.getValue());
            }
        }
        return object;
    }
}

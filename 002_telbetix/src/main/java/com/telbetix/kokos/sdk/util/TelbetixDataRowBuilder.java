/*
 * Fluent builder that fills one TelbetixDataRow with cells keyed by column name and an optional
 * layout; build returns the same row instance.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;

public class TelbetixDataRowBuilder {
    private final TelbetixDataRow row = new TelbetixDataRow();

    public static TelbetixDataRowBuilder builder() {
        return new TelbetixDataRowBuilder();
    }

    public TelbetixDataRowBuilder cell(String column, TelbetixDataCell cell) {
        // Cells go into the row's map, so a second cell for the same column name replaces the
        // first.
        row.getCells().put(column, cell);
        return this;
    }

    public TelbetixDataRowBuilder layout(TelbetixLayout layout) {
        row.setLayout(layout);
        return this;
    }

    public TelbetixDataRow build() {
        return row;
    }
}

/*
 * Fluent builder that fills one TelbetixLayoutField with an id and a data map; build returns that
 * same field.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;

import java.util.LinkedHashMap;
import java.util.Map;

public class TelbetixLayoutFieldBuilder {
    private final TelbetixLayoutField field = new TelbetixLayoutField();

    public static TelbetixLayoutFieldBuilder builder() {
        return new TelbetixLayoutFieldBuilder();
    }

    public TelbetixLayoutFieldBuilder id(String id) {
        field.setId(id);
        return this;
    }

    public TelbetixLayoutFieldBuilder data(Map<String, ?> data) {
        // Copies the entries into a new LinkedHashMap, keeping their order; a null map throws
        // NullPointerException.
        field.setData(new LinkedHashMap<>(data));
        return this;
    }

    public TelbetixLayoutField build() {
        return field;
    }
}

/*
 * Fluent builder that fills one TelbetixDataColumn; each setter returns the builder and build
 * returns that same column. The three obj overloads all end in obj(TelbetixDataObj), so whichever
 * is called last sets the object.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

public class TelbetixDataColumnBuilder {
    private final TelbetixDataColumn column = new TelbetixDataColumn();

    public static TelbetixDataColumnBuilder builder() {
        return new TelbetixDataColumnBuilder();
    }

    public TelbetixDataColumnBuilder name(String name) {
        column.setName(name);
        return this;
    }

    public TelbetixDataColumnBuilder title(String title) {
        column.setTitle(title);
        return this;
    }

    /**
     * Derives the object from a single object-class string through
     * TelbetixDataObj.fromObjectClass, the form LegacyTelbetixColumnConverter passes in.
     */
    public TelbetixDataColumnBuilder obj(String objectClass) {
        return obj(TelbetixDataObj.fromObjectClass(objectClass));
    }

    public TelbetixDataColumnBuilder obj(String t, String p) {
        return obj(new TelbetixDataObj(t, p));
    }

    public TelbetixDataColumnBuilder obj(TelbetixDataObj obj) {
        column.setObj(obj);
        return this;
    }

    public TelbetixDataColumnBuilder visible(boolean visible) {
        column.setVisible(visible);
        return this;
    }

    public TelbetixDataColumnBuilder editable(boolean editable) {
        column.setEditable(editable);
        return this;
    }

    public TelbetixDataColumn build() {
        return column;
    }
}

/*
 * Fluent builder that fills one TelbetixLayoutSection: id, size, direction, attribute list, fields
 * in content and nested sections. build returns the same section, so child sections can be built
 * on their own and passed to a parent's sections call.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;

import java.util.ArrayList;
import java.util.List;

public class TelbetixLayoutSectionBuilder {
    private final TelbetixLayoutSection section = new TelbetixLayoutSection();

    public static TelbetixLayoutSectionBuilder builder() {
        return new TelbetixLayoutSectionBuilder();
    }

    public TelbetixLayoutSectionBuilder id(String id) {
        section.setId(id);
        return this;
    }

    public TelbetixLayoutSectionBuilder dim(String dim) {
        section.setDim(dim);
        return this;
    }

    public TelbetixLayoutSectionBuilder horizontal(boolean horizontal) {
        section.setHorizontal(horizontal);
        return this;
    }

    public TelbetixLayoutSectionBuilder layoutAttributes(List<String> layoutAttributes) {
        section.setLayoutAttributes(layoutAttributes);
        return this;
    }

    /**
     * Adds a field after those added before.
     */
    public TelbetixLayoutSectionBuilder content(TelbetixLayoutField field) {
        section.getContent().add(field);
        return this;
    }

    public TelbetixLayoutSectionBuilder sections(List<TelbetixLayoutSection> sections) {
        // Takes a copy of the list, so the caller may reuse it; the nested sections are the same
        // objects, not copies.
        section.setSections(new ArrayList<>(sections));
        return this;
    }

    public TelbetixLayoutSection build() {
        return section;
    }
}

/*
 * Fluent builder that fills one TelbetixLayout with its direction and sections; build returns that
 * same layout.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;

import java.util.ArrayList;
import java.util.List;

public class TelbetixLayoutBuilder {
    private final TelbetixLayout layout = new TelbetixLayout();

    public static TelbetixLayoutBuilder builder() {
        return new TelbetixLayoutBuilder();
    }

    public TelbetixLayoutBuilder horizontal(boolean horizontal) {
        layout.setHorizontal(horizontal);
        return this;
    }

    public TelbetixLayoutBuilder sections(List<TelbetixLayoutSection> sections) {
        // Copies the list into a new ArrayList, so later changes to the caller's list don't reach
        // the layout; the sections themselves are shared, and a null list throws
        // NullPointerException.
        layout.setSections(new ArrayList<>(sections));
        return this;
    }

    public TelbetixLayout build() {
        return layout;
    }
}

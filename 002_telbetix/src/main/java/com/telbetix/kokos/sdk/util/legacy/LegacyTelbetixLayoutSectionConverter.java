package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.TelbetixLayoutSectionBuilder;

/**
 * Turns a legacy ::Sez section into an empty TelbetixLayoutSection of that id and size.
 */
public class LegacyTelbetixLayoutSectionConverter {

    public static TelbetixLayoutSection convert(String id, LegacyTelbetixLayoutSectionConverterArgs args) {
        return TelbetixLayoutSectionBuilder.builder().id(id).dim(args.getDim()).build();
    }
}

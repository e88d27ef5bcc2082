package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.LayoutNode;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;

import java.util.List;

public class DataStructureUtil {

    /**
     * One layout holding the sections of all the given ones in order, laid out as the first.
     */
    public static TelbetixLayout mergeLayouts(List<LayoutNode> layouts) {
        TelbetixLayout merged = new TelbetixLayout();
        merged.setHorizontal(!layouts.isEmpty() && layouts.getFirst().getLayout().isHorizontal());
        layouts.forEach(node -> merged.getSections().addAll(node.getLayout().getSections()));
        return merged;
    }
}

package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node; forcedLeaf shows it as a leaf whatever its children.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataNode {
    private String value;
    private String decode;
    private TelbetixDataObj obj;
    private String icon;
    private String fun;
    private boolean forcedLeaf;
    private List<TelbetixDataNode> children = new ArrayList<>();
}

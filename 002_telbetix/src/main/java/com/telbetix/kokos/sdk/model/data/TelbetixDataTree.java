/*
 * A tree answer holding column definitions, top-level nodes and an optional component setup.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a TRE FUN: nodes nested through their children.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataTree extends TelbetixDataStructure {
    private List<TelbetixDataColumn> columns = new ArrayList<>();
    private List<TelbetixDataNode> children = new ArrayList<>();
    /**
     * Null unless set, and then NON_NULL leaves it out of the JSON.
     */
    private TelbetixSetup setup;
}

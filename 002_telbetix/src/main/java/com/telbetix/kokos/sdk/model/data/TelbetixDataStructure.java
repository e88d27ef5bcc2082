package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON a FUN answers with; its kind follows the FUN component (EXB table, TRE tree, FBK
 * feedback, …). Messages come with every kind.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataStructure {
    private List<TelbetixMessage> messages = new ArrayList<>();

    public TelbetixDataTable asTelbetixDataTable() {
        return (TelbetixDataTable) this;
    }

    public TelbetixDataTree asTelbetixDataTree() {
        return (TelbetixDataTree) this;
    }
}

package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of an EXB FUN: columns, then rows whose cells are keyed by column name.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataTable extends TelbetixDataStructure {
    private List<TelbetixDataColumn> columns = new ArrayList<>();
    private List<TelbetixDataRow> rows = new ArrayList<>();
}

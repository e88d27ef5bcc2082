/*
 * One row: cells keyed by column name and kept in insertion order, plus an optional layout.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataRow {
    private Map<String, TelbetixDataCell> cells = new LinkedHashMap<>();
    private TelbetixLayout layout;
}

/*
 * A column of a table or tree: visible unless set otherwise, and not editable by default.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataColumn {
    private String name;
    private String title;
    private TelbetixDataObj obj;
    private boolean visible = true;
    private boolean editable;
}

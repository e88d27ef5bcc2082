package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.Map;

/**
 * A cell: its value and decode, its object, how it shows (shape, icon, style) and what it runs
 * (fun).
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataCell {
    private String value;
    private String decode;
    private TelbetixDataObj obj;
    private Boolean editable;
    private Boolean mandatory;
    private Map<String, Object> data;
    private String shape;
    private String icon;
    private String fun;
    private String fmt;
    private Map<String, String> styleAttributes;
    private String styleName;
    private Boolean hasMCell;
    private Map<TelbetixDataCellInputSettingsKeys, Object> inputSettings;
}

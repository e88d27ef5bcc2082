package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.Map;

/**
 * A field of a layout section: id names the cell it shows, absoluteLength its length in
 * characters.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayoutField {
    private String id;
    private String title;
    private String shape;
    private TelbetixDataObj obj;
    private Integer absoluteLength;
    private Map<String, Object> data;
}

package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A section holds either sub-sections (laid out as horizontal says) or fields (content); dim is
 * its size in its parent.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayoutSection {
    private String id;
    private String dim;
    private boolean horizontal;
    private List<String> layoutAttributes;
    private List<TelbetixLayoutSection> sections = new ArrayList<>();
    private List<TelbetixLayoutField> content = new ArrayList<>();
}

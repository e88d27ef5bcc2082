package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Sections side by side when horizontal, else one below the other.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayout {
    private boolean horizontal;
    private List<TelbetixLayoutSection> sections = new ArrayList<>();
}

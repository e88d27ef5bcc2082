package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a scheda's screen (its size in dim) and the components shown in it.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSchSection {
    private String id;
    private String title;
    private String dim;
    private List<TelbetixSchComponent> components = new ArrayList<>();
}

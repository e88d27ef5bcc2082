package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of an EXD FUN: a scheda, its sections holding the components that run FUNs.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSch extends TelbetixDataStructure {
    private String id;
    private String title;
    private String info;
    private List<TelbetixSchSection> sections = new ArrayList<>();
}

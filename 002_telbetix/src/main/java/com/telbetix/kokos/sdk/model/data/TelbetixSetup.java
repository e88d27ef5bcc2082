/*
 * Keeps each top-level JSON property as one component's setup and writes them back flat, in
 * arrival order.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import lombok.EqualsAndHashCode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The setup of components, keyed by component, e.g. {"INP":{"Position":"INLINE"}}.
 */
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSetup {
    private final Map<String, Map<String, String>> componentSetups = new LinkedHashMap<>();

    @JsonAnySetter
    public void setComponentSetup(String component, Map<String, String> setup) {
        // A repeated component replaces its earlier setup.
        componentSetups.put(component, setup);
    }

    @JsonAnyGetter
    public Map<String, Map<String, String>> getComponentSetups() {
        // Returns the live map, so changes to it show in the serialized setup.
        return componentSetups;
    }
}

/*
 * Holds mutable per-call UI state: the last context element recorded, starting at NULL, and an
 * insertion-ordered map of cell converter arguments by name.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;

import java.util.LinkedHashMap;

public class JaxContext {

    public enum JAX_CONTEXT_ELEMENTS {
        NULL,
        POPUP
    }
    /**
     * Returned by reference from the getter, so callers edit this map in place.
     */
    private LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap; // Cells at current call

    private JAX_CONTEXT_ELEMENTS lastJaxContextElement;

    public JaxContext() {
        this.lastJaxContextElement = JAX_CONTEXT_ELEMENTS.NULL;
        this.cellArgsMap = new LinkedHashMap<>();
    }

    public JAX_CONTEXT_ELEMENTS getLastJaxContextElement() {
        return lastJaxContextElement;
    }

    public void setLastJaxContextElement(JAX_CONTEXT_ELEMENTS lastJaxContextElement) {
        this.lastJaxContextElement = lastJaxContextElement;
    }

    public LinkedHashMap<String, LegacyTelbetixCellConverterArgs> getCellArgsMap() {
        return cellArgsMap;
    }

    /**
     * Replaces the reference only; anyone still holding the map from an earlier getCellArgsMap
     * call keeps the old map.
     */
    public void setCellArgsMap(LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap) {
        this.cellArgsMap = cellArgsMap;
    }
}

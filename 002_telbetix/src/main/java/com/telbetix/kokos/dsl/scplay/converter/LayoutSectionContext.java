/*
 * Bundles one section's converter args with two maps, field converter args and cell converter
 * args, each keyed by id, so a section's settings and those of its contents travel together
 * through conversion. The one-argument constructor leaves both maps empty. The three-argument
 * constructor and the setters store the maps passed in by reference, so later changes the caller
 * makes to those maps show up here.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutSectionConverterArgs;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the section converter args together with the field and cell converter args,
 * keyed by id.
 */
public class LayoutSectionContext {
    /**
     * Set only by a constructor; there is no setter, so the section args cannot be swapped after
     * construction.
     */
    private final LegacyTelbetixLayoutSectionConverterArgs sectionConverterArgs;
    /**
     * Starts as an empty map, so a context built from section args alone returns an empty map
     * rather than null until a setter or the other constructor replaces it.
     */
    private Map<String, LegacyTelbetixLayoutFieldConverterArgs> fieldConverterArgsMap = new HashMap<>();
    private Map<String, LegacyTelbetixCellConverterArgs> cellConverterArgsMap = new HashMap<>();


    public LayoutSectionContext(LegacyTelbetixLayoutSectionConverterArgs sectionConverterArgs) {
        this.sectionConverterArgs = sectionConverterArgs;
    }

    public LayoutSectionContext(LegacyTelbetixLayoutSectionConverterArgs sectionArgs, Map<String, LegacyTelbetixLayoutFieldConverterArgs> fieldConverterArgsMap, Map<String, LegacyTelbetixCellConverterArgs> cellConverterArgsMap) {
        this.sectionConverterArgs = sectionArgs;
        this.fieldConverterArgsMap = fieldConverterArgsMap;
        this.cellConverterArgsMap = cellConverterArgsMap;
    }

    public LegacyTelbetixLayoutSectionConverterArgs getSectionConverterArgs() {
        return sectionConverterArgs;
    }

    /**
     * Returns the live map, not a copy, so callers that add entries change this context.
     */
    public Map<String, LegacyTelbetixLayoutFieldConverterArgs> getFieldConverterArgsMap() {
        return fieldConverterArgsMap;
    }

    public void setFieldConverterArgsMap(Map<String, LegacyTelbetixLayoutFieldConverterArgs> fieldConverterArgsMap) {
        this.fieldConverterArgsMap = fieldConverterArgsMap;
    }

    public Map<String, LegacyTelbetixCellConverterArgs> getCellConverterArgsMap() {
        return cellConverterArgsMap;
    }

    public void setCellConverterArgsMap(Map<String, LegacyTelbetixCellConverterArgs> cellConverterArgsMap) {

        this.cellConverterArgsMap = cellConverterArgsMap;
    }
}

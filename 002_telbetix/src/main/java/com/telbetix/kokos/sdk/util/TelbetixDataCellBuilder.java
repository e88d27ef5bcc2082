/*
 * Fluent builder that fills one TelbetixDataCell created with the builder; each setter returns the
 * builder for chaining, and build hands back that same cell rather than a copy. The map-valued
 * settings, data and input settings, are either replaced whole or grown one entry at a time, with
 * the map created on first use.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.LinkedHashMap;
import java.util.Map;

public class TelbetixDataCellBuilder {
    private final TelbetixDataCell cell = new TelbetixDataCell();

    public static TelbetixDataCellBuilder builder() {
        return new TelbetixDataCellBuilder();
    }

    public TelbetixDataCellBuilder value(String value) {
        cell.setValue(value);
        return this;
    }

    public TelbetixDataCellBuilder decode(String decode) {
        cell.setDecode(decode);
        return this;
    }

    /**
     * Wraps the two strings in a new TelbetixDataObj and delegates to obj(TelbetixDataObj), so a
     * later obj call of either form replaces it.
     */
    public TelbetixDataCellBuilder obj(String t, String p) {
        return obj(new TelbetixDataObj(t, p));
    }

    public TelbetixDataCellBuilder obj(TelbetixDataObj obj) {
        cell.setObj(obj);
        return this;
    }

    public TelbetixDataCellBuilder editable(Boolean editable) {
        cell.setEditable(editable);
        return this;
    }

    public TelbetixDataCellBuilder mandatory(Boolean mandatory) {
        cell.setMandatory(mandatory);
        return this;
    }

    public TelbetixDataCellBuilder data(Map<String, ?> data) {
        // Copies the entries into a new LinkedHashMap, keeping their order, so the caller's later
        // changes don't reach the cell; a null map throws NullPointerException, and attributes
        // added before by dataAttribute are dropped.
        cell.setData(new LinkedHashMap<>(data));
        return this;
    }

    public TelbetixDataCellBuilder dataAttribute(String name, Object value) {
        // Creates the data map only when none is set, so attributes added here come after those
        // passed to data.
        if (cell.getData() == null) {
            cell.setData(new LinkedHashMap<>());
        }
        cell.getData().put(name, value);
        return this;
    }

    public TelbetixDataCellBuilder shape(String shape) {
        cell.setShape(shape);
        return this;
    }

    public TelbetixDataCellBuilder icon(String icon) {
        cell.setIcon(icon);
        return this;
    }

    public TelbetixDataCellBuilder fun(String fun) {
        cell.setFun(fun);
        return this;
    }

    public TelbetixDataCellBuilder fmt(String fmt) {
        cell.setFmt(fmt);
        return this;
    }

    public TelbetixDataCellBuilder styleAttributes(Map<String, String> styleAttributes) {
        cell.setStyleAttributes(styleAttributes);
        return this;
    }

    public TelbetixDataCellBuilder styleName(String styleName) {
        cell.setStyleName(styleName);
        return this;
    }

    public TelbetixDataCellBuilder hasMCell(boolean hasMCell) {
        cell.setHasMCell(hasMCell);
        return this;
    }

    public TelbetixDataCellBuilder inputSettingsAttribute(TelbetixDataCellInputSettingsKeys key, Object value) {
        // Creates the input settings map lazily; a LinkedHashMap keeps keys in the order first
        // added, and a repeated key overwrites its value in place.
        if (cell.getInputSettings() == null) {
            cell.setInputSettings(new LinkedHashMap<>());
        }
        cell.getInputSettings().put(key, value);
        return this;
    }

    public TelbetixDataCell build() {
        return cell;
    }
}

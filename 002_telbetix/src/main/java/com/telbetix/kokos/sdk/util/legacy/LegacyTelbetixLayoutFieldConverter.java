/*
 * Builds a layout field from two argument sets: cell attributes fill the field's own properties,
 * while placing attributes and a resolved extension go into its data map. Values that
 * LegacyTelbetixCellConverter.isDynamic flags are left out for the object and the extension.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a legacy ::Fld field into a TelbetixLayoutField: title from Txt, shape from Cmp, object
 * from Ogg (two characters of type, then the parameter), length from Lun; its placing attributes
 * and its extension go into data.
 */
public class LegacyTelbetixLayoutFieldConverter {

    public static TelbetixLayoutField convert(String id, LegacyTelbetixCellConverterArgs cellArgs, LegacyTelbetixLayoutFieldConverterArgs fieldArgs) {
        TelbetixLayoutField field = new TelbetixLayoutField();
        field.setId(id);
        field.setTitle(cellArgs.getTxt());
        field.setShape(cellArgs.getCmp());
        String ogg = cellArgs.getOgg();
        // A blank or dynamic ogg leaves the field with no object.
        if (ogg != null && !ogg.isBlank() && !LegacyTelbetixCellConverter.isDynamic(ogg)) {
            field.setObj(TelbetixDataObj.fromObjectClass(ogg));
        }
        // Only an all-digit value after trimming is kept: " 30 " gives 30, while "*HI" or "" leave
        // it unset.
        if (cellArgs.getLun() != null && cellArgs.getLun().trim().matches("\\d+")) {
            field.setAbsoluteLength(Integer.valueOf(cellArgs.getLun().trim()));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        // Fixed key order; null values are skipped below, so data keeps this order for the
        // attributes present.
        String[][] attributes = {{"Ori", fieldArgs.getOri()}, {"Fun", fieldArgs.getFun()}, {"Par", fieldArgs.getPar()},
                {"Obb", fieldArgs.getObb()}, {"For", fieldArgs.getFormat()}, {"Col", fieldArgs.getCol()},
                {"Row", fieldArgs.getRow()}, {"Luv", fieldArgs.getLuv()}, {"Vte", fieldArgs.getVte()}};
        for (String[] attribute : attributes) {
            if (attribute[1] != null) {
                data.put(attribute[0], attribute[1]);
            }
        }
        // Extension entries go in after the placing attributes, so an equal key overwrites that
        // attribute's value.
        if (cellArgs.getExt() != null && !LegacyTelbetixCellConverter.isDynamic(cellArgs.getExt())) {
            data.putAll(LegacyTelbetixCellConverterExtension.resolveExtension(cellArgs.getExt()));
        }
        // An empty map leaves data unset rather than empty.
        if (!data.isEmpty()) {
            field.setData(data);
        }
        return field;
    }
}

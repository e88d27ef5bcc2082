/*
 * Converts between Java values and server cell strings by choosing a converter from the
 * definition's entity class: prefix JL, exactly V2SI/NO or V2ON/OFF, prefix D8, or otherwise the
 * default. The converters are shared static instances, so each call reuses the same objects. An
 * EntityConverterException from any of them is replaced by a new one naming only the entity class,
 * so the original message and cause are not kept.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

public class EntityConverterManager {

    private static final JLConverter JL = new JLConverter();
    private static final V2SINOConverter V2SI = new V2SINOConverter(false);
    private static final V2SINOConverter V2ON = new V2SINOConverter(true);
    private static final D8Converter D8 = new D8Converter();
    private static final DefaultDataTypeConverter defaultConverter = new DefaultDataTypeConverter();

    public static String valueToCellValue(EntityOavDefinition oavDefinition, Object value) throws EntityConverterException {
        String entityClass = oavDefinition.getEntityClass();
        try {
            // Null is handled before any dispatch, so a null value becomes "" whatever the entity
            // class is.
            if (value == null) return "";
            if (entityClass.startsWith("JL")) return JL.valueToCellValue(oavDefinition, value);
            // Only the two exact strings match here; a class such as "V2SI" alone falls through to
            // the default converter.
            if (entityClass.equals("V2SI/NO") || entityClass.equals("V2ON/OFF"))
                return getRightV2SINOConverter(entityClass).valueToCellValue(oavDefinition, value);
            if (entityClass.startsWith("D8")) return D8.valueToCellValue(oavDefinition, value);
            return defaultConverter.valueToCellValue(oavDefinition, value);
        } catch (EntityConverterException e) {
            // Unchecked exceptions, such as NumberFormatException or
            // UnsupportedOperationException, are not caught and reach the caller unchanged.
            throw new EntityConverterException("Value not supported for class %s".formatted(entityClass));
        }
    }

    public static Object cellValueToValue(EntityOavDefinition oavDefinition, String telbetixValue) throws EntityConverterException {
        String entityClass = oavDefinition.getEntityClass();
        try {
            // A null cell maps back to null rather than to any type-specific empty value.
            if (telbetixValue == null) return null;
            if (entityClass.startsWith("JL")) return JL.cellValueToValue(oavDefinition, telbetixValue);
            if (entityClass.equals("V2SI/NO") || entityClass.equals("V2ON/OFF"))
                return getRightV2SINOConverter(entityClass).cellValueToValue(oavDefinition, telbetixValue);
            if (entityClass.startsWith("D8")) return D8.cellValueToValue(oavDefinition, telbetixValue);
            return defaultConverter.cellValueToValue(oavDefinition, telbetixValue);
        } catch (EntityConverterException e) {
            throw new EntityConverterException("Value not supported for class %s".formatted(entityClass));
        }
    }

    /**
     * Both callers check for the same two strings first, so from them the throw below is not
     * reached.
     */
    private static V2SINOConverter getRightV2SINOConverter(String entityClass) {
        if (entityClass.equals("V2SI/NO")) return V2SI;
        if (entityClass.equals("V2ON/OFF")) return V2ON;
        throw new IllegalArgumentException("Unsupported entity class for V2SINOConverter: " + entityClass);
    }
}

package com.telbetix.kokos.sdk.entity.wanderlust.utils;

import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

import org.bson.types.ObjectId;

import java.math.BigDecimal;

public final class EntityUtils {

    private EntityUtils() {
    }

    /**
     * The entity class with the characters a file name can't hold replaced by "_".
     */
    public static String getFilesystemType(String entityClass) {
        return entityClass.replaceAll("[/\\\\*:?\"<>|]", "_");
    }

    /**
     * A value (a FUN text, a key, a filter value) as the Java type of the OAV's data type; other
     * values and types are returned as they are.
     */
    public static Object toValue(EntityOavDefinition oav, Object value) {
        if (!(value instanceof String text) || oav == null) {
            return value;
        }
        return switch (oav.getDataType()) {
            case INTEGER -> Integer.valueOf(text.trim());
            case LONG -> Long.valueOf(text.trim());
            case DECIMAL -> new BigDecimal(text.trim()).doubleValue();
            case BOOLEAN -> Boolean.valueOf(text.trim());
            case OBJECT_ID -> new ObjectId(text.trim());
            default -> text;
        };
    }
}

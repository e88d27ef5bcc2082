package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

/**
 * Converts values exchanged between Java/Mongo values and Telbetix OAV cell values.
 */
public interface EntityConverter {

    /**
     * Converts a Java/Mongo value into the value stored in a Telbetix cell.
     */
    String valueToCellValue(EntityOavDefinition oavDefinition, Object value) throws EntityConverterException;

    /**
     * Converts a Telbetix cell value into a Java/Mongo value.
     */
    Object cellValueToValue(EntityOavDefinition oavDefinition, Object value) throws EntityConverterException;
}

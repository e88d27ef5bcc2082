/*
 * Maps booleans and integers to "1" or a false marker and parses them back. The marker is "0" for
 * the ON/OFF form and a single space otherwise.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

public class V2SINOConverter implements EntityConverter {

    private final String falsyValue;

    public V2SINOConverter(boolean isV2ONOFF) {
        falsyValue = isV2ONOFF ? "0" : " " ;
    }

    @Override
    public String valueToCellValue(EntityOavDefinition oavDefinition, Object value) throws EntityConverterException {
        return switch (value) {
            case Boolean b -> b ? "1" : falsyValue;
            // Only the integer 1 is true; any other integer, such as 0 or 2, writes the false
            // marker.
            case Integer i when i == 1 -> "1";
            case Integer ignored -> falsyValue;
            // A null value has no matching case and throws NullPointerException, but the manager
            // returns before calling with null.
            default -> throw new EntityConverterException();
        };
    }

    @Override
    public Object cellValueToValue(EntityOavDefinition oavDefinition, Object telbetixValue) throws EntityConverterException {
        return switch (telbetixValue) {
            case String value when value.equals("1") -> true;
            // Matching is exact, so "0" is rejected by the space-marker form, and " 1" is rejected
            // too.
            case String value when value.equals(falsyValue) -> false;
            default -> throw new EntityConverterException();
        };
    }
}

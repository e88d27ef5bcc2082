/*
 * Turns a list into one string with its elements joined by semicolons, and splits such a string
 * back into a list typed by the definition's item data type. Dates use dd/MM/yyyy in both
 * directions, so lists of dates round-trip as long as no element contains a semicolon.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class JLConverter implements EntityConverter {

    @Override
    public String valueToCellValue(EntityOavDefinition oavDefinition, Object value) throws EntityConverterException {
        if (value == null) {
            return "";
        }
        // Null elements are dropped, so [1, null, 2] becomes "1;2" and comes back with two
        // elements. Dates are written as dd/MM/yyyy, the pattern cellValueToValue reads.
        if (value instanceof List) {
            // Non-date elements use toString, so an element holding ";" is read back as two
            // elements.
            return ((List<?>) value).stream()
                    .filter(Objects::nonNull)
                    .map(v -> v instanceof Date ? new SimpleDateFormat("dd/MM/yyyy").format(v) : v.toString())
                    .collect(Collectors.joining(";"));
        } else {
            // Any non-list value, such as a single string, is rejected here, and the manager
            // replaces this message.
            throw new EntityConverterException("Value is not a list");
        }
    }

    @Override
    public Object cellValueToValue(EntityOavDefinition oavDefinition, Object cellValue) throws EntityConverterException {
        // A non-string cell value is converted through toString before parsing.
        String value = cellValue == null ? null : cellValue.toString();
        // Check for array data type
        if (!oavDefinition.getDataType().isArray()) {
            throw new EntityConverterException("Data type for field " + oavDefinition.getDescription() + " isn't an array");
        }

        // A blank cell gives a new, mutable empty list. String.split drops trailing empty items,
        // so "1;2;" yields two values, but "1;;2" keeps an empty middle item that makes the
        // numeric cases throw.
        if (value == null || value.isBlank()) {
            return new ArrayList<>();
        }

        // Split
        String[] values = value.split(";");

        // Conversion switch
        switch (oavDefinition.getItems().getDataType()) {
            // Boolean.valueOf is true only for "true", ignoring case; any other text, such as
            // "yes" or "1", gives false rather than an error.
            case BOOLEAN: {
                List<Boolean> booleanList = new ArrayList<>();
                for (String v: values)
                    booleanList.add(Boolean.valueOf(v));
                return booleanList;
            }
            // Parse failures are wrapped with the full list of split values in the message.
            case DATE: {
                try {
                    List<Date> dateList = new ArrayList<>();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    for (String v: values)
                        dateList.add(dateFormat.parse(v));
                    return dateList;
                } catch (Exception e) {
                    throw new EntityConverterException("Error parsing date: " + Arrays.toString(values), e);
                }
            }
            case DECIMAL: {
                List<Double> decimalList = new ArrayList<>();
                for (String v: values)
                    decimalList.add(Double.valueOf(v));
                return decimalList;
            }
            // Integer.valueOf does not trim, so "1; 2" throws NumberFormatException, which is not
            // wrapped in EntityConverterException.
            case INTEGER: {
                List<Integer> integerList = new ArrayList<>();
                for (String v: values)
                    integerList.add(Integer.valueOf(v));
                return integerList;
            }
            case LONG: {
                List<Long> longList = new ArrayList<>();
                for (String v: values)
                    longList.add(Long.valueOf(v));
                return longList;
            }
            // Unlike the other cases, blank items are skipped and entries are trimmed, so "a; ;b"
            // contributes only two ids.
            case OBJECT_ID: {
                List<ObjectId> objIdList = new ArrayList<>();
                for (String v: values)
                    if(!v.isBlank())
                        objIdList.add(new ObjectId(v.trim()));
                return objIdList;
            }
            case STRING:{
                // Items are kept untrimmed and are copied, because Arrays.asList returns a
                // fixed-size list.
                return new ArrayList<>(Arrays.asList(values));
            }
            default:
                // An unchecked exception, so the manager passes it through without rewrapping it.
                throw new UnsupportedOperationException("Unable to convert JL to List for oav " + oavDefinition.getDescription());
        }
    }
}

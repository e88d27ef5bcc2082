/*
 * Converts cell values by the OAV's declared data type. Writing turns null into an empty cell,
 * Documents and Lists into JSON, Dates into dd/MM/yyyy and anything else into toString(). Reading
 * accepts only String cells. Array cells are split into typed lists by the items data type.
 * Scalars are parsed by the OAV data type, with blank numbers read as zero and short hex strings
 * padded into ObjectIds. Any failure is rethrown as EntityConverterException.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Default converter behavior based on the Kokos data type.
 */
public class DefaultDataTypeConverter implements EntityConverter {

    @Override
    public String valueToCellValue(EntityOavDefinition oavDefinition, Object value)
            throws EntityConverterException {
        try {
            if (value == null) {
                return "";
            }
            // Documents and lists are written as JSON text, dates as dd/MM/yyyy, the pattern
            // cellValueToValue reads. Every other value is written with toString().
            if (value instanceof Document || value instanceof List) {
                return ObjectMapperWrapper.getWriter().writeValueAsString(value);
            }
            if (value instanceof Date) {
                // Written with the same dd/MM/yyyy pattern the DATE read parses, so dates
                // round-trip at day precision in the default time zone.
                return new SimpleDateFormat("dd/MM/yyyy").format(value);
            }
            return value.toString();
        } catch (Exception e) {
            throw new EntityConverterException("Can't convert value to Cell Value", e);
        }
    }

    @Override
    public Object cellValueToValue(EntityOavDefinition oavDefinition, Object value)
            throws EntityConverterException {
        try {
            if (value == null) {
                return null;
            }
            // A cell that is not a String, such as a number that is already typed, is read as null
            // rather than converted.
            if (!(value instanceof String)) {
                return null;
            }

            String stringValue = (String) value;

            if (oavDefinition.getDataType().isArray()) {
                // Brackets and the quotes of JSON strings are removed wherever they appear, then
                // the text is split on commas. For example, "[1,2,3]" gives "1", "2", "3" and
                // "[\"a\",\"b\"]" gives "a", "b". Items are not trimmed, so "1, 2" fails for
                // INTEGER, and a string item containing a comma is split.
                stringValue = stringValue.replace("[", "").replace("]", "").replace("\"", "");
                // A cell of "[]" or only whitespace becomes an empty list, so split never sees an
                // empty string here.
                if (stringValue.isBlank()) {
                    return new ArrayList<>();
                }
                String[] values = stringValue.split(",");
                // Items are parsed by the items definition's data type; OBJECT and ARRAY items
                // fall to the default and fail.
                switch (oavDefinition.getItems().getDataType()) {
                    case INTEGER:
                        List<Integer> integerList = new ArrayList<>();
                        for (String v : values) {
                            integerList.add(Integer.valueOf(v));
                        }
                        return integerList;
                    case LONG:
                        List<Long> longList = new ArrayList<>();
                        for (String v : values) {
                            longList.add(Long.valueOf(v));
                        }
                        return longList;
                    case DECIMAL:
                        List<Double> decimalList = new ArrayList<>();
                        for (String v : values) {
                            decimalList.add(Double.valueOf(v));
                        }
                        return decimalList;
                    case STRING:
                        return new ArrayList<String>(Arrays.asList(values));
                    case BOOLEAN:
                        List<Boolean> booleanList = new ArrayList<>();
                        for (String v : values) {
                            booleanList.add(Boolean.valueOf(v));
                        }
                        return booleanList;
                    case DATE:
                        List<Date> dateList = new ArrayList<>();
                        // One formatter parses every item; an item in any other layout throws
                        // ParseException, which is wrapped below.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        for (String v : values) {
                            dateList.add(dateFormat.parse(v));
                        }
                        return dateList;
                    case OBJECT_ID:
                        List<ObjectId> objIdList = new ArrayList<>();
                        for (String v : values) {
                            // Blank items are skipped only here: "a,,b" gives two ObjectIds, while
                            // a blank item fails for the numeric and date types.
                            if (!v.isBlank()) {
                                objIdList.add(new ObjectId(v));
                            }
                        }
                        return objIdList;
                    default:
                        throw new UnsupportedOperationException("Unmanaged data type " + oavDefinition.getItems().getDataType());
                }
            }

            switch (oavDefinition.getDataType()) {
                case DECIMAL:
                    // A blank cell reads as zero, so an empty numeric cell is never null; text
                    // like "1.5" for INTEGER still fails.
                    return Double.valueOf(stringValue.isBlank() ? "0" : stringValue);
                case INTEGER:
                    return Integer.valueOf(stringValue.isBlank() ? "0" : stringValue);
                case LONG:
                    return Long.valueOf(stringValue.isBlank() ? "0" : stringValue);
                case BOOLEAN:
                    // Only "true", in any letter case, gives true; any other text, blank included,
                    // gives false.
                    return Boolean.parseBoolean(stringValue);
                case STRING:
                    return value;
                case OBJECT:
                    return value;
                case DATE:
                    // A blank or differently formatted cell throws ParseException, which is
                    // rethrown as EntityConverterException.
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                    return format.parse(stringValue);
                case OBJECT_ID:
                    if (stringValue.isBlank()) {
                        return null;
                    }
                    try {
                        return new ObjectId(stringValue);
                    } catch (IllegalArgumentException e) {
                        // not a valid ObjectId: a short hex string is padded with zeros to 24 digits
                        if (Pattern.matches("^[0-9A-Fa-f]+$", stringValue)) {
                            // For example, "ab12" has 4 digits, so 20 zeros are appended to make
                            // the 24 hex digits ObjectId needs.
                            int fillCount = 24 - stringValue.length();
                            String fillString = new String(new char[fillCount]).replace('\0', '0');
                            String resultString = value + fillString;
                            return new ObjectId(resultString);
                        }
                        // Text that is not hex is returned unchanged, so this case can yield a
                        // String instead of an ObjectId.
                        return value;
                    }
                default:
                    throw new UnsupportedOperationException("Unmanaged data type " + oavDefinition.getDataType());
            }
        } catch (Exception e) {
            // Parse errors and the UnsupportedOperationException for unmanaged types are all
            // wrapped here, keeping the cause's message.
            throw new EntityConverterException(e.getMessage(), e);
        }
    }
}

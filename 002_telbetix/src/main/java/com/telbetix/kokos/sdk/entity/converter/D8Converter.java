/*
 * Converts D8 OAV values between Java dates or strings and eight-digit yyyyMMdd cell text. Only
 * the D8*YYMD entity class is supported; any other throws EntityConverterException. Writing goes
 * through toYymd, which formats LocalDate and Date values and checks strings. Reading parses the
 * cell and returns either a Date at UTC midnight or the string itself, depending on the OAV data
 * type. Both directions use UTC, so a Date written and read back keeps its calendar day.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Converter behavior for OAVs whose entity class indicates a D8 date content in
 * Telbetix.
 */
public class D8Converter implements EntityConverter {

    private static final DateTimeFormatter YYMD_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Override
    public String valueToCellValue(EntityOavDefinition oavDefinition, Object value)
            throws EntityConverterException {
        String entityClass = oavDefinition.getEntityClass();
        // A null value gives an empty cell before the sub-type is checked, so even an unsupported
        // entity class writes "" for null.
        if (value == null) {
            return "";
        }
        if ("D8*YYMD".equals(entityClass)) {
            return toYymd(value);
        } else {
            throw new EntityConverterException("Unsupported D8 sub-type: " + entityClass);
        }
    }

    @Override
    public Object cellValueToValue(EntityOavDefinition oavDefinition, Object telbetixValue)
            throws EntityConverterException {

        if (telbetixValue == null)
            return null;

        String entityClass = oavDefinition.getEntityClass();

        switch (entityClass) {
            case "D8*YYMD":
                String value = telbetixValue.toString();
                if (value.isBlank()) {
                    return null;
                }

                LocalDate date;
                try {
                    date = LocalDate.parse(value, YYMD_FORMAT);
                } catch (DateTimeParseException e) {
                    throw new EntityConverterException("Invalid date string for D8*YYMD: " + value, e);
                }

                // Only a DATE data type gets a Date; any other data type keeps the cell string as
                // read, which has already been checked to parse.
                return oavDefinition.getDataType() == DataTypeDefinition.DATE
                        ? Date.from(date.atStartOfDay(ZoneOffset.UTC).toInstant())
                        : value;

            default:
                throw new EntityConverterException("Unsupported D8 sub-type: " + entityClass);
        }
    }

    private String toYymd(Object value) throws EntityConverterException {
        if (value instanceof LocalDate date) {
            return YYMD_FORMAT.format(date);
        }
        if (value instanceof Date dateValue) {
            // The Date is read in UTC, the same zone cellValueToValue uses, so a Date it produced
            // formats back to the same eight digits.
            return YYMD_FORMAT.format(Instant.ofEpochMilli(dateValue.getTime()).atZone(ZoneOffset.UTC));
        }
        if (value instanceof String stringValue) {
            if (stringValue.isBlank()) {
                return "";
            }
            try {
                // The parse only checks the text; the caller's string is returned unchanged rather
                // than reformatted.
                LocalDate.parse(stringValue, YYMD_FORMAT);
                return stringValue;
            } catch (Exception e) {
                throw new EntityConverterException("Invalid date string for D8*YYMD: " + stringValue, e);
            }
        }
        throw new EntityConverterException("Unsupported value type for D8*YYMD: " + value.getClass().getName());
    }
}

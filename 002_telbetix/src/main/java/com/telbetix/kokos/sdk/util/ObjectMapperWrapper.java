/*
 * Keeps one Jackson mapper, configured once when the class loads, and hands out readers and
 * writers made from it; Jackson's ObjectReader and ObjectWriter are immutable, so one can be
 * shared across calls.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * The one Jackson mapper of the SDK; reading skips unknown properties.
 */
public class ObjectMapperWrapper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectReader getReader() {
        return MAPPER.reader();
    }

    public static ObjectWriter getWriter() {
        return MAPPER.writer();
    }
}

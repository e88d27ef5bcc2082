package com.telbetix.kokos.sdk.entrypoint.restapi.util;

import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;

public class BodyParser {

    /**
     * The JSON body of the request read as type; a body that is no such JSON throws IOException.
     */
    public static <T> T getJsonBodyAsPOJO(Request request, Class<T> type) throws IOException {
        try (InputStream body = Content.Source.asInputStream(request)) {
            return ObjectMapperWrapper.getReader().readValue(body, type);
        }
    }
}

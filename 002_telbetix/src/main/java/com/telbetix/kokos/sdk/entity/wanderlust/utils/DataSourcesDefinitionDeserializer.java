/*
 * Deserialises a JSON object of data sources keyed by id. The static registry filled by
 * registerDataSourceDefinitionType picks the Java class of each entry. Each entry is bound into
 * that class with the parser's codec and takes its map key as id. The map keeps JSON order, and
 * because it is stored on the DeserializationContext, mappings can only resolve their defId when
 * they are read after it in the same pass.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the data sources of an entity by id, each into the class registered for its "type". The
 * result is kept in the context for MappingDefinitionDeserializer.
 */
public class DataSourcesDefinitionDeserializer extends JsonDeserializer<Map<String, DataSourceDefinition>> {
    /**
     * Context attribute key shared with MappingDefinitionDeserializer; it is package-private, so
     * only this package can read it.
     */
    static final String DATA_SOURCES_ATTRIBUTE = "wanderlust.dataSources";
    /**
     * Maps type names to classes. It is concurrent, so registration and parsing may run on
     * different threads, and re-registering a type replaces the earlier class.
     */
    private static final Map<String, Class<? extends DataSourceDefinition>> TYPES = new ConcurrentHashMap<>();

    public static void registerDataSourceDefinitionType(String type, Class<? extends DataSourceDefinition> definitionClass) {
        TYPES.put(type, definitionClass);
    }

    @Override
    public Map<String, DataSourceDefinition> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        Map<String, DataSourceDefinition> dataSources = new LinkedHashMap<>();
        JsonNode node = parser.readValueAsTree();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            // path never returns null, so an entry without "type" still reaches the lookup instead
            // of failing with a NullPointerException.
            String type = entry.getValue().path("type").asText();
            Class<? extends DataSourceDefinition> definitionClass = TYPES.get(type);
            if (definitionClass == null) {
                throw new IOException("Unknown type '%s' of data source %s; known: %s".formatted(type, entry.getKey(), TYPES.keySet()));
            }
            DataSourceDefinition dataSource = parser.getCodec().treeToValue(entry.getValue(), definitionClass);
            // The map key overrides any id the entry's own JSON may have set.
            dataSource.setId(entry.getKey());
            dataSources.put(entry.getKey(), dataSource);
        }
        // Stored before returning, so that mappings parsed later with this context can find their
        // data source.
        context.setAttribute(DATA_SOURCES_ATTRIBUTE, dataSources);
        return dataSources;
    }
}

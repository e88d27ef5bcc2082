/*
 * Deserialises one OAV mapping polymorphically. Its defId is looked up in the data-source map that
 * DataSourcesDefinitionDeserializer left on the same DeserializationContext. The class of that
 * data source then picks the mapping class from a static registry, and the whole node, defId
 * included, is bound into it with the parser's codec. Data sources must therefore be deserialised
 * first in the same pass.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads an OAV mapping into the mapping class registered for the class of the data source its
 * defId names.
 */
public class MappingDefinitionDeserializer extends JsonDeserializer<WanderlustEntityOavMappingDefinition> {
    /**
     * Keyed by the exact runtime class of the data source, so a subclass of a registered class
     * finds no entry.
     */
    private static final Map<Class<? extends DataSourceDefinition>, Class<? extends WanderlustEntityOavMappingDefinition>> TYPES = new ConcurrentHashMap<>();

    public static void registerMappingDefinitionType(Class<? extends DataSourceDefinition> dataSourceDefinitionClass,
                                                     Class<? extends WanderlustEntityOavMappingDefinition> mappingDefinitionClass) {
        TYPES.put(dataSourceDefinitionClass, mappingDefinitionClass);
    }

    @Override
    public WanderlustEntityOavMappingDefinition deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode node = parser.readValueAsTree();
        String defId = node.path("defId").asText();
        // The context attribute is untyped, hence the raw map cast; it is null unless it was set
        // earlier on this context.
        Map<?, ?> dataSources = (Map<?, ?>) context.getAttribute(DataSourcesDefinitionDeserializer.DATA_SOURCES_ATTRIBUTE);
        DataSourceDefinition dataSource = dataSources == null ? null : (DataSourceDefinition) dataSources.get(defId);
        if (dataSource == null) {
            throw new IOException("The mapping names data source '%s', which is not defined before it".formatted(defId));
        }
        Class<? extends WanderlustEntityOavMappingDefinition> mappingClass = TYPES.get(dataSource.getClass());
        if (mappingClass == null) {
            throw new IOException("No mapping registered for data source class " + dataSource.getClass().getName());
        }
        // Example: a defId "svc" that names a ServiceDataSourceDefinition, with the SERVICE
        // registration in place, binds the node into a ServiceEntityOavMappingDefinition.
        return parser.getCodec().treeToValue(node, mappingClass);
    }
}

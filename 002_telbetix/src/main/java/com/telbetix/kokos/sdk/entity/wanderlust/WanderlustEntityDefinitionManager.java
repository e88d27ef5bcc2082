/*
 * Loads entity definitions from YAML files under an ENTITIES folder, looking first in each library
 * of the running app and then in bundled resources, and splits a definition into one slice per
 * data source. getDefinitions scans whole folders, while getDefinition opens only the one file
 * named after the entity's filesystem type. split validates the definition and binds each OAV's
 * mappings to the slice of the data source they name. It rejects mappings of an incompatible
 * class, KS/KL OAVs sent to a data source whose repository refuses them, and overlapping document
 * keys.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinitionValidator;
import com.telbetix.kokos.sdk.entity.wanderlust.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileDataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileEntityOavMappingDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDataOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.EntityUtils;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WanderlustEntityDefinitionManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(WanderlustEntityDefinitionManager.class.getName());

    /**
     * Returns every readable definition keyed by entity class. Libraries are read in iteration
     * order and the bundled resources last. On a duplicate entity class the first read wins, as in
     * getDefinition, so a library definition beats a bundled one.
     */
    public static Map<String, WanderlustEntityDefinition> getDefinitions(ExecutionContext executionContext) throws Exception {
        Map<String, WanderlustEntityDefinition> definitions = new LinkedHashMap<>();
        Collection<SourceLibrary> libraries = executionContext.getApp().getLibraries().values();

        // READ SCHEMAS FROM LIBRARIES
        for (SourceLibrary lib : libraries) {
            Path library = lib.getPath().resolve("ENTITIES");
            // A library without an ENTITIES folder is skipped rather than treated as an error.
            if (library != null && Files.exists(library)) {
                readEntityDefinitions(definitions, library, executionContext);
            }
        }

        // CHECK INTERNAL LIBRARY
        Path library = SourceManager.findFilePathInResources(Path.of("ENTITIES"));
        if (library != null && Files.exists(library)) {
            readEntityDefinitions(definitions, library, executionContext);
        }

        return definitions;
    }

    private static void readEntityDefinitions(Map<String, WanderlustEntityDefinition> definitions, Path library, ExecutionContext executionContext) throws IOException {
        // Files.list returns only the direct entries of the folder, not subfolders, and
        // try-with-resources closes the stream; every entry is parsed, whatever its extension.
        try (Stream<Path> stream = Files.list(library)) {
            stream.forEach((Path path) -> {
                try {
                    WanderlustEntityDefinition def = readYamlFile(path);
                    if (def != null) {
                        // A later duplicate has already been fully parsed by the time putIfAbsent
                        // drops it here.
                        definitions.putIfAbsent(def.getEntityClass(), def);
                    }
                } catch (Exception e) {
                    // A read or parse failure in one entry is logged at warn level and swallowed,
                    // so the other entries and libraries are still read.
                    LOGGER.warn(e.getMessage(), e);
                }
            });
        }
    }

    /**
     * The file name is the filesystem type from EntityUtils plus .yaml, so a filesystem type of
     * order means ENTITIES/order.yaml is searched. A file found under that name whose entity class
     * differs from the one requested counts as a miss, and any miss ends in an Exception rather
     * than a null return.
     */
    public static WanderlustEntityDefinition getDefinition(String entityClass, ExecutionContext executionContext) throws Exception {
        String filesystemType = EntityUtils.getFilesystemType(entityClass);
        WanderlustEntityDefinition def = null;
        Collection<SourceLibrary> libraries = executionContext.getApp().getLibraries().values();

        // SEARCH FOR YAML SCHEMA
        String fileNameYaml = filesystemType + ".yaml";
        def = findYamlEntityDefinition(libraries, fileNameYaml, d -> d.getEntityClass().equals(entityClass));
        if (def != null) {
            return def;
        }

        throw new Exception("Unable to find the entity definition for entity " + entityClass);
    }

    /**
     * Takes the first library, in iteration order, that has ENTITIES/<filename>, and falls back to
     * bundled resources only when no library has one. Only that one file is parsed. If it fails
     * matchesDefinition, the method returns null without trying later libraries, so a library file
     * shadows a bundled file of the same name. Parse errors propagate.
     */
    private static WanderlustEntityDefinition findYamlEntityDefinition(Collection<SourceLibrary> libraries, String filename, Predicate<WanderlustEntityDefinition> matchesDefinition) throws Exception {
        Path foundPath = null;
        for (SourceLibrary lib : libraries) {
            Path candidate = lib.getPath().resolve("ENTITIES").resolve(filename);
            if (Files.exists(candidate)) {
                foundPath = candidate;
                break;
            }
        }

        if (foundPath == null) {
            foundPath = SourceManager.findFilePathInResources(Path.of("ENTITIES", filename));
        }

        if (foundPath != null) {
            WanderlustEntityDefinition def = readYamlFile(foundPath);
            if (def != null && matchesDefinition.test(def)) {
                return def;
            }
        }

        return null;
    }

    /**
     * Builds one slice per entry of the data-source map, in that map's iteration order, keyed by
     * the entry's id. Validation runs first, so an invalid definition fails before any slice is
     * built. A slice gets only the OAVs that have a mapping naming its data source. A data source
     * that no mapping names still yields a slice, with no OAVs.
     */
    public static Map<String, WanderlustEntitySliceDefinition> split(WanderlustEntityDefinition definition, ExecutionContext executionContext) throws Exception {
        EntityOavDefinitionValidator.validate(definition.getEntityClass(), definition.getOavs());

        Map<String, WanderlustEntitySliceDefinition> sliceMap = new LinkedHashMap<>();
        for (String dataSourceId : definition.getDataDefinition().getDataSourceDefinitions().keySet()) {
            DataSourceDefinition dataSource = definition.getDataDefinition().getDataSourceDefinitions().get(dataSourceId);
            // Mutates the data-source object inside the caller's definition; the slice holds that
            // same object.
            dataSource.setId(dataSourceId);

            WanderlustEntitySliceDefinition slice = new WanderlustEntitySliceDefinition();
            slice.setEntityClass(definition.getEntityClass());
            slice.setDataSourceDefinition(dataSource);
            slice.setKeyOav(definition.getIdOav());

            for (String oavKey : definition.getDataDefinition().getOavs().keySet()) {
                EntityOavDefinition schemaOav = definition.getOavs().get(oavKey);
                // The check repeats for each data source, so with no data sources it never runs.
                if (schemaOav == null) {
                    throw new RepositoryException("The mapping of oav %s in entity %s does not reference a top-level OAV".formatted(oavKey, definition.getEntityClass()));
                }

                WanderlustEntityDataOavDefinition dataDef = definition.getDataDefinition().getOavs().get(oavKey);
                // A fresh slice OAV for each data source, so the setMapping call below never
                // reaches another slice.
                WanderlustEntitySliceOavDefinition oav = new WanderlustEntitySliceOavDefinition(schemaOav, dataDef);
                for (WanderlustEntityOavMappingDefinition mapping : dataDef.getMappings()) {
                    // If two mappings name the same data source, both are checked, and the later
                    // one overwrites the first.
                    if (dataSourceId.equals(mapping.getDefId())) {
                        // A subclass of the mapping's declared data-source class is accepted; a
                        // parent or sibling class is not.
                        if (!mapping.getDataSourceDefinitionClass().isAssignableFrom(dataSource.getClass())) {
                            throw new RepositoryException(("The mapping of oav %s in entity %s references datasource definition id %s, "
                                                               + "but mapping class %s is not compatible with datasource definition class %s")
                                                                  .formatted(oavKey,
                                                                             definition.getEntityClass(),
                                                                             dataSourceId,
                                                                             mapping.getClass().getName(),
                                                                             dataSource.getClass().getName()));
                        }
                        // isNestedOav is tested first, so a repository is created only for KS or
                        // KL OAVs.
                        if (isNestedOav(schemaOav) && rejectsNestedOav(dataSource)) {
                            throw new RepositoryException(
                                    "The oav %s in entity %s is a nested (KS/KL) attribute and can't be mapped to a %s datasource"
                                            .formatted(
                                                    oavKey,
                                                    definition.getEntityClass(),
                                                    describeDataSource(dataSource)));
                        }
                        oav.setMapping(mapping);
                        slice.getOavs().put(oavKey, oav);
                    }
                }
            }

            checkNoOverlappingDocumentKeys(definition.getEntityClass(), slice);

            sliceMap.put(dataSource.getId(), slice);
        }
        return sliceMap;
    }

    /**
     * Case-sensitive; a null entity class gives false.
     */
    private static boolean isNestedOav(EntityOavDefinition oav) {
        return "KS".equals(oav.getEntityClass()) || "KL".equals(oav.getEntityClass());
    }

    /**
     * Queries the {@link WanderlustSliceRepository} registered for the dataSource definition
     * to know whether it supports nested (KS/KL) OAV mappings.
     */
    private static boolean rejectsNestedOav(DataSourceDefinition dataSource) throws Exception {
        // The factory builds a repository only to ask this question, and try-with-resources closes
        // it. An unregistered data-source class makes the factory throw, which fails split.
        try (WanderlustSliceRepository dao = new WanderlustSliceRepositoryFactory().create(dataSource)) {
            return !dao.supportsNestedOav(dataSource);
        }
    }

    /**
     * Only for the error message: file sources show their path, and other sources fall back to
     * getType.
     */
    private static String describeDataSource(DataSourceDefinition dataSource) {
        if (dataSource instanceof FileDataSourceDefinition fileDs) {
            return "file (" + fileDs.getFilePath() + ")";
        }
        return dataSource.getType();
    }

    /**
     * Verifies that the document keys of the file mappings in a slice don't overlap: no two keys may be equal,
     * nor may one key be a dotted prefix of another.
     */
    private static void checkNoOverlappingDocumentKeys(String entityClass, WanderlustEntitySliceDefinition slice) throws RepositoryException {
        // Other mapping kinds and null keys take no part in the check.
        List<String> documentKeys = new ArrayList<>();
        for (WanderlustEntitySliceOavDefinition oav : slice.getOavs().values()) {
            if (oav.getMapping() instanceof FileEntityOavMappingDefinition fileMapping && fileMapping.getDocumentKey() != null) {
                documentKeys.add(fileMapping.getDocumentKey());
            }
        }
        for (int i = 0; i < documentKeys.size(); i++) {
            for (int j = i + 1; j < documentKeys.size(); j++) {
                String a = documentKeys.get(i);
                String b = documentKeys.get(j);
                // Each pair is compared once. The added dot stops false matches: address and
                // address.city overlap, but address and addressLine don't.
                if (a.equals(b) || a.startsWith(b + ".") || b.startsWith(a + ".")) {
                    throw new RepositoryException("The document keys '%s' and '%s' of entity %s overlap".formatted(a, b, entityClass));
                }
            }
        }
    }

    /**
     * A missing path yields null; an existing file is read whole as UTF-8 and bound by the shared
     * YAML mapper, whose errors propagate.
     */
    private static WanderlustEntityDefinition readYamlFile(Path entityPath) throws Exception {
        if (!Files.exists(entityPath)) {
            return null;
        }
        String content = Files.readString(entityPath, StandardCharsets.UTF_8);
        return KokosTelbetixEntityConfiguration.getInstance().getYamlEntityDefinitionMapper().readValue(content, WanderlustEntityDefinition.class);
    }
}

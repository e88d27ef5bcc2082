/*
 * Serves entity slices from a JSON array file whose path comes from the data source definition,
 * with relative paths resolved against the app's source libraries. Every operation reads the whole
 * file into a list of maps. Reads turn each map into a slice by walking dotted keys and converting
 * values through the OAV definitions. Writes run under one static lock: they read the list, change
 * it in memory and write the whole list back pretty-printed. Ids match when the stored key and the
 * given id have the same string form.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.fs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustSliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.EntityUtils;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.SourceManager;

import org.bson.types.ObjectId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Slices kept as the documents of a JSON array file, OAVs at their dotted document keys. The
 * query is left to the caller: every document is read.
 */
public class FileEntitySliceRepository extends WanderlustSliceRepository {
    /**
     * The same Jackson mapper parses the array and writes it back.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Shared by every instance in the JVM, so create, update and delete never interleave their
     * read, change and save steps, even across different files. Reads take no lock.
     */
    private static final Object LOCK = new Object();

    public FileEntitySliceRepository() {
        super(FileDataSourceDefinition.class);
    }

    /**
     * Reads the whole file and returns the first document whose key matches, or null.
     */
    @Override
    public EntitySlice findById(ExecutionContext executionContext, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject, Object id) throws Exception {
        Map<String, Object> document = find(read(file(executionContext, sliceDefinition)), sliceDefinition, id);
        return document == null ? null : toSlice(document, sliceDefinition, attributesToProject);
    }

    @Override
    public FindResult<EntitySlice> find(ExecutionContext executionContext, EntityQuery queryDefinition, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject) throws Exception {
        List<EntitySlice> slices = new ArrayList<>();
        // Every document becomes a slice, because the query's filters are not applied here.
        for (Map<String, Object> document : read(file(executionContext, sliceDefinition))) {
            slices.add(toSlice(document, sliceDefinition, attributesToProject));
        }
        return FindResult.of(slices);
    }

    @Override
    public EntitySlice create(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, EntitySlice object) throws Exception {
        synchronized (LOCK) {
            Path file = file(ctx.getExecutionContext(), sliceDefinition);
            List<Map<String, Object>> documents = read(file);
            // The id comes from the new slice's key OAV. If a document has an id with the same
            // string form, create fails before anything is written.
            Object id = object.getOavs().get(sliceDefinition.getKeyOav());
            if (find(documents, sliceDefinition, id) != null) {
                throw new Exception("An entity %s with id %s already exists".formatted(sliceDefinition.getEntityClass(), id));
            }
            // The new document keeps the slice's insertion order and is appended at the end of the
            // array.
            documents.add(write(new LinkedHashMap<>(), sliceDefinition, object));
            save(file, documents);
        }
        return object;
    }

    @Override
    public void update(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id, EntitySlice modifications) throws Exception {
        // Fails when no document has the id. Otherwise only the given OAVs are set, leaving the
        // document's other keys as they were.
        synchronized (LOCK) {
            Path file = file(ctx.getExecutionContext(), sliceDefinition);
            List<Map<String, Object>> documents = read(file);
            Map<String, Object> document = find(documents, sliceDefinition, id);
            if (document == null) {
                throw new Exception("No entity %s with id %s".formatted(sliceDefinition.getEntityClass(), id));
            }
            // write changes the found map itself, which is the element held in the list, so saving
            // the list keeps the change.
            write(document, sliceDefinition, modifications);
            save(file, documents);
        }
    }

    @Override
    public void delete(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id) throws Exception {
        synchronized (LOCK) {
            Path file = file(ctx.getExecutionContext(), sliceDefinition);
            List<Map<String, Object>> documents = read(file);
            // When no document matches, find returns null, removing null leaves the list
            // unchanged, and the file is rewritten with the same content.
            documents.remove(find(documents, sliceDefinition, id));
            save(file, documents);
        }
    }

    @Override
    public void close() {
    }

    /**
     * An absolute path is used as is, and so is any path when the app has no libraries. A relative
     * path is searched for in the libraries first. When it is not found there, it is resolved
     * against the first library the map yields, which is where a new file gets created.
     */
    private static Path file(ExecutionContext executionContext, WanderlustEntitySliceDefinition sliceDefinition) {
        Path path = Path.of(((FileDataSourceDefinition) sliceDefinition.getDataSourceDefinition()).getFilePath());
        Map<String, SourceLibrary> libraries = executionContext.getApp().getLibraries();
        if (path.isAbsolute() || libraries.isEmpty()) {
            return path;
        }
        Path found = SourceManager.findFilePath(libraries, path);
        return found != null ? found : libraries.values().iterator().next().getPath().resolve(path);
    }

    private static List<Map<String, Object>> read(Path file) throws Exception {
        // A missing file reads as an empty mutable list, so the first create starts a new file.
        return Files.exists(file) ? MAPPER.readValue(file.toFile(), new TypeReference<>() {}) : new ArrayList<>();
    }

    private static void save(Path file, List<Map<String, Object>> documents) throws Exception {
        // Parent directories are created first so saving to a new location succeeds.
        Files.createDirectories(file.toAbsolutePath().getParent());
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), documents);
    }

    private static String key(WanderlustEntitySliceOavDefinition oav) {
        return ((FileEntityOavMappingDefinition) oav.getMapping()).getDocumentKey();
    }

    /**
     * Compares the String.valueOf of both sides, so a stored 5 matches the id "5". A document
     * lacking the key gives "null" and so matches a null id.
     */
    private static Map<String, Object> find(List<Map<String, Object>> documents, WanderlustEntitySliceDefinition sliceDefinition, Object id) {
        String keyPath = key(sliceDefinition.getOavs().get(sliceDefinition.getKeyOav()));
        return documents.stream().filter(d -> String.valueOf(get(d, keyPath)).equals(String.valueOf(id))).findFirst().orElse(null);
    }

    /**
     * Iterates the slice definition's OAVs, so the slice follows the definition's order. Each
     * projected value is read by path and converted with EntityUtils.toValue, and a null result
     * also goes into the null set.
     */
    private static EntitySlice toSlice(Map<String, Object> document, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject) {
        EntitySlice slice = new EntitySlice();
        sliceDefinition.getOavs().forEach((name, oav) -> {
            if (attributesToProject.contains(name)) {
                Object value = EntityUtils.toValue(oav.getEntityOavDefinition(), get(document, key(oav)));
                slice.getOavs().put(name, value);
                if (value == null) {
                    slice.getNullOavs().add(name);
                }
            }
        });
        return slice;
    }

    /**
     * OAVs not mapped in this slice are skipped. An ObjectId is stored as its hex string because
     * JSON has no ObjectId type. Returns the map it was given.
     */
    private static Map<String, Object> write(Map<String, Object> document, WanderlustEntitySliceDefinition sliceDefinition, EntitySlice slice) {
        slice.getOavs().forEach((name, value) -> {
            WanderlustEntitySliceOavDefinition oav = sliceDefinition.getOavs().get(name);
            if (oav != null) {
                set(document, key(oav), value instanceof ObjectId objectId ? objectId.toHexString() : value);
            }
        });
        return document;
    }

    /**
     * A missing part or a non-map value along the way gives null; for example, "address.city" on
     * {"address": "x"} gives null.
     */
    private static Object get(Map<String, Object> document, String path) {
        Object current = document;
        for (String part : path.split("\\.")) {
            current = current instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return current;
    }

    /**
     * Missing intermediate maps are created. An intermediate that already holds a non-map value
     * makes the cast throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> document, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = document;
        for (int i = 0; i < parts.length - 1; i++) {
            current = (Map<String, Object>) current.computeIfAbsent(parts[i], k -> new LinkedHashMap<String, Object>());
        }
        current.put(parts[parts.length - 1], value);
    }
}

/*
 * Defines, builds and queries cubes from annotated DSL classes, handing parsing to
 * CubeAnnotationManager and keeping built results in a provider keyed by cube name. The
 * constructor picks that provider once: Redis if a test connection succeeds, otherwise an
 * in-memory provider. build runs the query, stores the rows and attaches them to the cube. query
 * serves stored rows when present and otherwise runs the query live without storing it, while
 * queryCacheOnly never runs the query. Each public operation except build logs and rethrows any
 * failure.
 */
package com.telbetix.kokos.cube;

import com.telbetix.kokos.cube.model.Cube;
import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.cube.model.CubeQuery;
import com.telbetix.kokos.cube.providers.DataSourceProvider;
import com.telbetix.kokos.cube.providers.InMemoryDataSourceProvider;
import com.telbetix.kokos.cube.providers.RedisDataSourceProvider;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CubeManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CubeManager.class.getName());

    private CubeAnnotationManager annotationManager;

    /**
     * Holds whole result lists per cube name: build writes them and both query methods read them.
     */
    private DataSourceProvider<List<CubeEntity>> dsProvider;

    private ExecutionContext context;

    public CubeManager(ExecutionContext executionContext) {
        context = executionContext;
        annotationManager = new CubeAnnotationManager();

        // Any exception while creating or testing the Redis provider, not only a failed
        // connection, selects the in-memory fallback, and that exception is not logged.
        try {
            RedisDataSourceProvider redisProvider = new RedisDataSourceProvider(executionContext);
            redisProvider.testConnection();
            dsProvider = redisProvider;
        } catch (Exception e) {
            dsProvider = InMemoryDataSourceProvider.getInstance(executionContext);
        }
    }

    /**
     * Builds and initialises the definition only; no query runs and nothing is stored.
     */
    public Cube define(Class<?> classDsl) throws Exception {
        LOGGER.info("Starting definition of Cube for class: {}", classDsl.getName());

        try {
            var cube = annotationManager.extractCubeDefinition(classDsl);
            var initializedCube = cube.init(context);

            LOGGER.info("Cube definition successful for class: {}", classDsl.getName());

            return initializedCube;
        } catch (Exception e) {
            LOGGER.error("Exception occurred during Cube definition for class {}: {}", classDsl.getName(), e.getMessage(), e);
            throw e;
        }
    }

    public Iterator<CubeEntity> query(Class<?> classDsl) throws Exception {
        LOGGER.info("Starting query for class: {}", classDsl.getName());
        
        try {
            var cube = annotationManager.extractCubeDefinition(classDsl);

            var cachedResult = dsProvider.get(cube.getName());

            // An empty cached list counts as a miss, so a cube whose build produced no rows is
            // queried live on every call.
            if (cachedResult != null && !cachedResult.isEmpty()) {
                LOGGER.info("Returing cached results for class: {}", classDsl.getName());
                return cachedResult.iterator();
            }

            LOGGER.info("No cached results for class: {}", classDsl.getName());

            // The live result goes straight back to the caller and is not written to the provider;
            // only build fills it.
            var cubeQuery = annotationManager.extractCubeQuery(classDsl);
            var result = cube.init(context, cubeQuery).query(cubeQuery);

            LOGGER.info("Query succesful for class: {}", classDsl.getName());

            return result;
        } catch (Exception e) {
            LOGGER.error("Exception occurred during query for class {}: {}", classDsl.getName(), e.getMessage(), e);
            throw e;
        }
    }

    public Iterator<CubeEntity> queryCacheOnly(Class<?> classDsl) throws Exception {
        LOGGER.info("Starting query for class: {}", classDsl.getName());
        
        try {
            var cube = annotationManager.extractCubeDefinition(classDsl);

            var cachedResult = dsProvider.get(cube.getName());

            if (cachedResult != null && !cachedResult.isEmpty()) {
                LOGGER.info("Returing cached results for class: {}", classDsl.getName());
                return cachedResult.iterator();
            }

            LOGGER.info("No cached results for class: {}", classDsl.getName());

            // On a miss this returns an empty iterator instead of running the query, so callers
            // cannot tell an empty result from a cube that was never built.
            return Collections.emptyIterator();
        } catch (Exception e) {
            LOGGER.error("Exception occurred during queryCacheOnly for class {}: {}", classDsl.getName(), e.getMessage(), e);
            throw e;
        }
    }

    public Cube build(Class<?> classDsl) throws Exception {
        final var telbetixSpan = new TelbetixSpan().startSpan("Cube Build");
        // Parsed before the try block, so a missing @TelbetixCube propagates without the error log
        // below.
        var cube = annotationManager.extractCubeDefinition(classDsl);

        try {
            var cubeQuery = annotationManager.extractCubeQuery(classDsl);
            var result = cube.init(context, cubeQuery).query(cubeQuery);

            // Drains the iterator into a list: takeWhile checks hasNext before each element and
            // map pulls it with next, so three remaining rows give a list of size three, in
            // iterator order.
            var entities = Stream.generate(() -> (CubeEntity) null).takeWhile(x -> result.hasNext()).map(n -> result.next()).collect(Collectors.toList());
            // The same list is stored under the cube name and set on the returned cube, so later
            // query calls can return it without running the query again.
            dsProvider.set(cube.getName(), entities);
            LOGGER.info("Caching results for class: {}", classDsl.getName());

            cube.setData(entities);
        } catch (Exception e) {
            LOGGER.error("Exception occurred during query for class {}: {}", classDsl.getName(), e.getMessage(), e);
            throw e;
        }
        
        telbetixSpan.endSpan();

        return cube;
    }

    @Override
    public void close() throws Exception {
        System.out.println("Closing CubeManager");
    }
}

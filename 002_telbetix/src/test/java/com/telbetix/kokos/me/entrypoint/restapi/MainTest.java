/*
 * Starts the ME's Main on a free port with a YAML configuration in which the demo app reads the
 * examples' library and sends MGART to a MicroExecutorStandIn. Main runs in a daemon thread, and
 * setup polls /livez until it answers 200. The test then lists objects through "OG" and expects
 * local codes and the code owned by the other ME in one result. Teardown clears the system
 * property and the registry so later classes start clean.
 */
package com.telbetix.kokos.me.entrypoint.restapi;

import com.telbetix.kokos.repository.KokosObjectAggregatorRepository;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.EntityRegistry;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosObject;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.stubs.me.MicroExecutorStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The std ME started by its main on the examples' library, with a stand-in ME answering for the
 * objects it owns.
 */
class MainTest {
    private static MicroExecutorStandIn standIn;

    @TempDir
    static Path folder;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets MicroExecutorStandIn pick a free port, read back below with getPort.
        standIn = new MicroExecutorStandIn(0, Map.of("MGART", "Warehouse articles"), folder);
        int port;
        // Binding port 0 and closing at once yields a free port number for the server to bind.
        // Another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path configuration = folder.resolve("configuration.yaml");
        // The three placeholders are the server port, the library path made absolute against the
        // test's working directory, and the port of MicroExecutorStandIn that handles MGART.
        Files.writeString(configuration, """
                server: {port: %d}
                apps:
                  demo:
                    libraries: {ENT: {path: %s}}
                    registry:
                      entities: {MGART: me-stand-in}
                      handlers: {me-stand-in: "http://127.0.0.1:%d"}
                """.formatted(port, Path.of("../examples/me-std/library").toAbsolutePath(), standIn.getPort()));
        // Set before the server thread starts, so the file is in place when Main runs.
        System.setProperty("kokos.configuration", configuration.toString());
        // Clears entries left by earlier tests in the same JVM before Main registers its own.
        EntityRegistry.reset();
        Thread server = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions. A failure here only ends that thread,
                // and the polling below then runs until its limit.
                throw new RuntimeException(e);
            }
        });
        // A daemon thread lets the JVM exit after the tests without stopping the server.
        server.setDaemon(true);
        server.start();
        HttpRequest livez = HttpRequest.newBuilder(URI.create("http://127.0.0.1:%d/livez".formatted(port))).build();
        try (HttpClient client = HttpClient.newHttpClient()) {
            // Only connection failures count toward the limit: after more than 100 failed
            // attempts, at least 200 ms apart, the last IOException is rethrown. A non-200 answer
            // just retries.
            for (int i = 0; ; i++) {
                try {
                    if (client.send(livez, HttpResponse.BodyHandlers.ofString()).statusCode() == 200) {
                        break;
                    }
                } catch (java.io.IOException e) {
                    if (i > 100) {
                        throw e;
                    }
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stop() {
        standIn.stop();
        System.clearProperty("kokos.configuration");
        EntityRegistry.reset();
    }

    @Test
    void objectsOfThisAndOtherMicroExecutors() throws Exception {
        // "OG" is expected to be served by the aggregator repository that merges the objects of
        // this and other MEs.
        assertInstanceOf(KokosObjectAggregatorRepository.class, EntityRegistry.getInstance().getRegistryEntry("OG").getEntityRepository());
        ExecutionContext context = new ExecutionContext();
        context.setApp(MicroExecutorBaseConfiguration.getInstance().getApps().get("demo"));
        context.setUser(new KokosUser());
        try (EntityManager<KokosObject> objects = new EntityManager<>("OG", context)) {
            List<Object> codes = objects.find().getElements().stream().map(o -> o.getOavValue("COD").orElse(null)).toList();
            // CNART is read only when the relational and document data source kinds are registered.
            assertTrue(codes.containsAll(List.of("OG", "CNCLI", "CNART", "MGART")), codes.toString());
            // The filter on COD reaches MGART, whose DES comes from the description given to
            // MicroExecutorStandIn in start.
            List<KokosObject> found = objects.find(new EntityQuery().setFilters(List.of(new FilterModel("COD", Operator.equals, "MGART")))).getElements();
            assertEquals("Warehouse articles", found.getFirst().getOavValue("DES").orElse(null));
        }
    }
}

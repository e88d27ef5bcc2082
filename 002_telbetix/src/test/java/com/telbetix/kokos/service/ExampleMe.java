package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.rpgle.entrypoint.restapi.SecondMicroExecutor;
import com.telbetix.stubs.argocd.ArgoCdStandIn;
import com.telbetix.stubs.me.MicroExecutorStandIn;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The example ME of examples/me, started once for the service tests as Main starts it, in its own
 * process on a free port, its log in target/example-me.log; with the stand-ins it calls, each on a
 * free port: the stand-in ME (objects of examples/me-std), the ArgoCD stand-in (user admin,
 * password secret, applications of examples/argocd) and an in-memory MongoDB.
 */
final class ExampleMe {
    static final Path LOG = Path.of("target/example-me.log");
    static final Path LIB = Path.of("../examples/me/lib").toAbsolutePath();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static int port;

    /**
     * The answer of the FUN run by user ann (session s1) in the app.
     */
    static synchronized JsonNode executeFun(String app, String fun) throws Exception {
        if (port == 0) {
            start();
        }
        String body = JSON.writeValueAsString(Map.of("fun", fun, "context", Map.of("user", Map.of("username", "ann", "sessionId", "s1", "app", app))));
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v2/executeFun"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /**
     * The text of the answer's only message.
     */
    static String message(JsonNode answer) {
        assertEquals(1, answer.get("messages").size(), answer.toString());
        return answer.get("messages").get(0).get("message").asText();
    }

    private static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MicroExecutorStandIn standIn = new MicroExecutorStandIn(0, Map.of("MGART", "Warehouse articles"), Path.of("../examples/me-std"));
        ArgoCdStandIn argoCd = new ArgoCdStandIn(0, "admin", "secret", Path.of("../examples/argocd/applications.json"));
        MongoServer mongo = new MongoServer(new MemoryBackend());
        ProcessBuilder builder = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), "-Dkokos.configuration=../examples/me/configuration.yaml",
                SecondMicroExecutor.class.getName(), String.valueOf(port), "http://127.0.0.1:" + standIn.getPort(), mongo.bindAndGetConnectionString());
        builder.environment().putAll(Map.of("ARGOCD_SERVER", "http://127.0.0.1:" + argoCd.getPort(), "ARGOCD_USERNAME", "admin", "ARGOCD_PASSWORD", "secret"));
        Process me = builder.redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(me::destroy));
        for (int i = 0; i < 150; i++) {
            try {
                HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/livez")).build(), HttpResponse.BodyHandlers.discarding());
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("No example ME on port " + port);
    }
}

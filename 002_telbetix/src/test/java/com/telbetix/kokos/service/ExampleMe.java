package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.rpgle.entrypoint.restapi.SecondMicroExecutor;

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
 * process on a free port, its log in target/example-me.log.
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
        Process me = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), "-Dkokos.configuration=../examples/me/configuration.yaml",
                SecondMicroExecutor.class.getName(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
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

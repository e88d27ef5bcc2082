// Stand-in for the ArgoCD API server (its REST API under /api/v1), which KS_205_01 calls: a JDK HTTP
// server holding applications in memory, read at start from a JSON file ({"items": [application, …]}),
// their Deployments being the Deployment entries of each application's status.resources. It opens
// sessions for one user (the other routes need a token of POST /api/v1/session), lists, reads and
// replaces applications (a replaced one is OutOfSync), syncs one, gives its resource tree, runs the
// restart action of a Deployment and gives a Deployment's manifest.
package com.telbetix.stubs.argocd;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ArgoCdStandIn {
    private final Map<String, JsonObject> applications = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final String username;
    private final String password;
    private final HttpServer server;

    public ArgoCdStandIn(int port, String username, String password, Path applicationsFile) throws IOException {
        this.username = username;
        this.password = password;
        for (JsonElement app : JsonParser.parseString(Files.readString(applicationsFile)).getAsJsonObject().getAsJsonArray("items")) {
            applications.put(app.getAsJsonObject().getAsJsonObject("metadata").get("name").getAsString(), app.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    /** Arguments: port, user name, password, applications file. */
    public static void main(String[] args) throws IOException {
        ArgoCdStandIn argoCd = new ArgoCdStandIn(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
        System.out.println("ArgoCD stand-in on http://127.0.0.1:" + argoCd.getPort() + " holding " + argoCd.applications.keySet());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests run one at a time under this lock, and a token from POST session stays valid until
     * the server stops, whereas ArgoCD session tokens expire.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/v1/".length());
        JsonElement body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (route.equals("POST session")) {
            JsonObject credentials = body.getAsJsonObject();
            if (!username.equals(credentials.get("username").getAsString()) || !password.equals(credentials.get("password").getAsString())) {
                answer(exchange, 401, error("invalid username or password"));
                return;
            }
            JsonObject session = new JsonObject();
            session.addProperty("token", UUID.randomUUID().toString());
            tokens.add(session.get("token").getAsString());
            answer(exchange, 200, session);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            answer(exchange, 401, error("no session information"));
            return;
        }
        if (route.equals("GET applications")) {
            JsonObject list = new JsonObject();
            JsonArray items = new JsonArray();
            applications.values().forEach(items::add);
            list.add("items", items);
            answer(exchange, 200, list);
            return;
        }
        String[] parts = route.split("/", 3);
        JsonObject app = parts[0].endsWith(" applications") && parts.length > 1 ? applications.get(parts[1]) : null;
        if (app == null) {
            answer(exchange, 404, error("application not found: " + route));
            return;
        }
        JsonObject status = app.getAsJsonObject("status");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (parts[0].substring(0, parts[0].indexOf(' ')) + " " + (parts.length > 2 ? parts[2] : "")) {
            case "GET " -> answer(exchange, 200, app);
            case "PUT " -> {
                // Only spec is copied from the body, and the app is marked OutOfSync at once,
                // where ArgoCD works the sync status out by comparing with the cluster.
                app.add("spec", body.getAsJsonObject().get("spec"));
                status.getAsJsonObject("sync").addProperty("status", "OutOfSync");
                answer(exchange, 200, app);
            }
            case "POST sync" -> {
                // The sync finishes at once, with the app and every resource Synced, whereas
                // ArgoCD starts a sync operation and the status changes only as it runs.
                status.getAsJsonObject("sync").addProperty("status", "Synced");
                status.getAsJsonArray("resources").forEach(r -> r.getAsJsonObject().addProperty("status", "Synced"));
                answer(exchange, 200, app);
            }
            case "GET resource-tree" -> {
                JsonObject tree = new JsonObject();
                tree.add("nodes", status.getAsJsonArray("resources").deepCopy());
                answer(exchange, 200, tree);
            }
            case "POST resource/actions", "GET resource" -> {
                JsonObject deployment = deployment(status, query);
                if (deployment == null) {
                    answer(exchange, 404, error("Deployment not found: " + query.get("resourceName")));
                } else if (route.startsWith("GET")) {
                    JsonObject manifest = new JsonObject();
                    manifest.addProperty("manifest", manifest(deployment).toString());
                    answer(exchange, 200, manifest);
                } else if (!body.isJsonPrimitive() || !"restart".equals(body.getAsString())) {
                    answer(exchange, 400, error("unknown action: " + body));
                } else {
                    deployment.addProperty("restartedAt", Instant.now().toString());
                    answer(exchange, 200, new JsonObject());
                }
            }
            default -> answer(exchange, 404, error("unknown route: " + route));
        }
    }

    private static JsonObject deployment(JsonObject status, Map<String, String> query) {
        // Only a Deployment with the queried resourceName and namespace is found; kind, group and
        // version, which ArgoCD uses to pick the resource, are ignored.
        for (JsonElement resource : status.getAsJsonArray("resources")) {
            JsonObject r = resource.getAsJsonObject();
            if ("Deployment".equals(r.get("kind").getAsString()) && r.get("name").getAsString().equals(query.get("resourceName"))
                    && r.get("namespace").getAsString().equals(query.get("namespace"))) {
                return r;
            }
        }
        return null;
    }

    /** The live Deployment object: a restart shows as the restartedAt annotation of its pods. */
    private static JsonObject manifest(JsonObject deployment) {
        // Just the name, the namespace and the pod template's restartedAt annotation are filled
        // in, whereas ArgoCD returns the whole live object.
        JsonObject metadata = new JsonObject();
        metadata.add("name", deployment.get("name"));
        metadata.add("namespace", deployment.get("namespace"));
        JsonObject annotations = new JsonObject();
        if (deployment.has("restartedAt")) {
            annotations.add("kubectl.kubernetes.io/restartedAt", deployment.get("restartedAt"));
        }
        JsonObject template = new JsonObject();
        template.add("metadata", new JsonObject());
        template.getAsJsonObject("metadata").add("annotations", annotations);
        JsonObject spec = new JsonObject();
        spec.add("template", template);
        JsonObject manifest = new JsonObject();
        manifest.addProperty("apiVersion", "apps/v1");
        manifest.addProperty("kind", "Deployment");
        manifest.add("metadata", metadata);
        manifest.add("spec", spec);
        return manifest;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        error.addProperty("message", message);
        return error;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for another Kokos microexecutor (ME), whose services the repo lacks: a JDK HTTP server
// answering POST /api/v2/executeFun with a data table. It serves KS_202_01B, the list of the
// objects (OG) it knows, read at start from a properties file (CODE=Description, one a line);
// KS_202_02A DEC.MUL, the descriptions of the objects of INPUT(OBJECTS(T(..) P(..) K(..);…)), one
// row (column DEC) each, an OG object being its class P+K of that list; and JA_00_05 GET.B64, the
// file K of object 1 (a path in the folder of the objects file) as base64 (column B64C05); and
// LOA37_SE MAT.TAG, the lines of section K of object 1 (file loa37/<K>.txt of that folder, lines
// `::TAG Attr="value" …`) whose tag is P(Tag(..)), a row each with a cell per attribute; an
// unknown section or tag answers an empty table.
// Add a service with one more services.put(name, fun -> tableJson).
package com.telbetix.stubs.me;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MicroExecutorStandIn {
    private static final Pattern FUN_FIELD = Pattern.compile("\"fun\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern SERVICE = Pattern.compile("F\\([^;]*;([^;)]*)");
    private static final Pattern OBJECT = Pattern.compile("\\bT\\(([^)]*)\\)\\s*P\\(([^)]*)\\)\\s*K\\(([^)]*)\\)");
    private static final Pattern OBJ1_K = Pattern.compile(" 1\\([^;)]*;[^;)]*;([^)]*)\\)");
    private static final Pattern TAG = Pattern.compile("\\bTag\\(([^)]*)\\)");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** Services by name: the FUN text to the JSON of the data table answered. */
    private final Map<String, Function<String, String>> services = new LinkedHashMap<>();
    private final HttpServer server;

    public MicroExecutorStandIn(int port, Map<String, String> objects, Path folder) throws IOException {
        services.put("KS_202_01B", fun -> table(List.of("COD", "DES"), objects.entrySet().stream()
                .map(e -> List.of(e.getKey(), e.getValue())).toList()));
        services.put("KS_202_02A", fun -> table(List.of("DEC"), OBJECT.matcher(fun).results()
                .map(o -> List.of("OG".equals(o.group(1)) ? objects.getOrDefault(o.group(2) + o.group(3), o.group(3)) : o.group(3))).toList()));
        Path root = folder.toAbsolutePath().normalize();
        services.put("JA_00_05", fun -> {
            Matcher k = OBJ1_K.matcher(fun);
            Path file = root.resolve(k.find() ? k.group(1) : "").normalize();
            try {
                if (!file.startsWith(root)) {
                    throw new IOException("outside " + root);
                }
                return table(List.of("B64C05"), List.of(List.of(Base64.getEncoder().encodeToString(Files.readAllBytes(file)))));
            } catch (IOException e) {
                return error("File not found: " + root.relativize(file));
            }
        });
        services.put("LOA37_SE", fun -> {
            Matcher section = OBJ1_K.matcher(fun);
            Matcher tag = TAG.matcher(fun);
            Path file = root.resolve("loa37").resolve((section.find() ? section.group(1) : "") + ".txt");
            List<Map<String, String>> lines = new ArrayList<>();
            try {
                for (String line : Files.exists(file) && tag.find() ? Files.readAllLines(file) : List.<String>of()) {
                    if (line.startsWith(tag.group(1) + " ")) {
                        Map<String, String> attributes = new LinkedHashMap<>();
                        ATTRIBUTE.matcher(line).results().forEach(a -> attributes.put(a.group(1), a.group(2)));
                        lines.add(attributes);
                    }
                }
            } catch (IOException e) {
                return error("File not readable: " + root.relativize(file));
            }
            List<String> columns = lines.stream().flatMap(l -> l.keySet().stream()).distinct().toList();
            return table(columns, lines.stream().map(l -> columns.stream().map(c -> l.getOrDefault(c, "")).toList()).toList());
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v2/executeFun", this::executeFun);
        server.start();
    }

    /** Arguments: port, then the objects file. */
    public static void main(String[] args) throws IOException {
        Properties objects = new Properties();
        try (Reader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            objects.load(reader);
        }
        Map<String, String> list = new LinkedHashMap<>();
        objects.stringPropertyNames().stream().sorted().forEach(k -> list.put(k, objects.getProperty(k)));
        MicroExecutorStandIn me = new MicroExecutorStandIn(Integer.parseInt(args[0]), list, Path.of(args[1]).toAbsolutePath().getParent());
        System.out.println("Stand-in ME on http://127.0.0.1:" + me.getPort() + " serving " + me.services.keySet());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void executeFun(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher funField = FUN_FIELD.matcher(body);
        String fun = funField.find() ? funField.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
        Matcher service = SERVICE.matcher(fun);
        Function<String, String> handler = service.find() ? services.get(service.group(1).trim()) : null;
        String answer = handler != null ? handler.apply(fun) : error("Service not found: " + fun);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(handler != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String table(List<String> columns, List<List<String>> rows) {
        List<String> columnsJson = new ArrayList<>();
        columns.forEach(c -> columnsJson.add("{\"name\":" + json(c) + "}"));
        List<String> rowsJson = new ArrayList<>();
        for (List<String> row : rows) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                cells.add(json(columns.get(i)) + ":{\"value\":" + json(row.get(i)) + "}");
            }
            rowsJson.add("{\"cells\":{" + String.join(",", cells) + "}}");
        }
        return "{\"columns\":[" + String.join(",", columnsJson) + "],\"rows\":[" + String.join(",", rowsJson) + "]}";
    }

    private static String error(String message) {
        return "{\"messages\":[{\"message\":" + json(message) + ",\"gravity\":\"ERROR\"}]}";
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

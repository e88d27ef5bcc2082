/*
 * End-to-end tests of the REST API of a micro executor started in-process from the example
 * configuration. It is backed by an in-memory MongoDB server, a second executor in a child JVM,
 * Redis on the local host, and a Jardis server speaking DAP on a free port. Setup writes an
 * adjusted copy of the example YAML, points the configuration property at it, and patches ports,
 * timeout, database URI, an authorization, the statistics path and a handler in a callback before
 * the server starts. All tests share this one server. Request bodies come from the example request
 * files, and assertions read the answer envelope's children and messages.
 */
package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.JardisService;
import com.telbetix.kokos.sdk.rpgle.JarikoCaller;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.configuration.MicroExecutorRpgleConfiguration;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example ME of examples/me, started as Main starts it, with a second one in its own process
 * that the app "routed" sends the service SPOT to.
 */
class MicroExecutorTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static MongoServer mongo;
    /**
     * Child JVM running the second executor; destroyed after all tests.
     */
    private static Process second;
    /**
     * Port of the in-process server, used by post, get and executeFun.
     */
    private static int port;
    private static int jardisPort;
    /**
     * Relative to the working directory; the demo app's FUN statistics files are written here.
     */
    private static final Path STATISTICS = Path.of("target/statistics");

    @BeforeAll
    static void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        String mongoUri = mongo.bindAndGetConnectionString();
        port = freePort();
        int secondPort = freePort();
        // Launches the second executor with this JVM's java command and class path, its own
        // configuration file, and its port as the only argument. stderr is merged into
        // target/second-me.log.
        second = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), "-Dkokos.configuration=../examples/me/second.yaml",
                SecondMicroExecutor.class.getName(), String.valueOf(secondPort))
                .redirectErrorStream(true).redirectOutput(new File("target/second-me.log")).start();

        // The example's configuration with a Jardis server (as in examples/me/jardis.yaml) on free ports.
        jardisPort = freePort();
        Path file = Path.of("target/me-configuration.yaml");
        // Rewrites the library path relative to target, where the copy lives, and inserts a jardis
        // entry with two free ports directly under the rpgle key. Each replace changes nothing
        // unless the source text contains "path: lib" and a line "rpgle:" exactly.
        Files.writeString(file, Files.readString(Path.of("../examples/me/configuration.yaml")).replace("path: lib", "path: ../../examples/me/lib")
                .replace("\nrpgle:\n", "\nrpgle:\n  jardis: {port: " + jardisPort + ", shutdownPort: " + freePort() + "}\n"));
        System.setProperty("kokos.configuration", file.toString());
        MicroExecutorStartupContext<MicroExecutorRpgleConfiguration> context =
                new MicroExecutorStartupContext<>("me-java-rpgle-example", MicroExecutorRpgleConfiguration.class);
        // Runs on the loaded configuration before the server starts. The 3000 ms timeout is the
        // one the timeout test expects, KS_203_02 gets the authorization KS_TEST_AUT, and the
        // routed app gets a handler to the second executor.
        context.setCallBackFunction(configuration -> {
            configuration.getServer().setPort(port);
            configuration.setFunExecutionTimeout(3000);
            configuration.getDataDocumentDBDataSource().setUri(mongoUri);
            configuration.getApps().get("demo").getRegistry().getAuthorizations().put("KS_203_02", "KS_TEST_AUT");
            configuration.getApps().get("demo").getRpgle().setBasePathFunStatistics(STATISTICS.toString());
            configuration.getApps().get("routed").getRegistry().getHandlers().put("me-second", "http://127.0.0.1:" + secondPort);
        });
        // The server starts on a daemon platform thread. An exception there ends only that thread,
        // and setup then fails in awaitLive.
        Thread.ofPlatform().daemon().start(() -> {
            try {
                RestApi.startServer(context);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Both executors must answer /livez before any test runs.
        awaitLive(port);
        awaitLive(secondPort);
    }

    @AfterAll
    static void stop() {
        second.destroy();
        mongo.shutdown();
        JardisService.shutdown();
    }

    @Test
    void javaServicesAnswerTheirJson() throws Exception {
        assertEquals("[]", executeFun(request("prt.json")).get("messages").toString());
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;ABC)", executeFun(request("spotlight.json")).get("children").get(0).get("fun").asText());
        // The alias SPOTLIGHT of the registry reaches KS_203_02.
        assertEquals("F(EXB;KS_191_05B;LBL.JOB)", executeFun(request("alias.json")).get("children").get(0).get("fun").asText());
        // A service runs FUNs through its context.
        String nested = request("prt.json").replace("F(FBK;KS_200_01;PRT) INPUT(MESSAGE(aGVsbG8=) LVL(info))", "F(TRE;KS_TEST_NEST;) INPUT(F(TRE;SPOTLIGHT;CAR.LIS) INPUT(FST(EL)))");
        assertEquals("F(EXB;KS_191_05B;LBL.JOB)", executeFun(nested).get("children").get(0).get("fun").asText());
        // What a request sets on its app stays with it.
        assertTrue(MicroExecutorBaseConfiguration.getInstance().getApps().get("demo").getDataSources().isEmpty());
    }

    @Test
    void serviceOfAnotherMicroExecutorIsAnsweredByIt() throws Exception {
        // Only the second ME knows SPOT, as an alias of KS_203_02.
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;KS_191_06)", executeFun(request("routed.json")).get("children").get(0).get("fun").asText());
    }

    @Test
    void refusedAuthorizationStopsTheFun() throws Exception {
        // Swapping the user "ann" for "intruder" makes the authorization check refuse; the message
        // shows the user upper-cased.
        JsonNode answer = executeFun(request("spotlight.json").replace("\"ann\"", "\"intruder\""));
        assertEquals(null, answer.get("children"));
        assertEquals("User INTRUDER may not run KS_203_02", answer.get("messages").get(0).get("message").asText());
        assertEquals("ERROR", answer.get("messages").get(0).get("gravity").asText());
    }

    @Test
    void failuresAreErrorsInTheEnvelope() throws Exception {
        // KS_TEST_WAIT runs past the 3000 ms FUN timeout set in setup.
        JsonNode late = executeFun(request("prt.json").replace("F(FBK;KS_200_01;PRT)", "F(EXB;KS_TEST_WAIT;)"));
        assertTrue(late.get("messages").get(0).get("message").asText().contains("timed out after 3000 ms"));
        // Replacing "PRT)" with "NOPE)" changes only the method of KS_200_01.
        JsonNode unknown = executeFun(request("prt.json").replace("PRT)", "NOPE)"));
        assertTrue(unknown.get("messages").get(0).get("message").asText().contains("Method NOPE not declared for service KS_200_01"));
    }

    @Test
    void malformedBodyIsBadRequest() throws Exception {
        // Truncated JSON; both the HTTP status and the status field of the body must be 400.
        HttpResponse<String> response = post("/api/v2/executeFun", "{\"fun\": ");
        assertEquals(400, response.statusCode());
        assertEquals(400, JSON.readTree(response.body()).get("status").asInt());
    }

    @Test
    void batchFunAnswersItsJobIdAndIsTracked() throws Exception {
        HttpResponse<String> response = post("/api/v2/executeBatchFun", request("prt.json"));
        // The job id is taken from the answer text as hex digits and hyphens, e.g. a UUID.
        Matcher id = Pattern.compile("Batch job started with id: ([0-9a-f-]+)").matcher(response.body());
        assertTrue(id.find(), response.body());
        Document tracked = awaitTracked(id.group(1), "COMPLETED");
        assertEquals("F(FBK;KS_200_01;PRT) INPUT(MESSAGE(aGVsbG8=) LVL(info))", tracked.getString("fun"));
        // A job id of the caller's own is kept; an undeclared method is tracked as failed, with its error.
        post("/api/v2/executeBatchFun", request("prt.json").replace("PRT)", "NOPE)")
                .replace("\"context\": {", "\"context\": {\"batchContext\": {\"batchJobId\": \"job-nope\"}, "));
        List<Document> history = awaitTracked("job-nope", "FAILED").getList("history", Document.class);
        // The second history entry carries the error of the failed run.
        assertEquals("Method NOPE not declared for service KS_200_01", history.get(1).getString("error"));
    }

    /** The tracking document of the job, in the database that the example configuration names. */
    private static Document awaitTracked(String jobId, String status) throws InterruptedException {
        // Polls the batch_tracking collection of database kokos by _id every 100 ms, up to 50
        // times, until the status matches, then asserts it.
        try (MongoClient client = MongoClients.create(mongo.getConnectionString())) {
            Document tracked = null;
            for (int i = 0; i < 50 && (tracked == null || !tracked.getString("status").equals(status)); i++) {
                Thread.sleep(100);
                tracked = client.getDatabase("kokos").getCollection("batch_tracking").find(Filters.eq("_id", jobId)).first();
            }
            assertEquals(status, tracked.getString("status"));
            return tracked;
        }
    }

    @Test
    void probesMetricsAndDocsAnswer() throws Exception {
        // The metrics text must include the jetty_threads_busy gauge, and the Swagger page must
        // list the executeFun path.
        assertTrue(get("/metrics").body().contains("jetty_threads_busy"));
        assertEquals(200, get("/livez").statusCode());
        assertEquals(200, get("/readyz").statusCode());
        assertTrue(get("/swagger/index.html").body().contains("/api/v2/executeFun"));
    }

    @Test
    void rpgleServiceGetsTheFunCompiledOnceWithItsStatistics() throws Exception {
        Path bin = MicroExecutorBaseConfiguration.BASE_TMP_DIR.resolve("demo/ann/JASRC/GREET.bin");
        // The statistics file is named by app and today's date, e.g. demo-20240131.tsv for
        // 2024-01-31.
        Path statistics = STATISTICS.resolve("demo-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".tsv");
        // Deleting both makes the first call compile and makes the statistics rows start from this
        // test's calls.
        Files.deleteIfExists(bin);
        Files.deleteIfExists(statistics);
        assertEquals("EXB;GREET;HELLO CN;COL;ANN", executeFun(request("greet.json")).get("messages").get(0).get("message").asText());
        FileTime compiled = Files.getLastModifiedTime(bin);
        assertEquals("EXB;GREET;HELLO CN;COL;ANN", executeFun(request("greet.json")).get("messages").get(0).get("message").asText());
        // An unchanged modification time shows that the second call reused the compiled file.
        assertEquals(compiled, Files.getLastModifiedTime(bin));
        // A compiled form older than its source is compiled again.
        Files.setLastModifiedTime(bin, FileTime.fromMillis(0));
        executeFun(request("greet.json"));
        assertTrue(Files.getLastModifiedTime(bin).toMillis() > 0);
        // A program the library lacks is an error of the answer, and a failed row.
        JsonNode missing = executeFun(request("greet.json").replace("GREET", "NOPGM"));
        assertTrue(missing.get("messages").get(0).get("message").asText().contains("Program NOPGM not found"));
        List<String> rows = Files.readAllLines(statistics);
        // Four FUN calls above fill rows 1 to 4 after a first line. The first call succeeds with a
        // positive number, the missing program's row is false, and the last column is empty.
        assertEquals(5, rows.size());
        assertTrue(rows.get(1).matches("\\S+\tF\\(EXB;GREET;HELLO\\) 1\\(CN;COL;ANN\\)\ttrue\t[1-9]\\d*\t"), rows.get(1));
        assertTrue(rows.get(4).contains("F(EXB;NOPGM;HELLO) 1(CN;COL;ANN)\tfalse\t"), rows.get(4));
    }

    @Test
    void calledProgramAnswersByNameAndKeepsItsMemory() throws Exception {
        // A random session keeps Redis program memory from earlier runs out of this test.
        String session = UUID.randomUUID().toString();
        String body = request("counter.json").replace("\"s1\"", "\"" + session + "\"");
        // COUNTER calls the RPG program ADDONE on its memory and the Java program JAXMSG.
        assertEquals(List.of("Hello ann", "WHO=ann", "COUNT=1", "GREETING=Hello ann"), messages(executeFun(body)));
        // COUNT goes from 1 to 2 because the second call with the same session reuses ADDONE's
        // stored memory.
        assertEquals(List.of("Hello ann", "WHO=ann", "COUNT=2", "GREETING=Hello ann"), messages(executeFun(body)));
        // Both programs keep memory under the session prefix; forget also removes the keys.
        assertEquals(List.of(session + "_TELBETIX_ADDONE", session + "_TELBETIX_COUNTER"), forget(session));
    }

    @Test
    void programContextWithoutAUserHasNoMemoryStorage() {
        // A context with an app but no user gives a debuggee configuration with a null memory
        // slice storage.
        ExecutionContext context = new ExecutionContext();
        context.setApp(MicroExecutorBaseConfiguration.getInstance().getApps().get("demo"));
        assertNull(JarikoCaller.createJarikoDebugeeContext(new ProgramCaller(new Fun(), context, OutputStream.nullOutputStream()))
                .getConfiguration().getMemorySliceStorage());
    }

    @Test
    void attachedDebuggerStopsInTheProgramOfAFun() throws Exception {
        String session = UUID.randomUUID().toString();
        Path greet = Path.of("../examples/me/lib/JASRC/GREET.rpgle").toAbsolutePath().normalize();
        try (Socket socket = new Socket("127.0.0.1", jardisPort)) {
            Dap dap = new Dap(socket);
            // DAP handshake order: initialize, then attach with the session as jobId plus the
            // request's user and env, breakpoints, then configurationDone before the FUN runs.
            dap.request("initialize", "{}");
            dap.request("attach", "{\"name\":\"GREET\",\"jobId\":\"" + session + "\",\"user\":\"ann\",\"env\":\"demo\"}");
            assertTrue(dap.request("setBreakpoints", "{\"source\":{\"path\":\"" + greet + "\"},\"breakpoints\":[{\"line\":16}]}")
                    .get("body").get("breakpoints").get(0).get("verified").asBoolean());
            dap.request("configurationDone", "{}");
            String body = request("greet.json").replace("\"s1\"", "\"" + session + "\"");
            // The call does not answer while the program is stopped at the breakpoint, so it runs
            // on another thread.
            CompletableFuture<JsonNode> answer = CompletableFuture.supplyAsync(() -> {
                try {
                    return executeFun(body);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertEquals("breakpoint", dap.event("stopped").get("body").get("reason").asText());
            JsonNode frame = dap.request("stackTrace", "{\"threadId\":1}").get("body").get("stackFrames").get(0);
            assertEquals("GREET:16", frame.get("name").asText() + ":" + frame.get("line").asInt());
            assertEquals("EXB;GREET;HELLO CN;COL;ANN", dap.request("evaluate", "{\"expression\":\"MSG\",\"frameId\":" + frame.get("id") + "}")
                    .get("body").get("result").asText().trim());
            dap.request("continue", "{}");
            // After continue, the FUN's answer must arrive within 20 s.
            assertEquals("EXB;GREET;HELLO CN;COL;ANN", answer.get(20, TimeUnit.SECONDS).get("messages").get(0).get("message").asText());
            dap.request("disconnect", "{}");
        }
        forget(session);
    }

    /**
     * The program memory keys of the session, sorted, removed from Redis.
     */
    private static List<String> forget(String session) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            List<String> keys = jedis.keys(session + "_*").stream().sorted().toList();
            keys.forEach(jedis::del);
            return keys;
        }
    }

    private static List<String> messages(JsonNode answer) {
        List<String> texts = new ArrayList<>();
        answer.get("messages").forEach(message -> texts.add(message.get("message").asText()));
        return texts;
    }

    private static String request(String name) throws Exception {
        // Read relative to the working directory, like the other example paths.
        return Files.readString(Path.of("../examples/me/requests", name));
    }

    private static JsonNode executeFun(String body) throws Exception {
        HttpResponse<String> response = post("/api/v2/executeFun", body);
        // Any status other than 200 fails the test, with the body as its message.
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is released when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void awaitLive(int livePort) throws Exception {
        // Up to 150 tries 200 ms apart, about 30 s; any HTTP answer counts as live, and only
        // IOException is retried.
        for (int i = 0; i < 150; i++) {
            try {
                HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + livePort + "/livez")).build(), HttpResponse.BodyHandlers.discarding());
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("No micro executor on port " + livePort);
    }

    /**
     * A DAP client: requests numbered from 1, the events that come meanwhile kept until asked for.
     */
    private static class Dap {
        private final InputStream in;
        private final OutputStream out;
        private final List<JsonNode> events = new ArrayList<>();
        /**
         * Number of the last request sent; pre-incremented, so the first request is 1.
         */
        private int seq;

        Dap(Socket socket) throws Exception {
            // Each read blocks at most 20 s before failing with a timeout.
            socket.setSoTimeout(20000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        JsonNode request(String command, String arguments) throws Exception {
            byte[] body = ("{\"seq\":" + ++seq + ",\"type\":\"request\",\"command\":\"" + command + "\",\"arguments\":" + arguments + "}").getBytes(StandardCharsets.UTF_8);
            // DAP framing: a Content-Length header counting the UTF-8 body's bytes, a blank line,
            // then the body.
            out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            JsonNode message;
            // Reads until the response whose request_seq equals this request's seq. Events and
            // other responses read on the way are kept in events.
            while ((message = read()).get("type").asText().equals("event") || message.get("request_seq").asInt() != seq) {
                events.add(message);
            }
            // An unsuccessful response fails the test, showing the whole message.
            assertTrue(message.get("success").asBoolean(), message.toString());
            return message;
        }

        JsonNode event(String name) throws Exception {
            // Looks first among the kept messages, then reads new ones; new messages that do not
            // match are dropped.
            JsonNode event = events.stream().filter(e -> name.equals(e.path("event").asText())).findFirst().orElse(null);
            while (event == null) {
                JsonNode message = read();
                event = name.equals(message.path("event").asText()) ? message : null;
            }
            // Removes the event from the kept list; one read directly was never in it, and remove
            // then does nothing.
            events.remove(event);
            return event;
        }

        private JsonNode read() throws Exception {
            int length = -1;
            // Header lines run until an empty line. The length is parsed after the 15-character
            // "Content-Length:" prefix.
            for (String line; !(line = readLine()).isEmpty(); ) {
                if (line.startsWith("Content-Length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            return JSON.readTree(in.readNBytes(length));
        }

        private String readLine() throws Exception {
            StringBuilder line = new StringBuilder();
            // Reads byte by byte up to '\n', dropping '\r'; each byte becomes one char, which
            // suits the ASCII headers.
            for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }
    }
}

package com.telbetix.kokos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.Config;
import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.model.KokosService;
import com.telbetix.kokos.model.KokosUser;
import com.telbetix.kokos.model.SourceLibrary;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.ServiceCaller;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.polyglot.java.JavaProgramCaller;
import com.telbetix.kokos.polyglot.register.ProgramRegistryManager;
import com.telbetix.kokos.polyglot.rpg.CompilationTrigger;
import com.telbetix.kokos.polyglot.spl.SplServiceCaller;
import com.telbetix.kokos.serverless.config.KokosConfiguration;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.service.dto.raw.RawDataDTO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Job 14: programs called across runtimes through the context's program caller, on the example library and
 * configuration (MariaDB and Redis on this machine for £SQLD).
 */
class ProgramCallerTest {

    @BeforeAll
    static void registerConfiguration() {
        // The program registry is built from the same single-library list that is set as the
        // libraries, so lookups by name and source paths refer to one folder.
        SourceLibrary library = new SourceLibrary();
        library.setPath(LambdaHandlerTest.EXAMPLES.resolve("lib"));
        KokosPolyglotConfiguration polyglot = new KokosPolyglotConfiguration();
        polyglot.setLibraries(List.of(library));
        polyglot.setProgramRegistry(ProgramRegistryManager.load(List.of(library)));
        polyglot.setCompilationTrigger(CompilationTrigger.NEVER);
        // The lambda ignores `env`, so "dev", null or any other environment name resolves to this
        // one object.
        KokosPolyglotConfiguration.registerKokosPolyglotConfigurationProvider(env -> polyglot);
        Config config = new Config();
        config.setPath(LambdaHandlerTest.EXAMPLES.resolve("config"));
        KokosConfiguration configuration = new KokosConfiguration();
        configuration.setConfigs(List.of(config));
        KokosConfiguration.registerKokosConfigurationProvider(env -> configuration);
    }

    /**
     * Each call builds a new context with its own output stream, so the text a program writes in
     * one test never mixes with another's.
     */
    static ExecutionContext context() {
        ExecutionContext context = new ExecutionContext();
        context.setUser(new Gson().fromJson("{\"username\": \"ADA\", \"environment\": \"dev\"}", KokosUser.class));
        context.setOutputStream(new ByteArrayOutputStream());
        return context;
    }

    /**
     * Takes names and values alternately, e.g. `params("N", "41")` gives {N="41"}; an odd count
     * throws `ArrayIndexOutOfBoundsException` on the last name. `LinkedHashMap` keeps the
     * parameters in the order given.
     */
    static Map<String, Value> params(String... namesAndValues) {
        Map<String, Value> params = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], new StringValue(namesAndValues[i + 1], false));
        }
        return params;
    }

    /**
     * Trims so that values held at a fixed length compare equal to short literals; a name missing
     * from the map gives a `NullPointerException`.
     */
    static String text(Map<String, Value> params, String name) {
        return params.get(name).asString().getValue().trim();
    }

    @Test
    void rpgProgramGetsUserAndDateFromBInz0() throws Exception {
        // The caller comes from one fresh context and the call receives a second one; both carry
        // user ADA, which is what USER must show.
        Map<String, Value> out = context().getProgramCaller().callProgram("INZTEST", new LinkedHashMap<>(), context());
        assertEquals("ADA", text(out, "USER"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), out.get("TODAY").render());
    }

    @Test
    void sqldRunsOpenExecNxtrecCloseOnMariaDbAndRedis() throws Exception {
        ExecutionContext context = context();
        for (String sql : List.of("OPEN", "DROP TABLE IF EXISTS PENS", "CREATE TABLE PENS (CODE CHAR(3), COLOR VARCHAR(10))",
                "INSERT INTO PENS VALUES ('A01', 'red')", "INSERT INTO PENS VALUES ('A02', NULL)", "CLOSE")) {
            // OPEN and CLOSE are passed as the function itself and every statement in between as
            // EXEC, so the sequence is OPEN, four EXECs, CLOSE; the statement text is the
            // assertion message when £SQLD35 is not "0".
            String function = sql.equals("OPEN") || sql.equals("CLOSE") ? sql : "EXEC";
            Map<String, Value> out = context.getProgramCaller().callProgram("B£SQLD01",
                    params("£SQLD_FUNFU", function, "£SQLD_FUNME", "", "£SQLDString", sql, "£SQLDTable", "MARIADB"), context);
            assertEquals("0", text(out, "£SQLD35"), sql);
        }
        Map<String, Value> rows = context.getProgramCaller().callProgram("SQLREAD",
                params("TABLE", "MARIADB", "QUERY", "SELECT CODE, COLOR FROM PENS ORDER BY CODE"), context);
        // SQLREAD joins the columns of a row with "|" and ends each row with ";"; the NULL COLOR
        // of A02 comes back as empty text, giving "A01|red;A02|;".
        assertEquals("A01|red;A02|;", text(rows, "ROWS"));

        Map<String, Value> row = null;
        // For each query the program is called with OPEN and then NXTREC, and `row` keeps only the
        // last answer: the first row of the second query, whose COLOR for A01 is red.
        for (String query : List.of("SELECT CODE FROM PENS ORDER BY CODE", "SELECT COLOR FROM PENS ORDER BY CODE")) {
            for (String function : List.of("OPEN", "NXTREC")) {
                row = context.getProgramCaller().callProgram("B£SQLD01",
                        params("£SQLD_FUNFU", function, "£SQLD_FUNME", "MAT", "£SQLDString", query, "£SQLDTable", "MARIADB"), context);
            }
        }
        assertEquals("red", text(row, "£SQLDString"));

        // The keys are set directly on the server: one gets a value and the other is deleted, so a
        // GET on it finds nothing and SQLREAD returns empty ROWS.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.set("kokos.example.pen", "blue");
            jedis.del("kokos.example.none");
        }
        ExecutionContext redisContext = context();
        rows = redisContext.getProgramCaller().callProgram("SQLREAD", params("TABLE", "REDIS", "QUERY", "GET kokos.example.none"), redisContext);
        assertEquals("", text(rows, "ROWS"));
        rows = redisContext.getProgramCaller().callProgram("SQLREAD", params("TABLE", "REDIS", "QUERY", "GET kokos.example.pen"), redisContext);
        // For Redis a row is the key and its value, so GET on kokos.example.pen gives
        // "kokos.example.pen|blue;".
        assertEquals("kokos.example.pen|blue;", text(rows, "ROWS"));

        Map<String, Value> failed = context.getProgramCaller().callProgram("B£SQLD01",
                params("£SQLD_FUNFU", "OPEN", "£SQLD_FUNME", "", "£SQLDString", "", "£SQLDTable", "NOSUCH"), context);
        // An unknown table on OPEN does not throw; the failure comes back as £SQLD35 "1" and
        // £SQLDCOD "-1".
        assertEquals("1", text(failed, "£SQLD35"));
        assertEquals("-1", text(failed, "£SQLDCOD"));
    }

    @Test
    void splAndJsProgramsReturnTheirOutputs() throws Exception {
        ExecutionContext context = context();
        // COUNTUP turns N=41 into 42 and TWICE into 82, both read back from the same parameter N.
        assertEquals("42", text(context.getProgramCaller().callProgram("COUNTUP", params("N", "41"), context), "N"));
        assertEquals("82", text(context.getProgramCaller().callProgram("TWICE", params("N", "41"), context), "N"));
    }

    @Test
    void unknownProgramsFail() {
        ExecutionContext context = context();
        assertThrows(KokosException.class, () -> context.getProgramCaller().callProgram("NOSUCH", new LinkedHashMap<>(), context));
        // Both the context's caller and a standalone `JavaProgramCaller` must reject names they
        // cannot resolve with `KokosException`.
        assertThrows(KokosException.class, () -> new JavaProgramCaller().callProgram("£NOSUCH", new LinkedHashMap<>(), context));
    }

    @Test
    void javaServiceAnswersOnTheOutputStream() throws Exception {
        // Puts ECHO with type JAVA into the services of the dev registry, which is the shared
        // object registered in `registerConfiguration`, so `ServiceCaller` can find it.
        KokosPolyglotConfiguration.getInstance("dev").getProgramRegistry(null).getServices().put("ECHO", new KokosService("ECHO", "JAVA"));
        Fun fun = new Gson().fromJson("{\"component\": \"EXB\", \"service\": \"ECHO\", \"obj1\": {\"k\": \"Ada\"}}", Fun.class);
        // The test expects obj1's key k to reach ECHO as £UIBK1, so the table written to the
        // output stream has "Ada" in column K1 of row 0.
        JsonObject table = new Gson().toJsonTree(new ServiceCaller().callFunizedProgram("ECHO", fun, context())).getAsJsonObject();
        assertEquals("Ada", LambdaHandlerTest.cell(table, 0, "K1"));
    }

    @Test
    void splServiceWithoutReturnGivesTheEmptyAnswerOfItsComponent() throws Exception {
        Fun fun = new Gson().fromJson("{\"component\": \"RAW\", \"service\": \"COUNTUP\", \"function\": \"\"}", Fun.class);
        // COUNTUP returns nothing for a RAW FUN with an empty function, so the answer's data must
        // still hold the Service element naming F(RAW;COUNTUP;).
        RawDataDTO answer = (RawDataDTO) new SplServiceCaller().callFunizedProgram("COUNTUP", fun, context());
        String data = JsonParser.parseString(new Gson().toJson(answer)).getAsJsonObject().get("data").getAsString();
        assertTrue(data.contains("<Service Funzione=\"F(RAW;COUNTUP;)\"/>"), data);
    }
}

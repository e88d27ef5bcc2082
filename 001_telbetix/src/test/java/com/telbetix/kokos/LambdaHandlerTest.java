/*
 * Runs the Lambda example end to end. It copies the example sources into a temporary library and
 * starts a child JVM on this classpath that runs LambdaHost with the handler Main and five request
 * files. It then checks the one-line JSON answer to each request in order. A second test checks
 * that ExbNormalizer moves the grid block ahead of the rows and leaves what lies between them in
 * place.
 */
package com.telbetix.kokos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.kokos.polyglot.utils.ExbNormalizer;
import com.telbetix.kokos.serverless.Main;
import com.telbetix.stubs.lambda.LambdaHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Job 13: the README's Lambda example, run as its users run it (env settings, the host, the request files).
 */
class LambdaHandlerTest {
    /**
     * Absolute, so the paths handed to the child process do not depend on where it runs.
     */
    static final Path EXAMPLES = Path.of("../examples/kokos").toAbsolutePath().normalize();

    @Test
    void funsOfEachRuntimeThePingAndAnUnknownService(@TempDir Path lib) throws Exception {
        try (Stream<Path> files = Files.walk(EXAMPLES.resolve("lib"))) {
            for (Path f : files.toList()) {
                // The walk starts with lib itself, which maps onto the existing temp folder;
                // REPLACE_EXISTING lets that copy go through while the folder is empty.
                Files.copy(f, lib.resolve(EXAMPLES.resolve("lib").relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The java binary of the running JVM with the same classpath, so the child sees the test
        // classes and LambdaHost gets Main's class name as its first argument.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LambdaHost.class.getName(), Main.class.getName()));
        // Answers are checked by index, so this order is the order of the answers.
        for (String request : List.of("greet", "items", "hello", "ping", "unknown")) {
            command.add(EXAMPLES.resolve("requests/" + request + ".json").toString());
        }
        // stderr is discarded, so only stdout carries answers and no unread error pipe can fill up
        // and block the child.
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        // Environment settings for the child: the copied sources and the example configuration.
        builder.environment().put("SOURCE_LIBRARY_PATHS", lib.toString());
        builder.environment().put("CONFIGURATION_PATHS", EXAMPLES.resolve("config").toString());
        Process process = builder.start();
        // All output is read before waitFor, one JSON object per line.
        List<JsonObject> answers = new String(process.getInputStream().readAllBytes()).lines()
                .map(line -> JsonParser.parseString(line).getAsJsonObject()).toList();
        assertEquals(0, process.waitFor());
        assertEquals(5, answers.size(), answers.toString());

        // greet, items and hello each answer with a table and a timing message.
        for (int i = 0; i < 3; i++) {
            JsonObject answer = answers.get(i);
            assertEquals("TelbetixTable", answer.get("type").getAsString());
            assertTrue(answer.get("messages").toString().matches(".*fun execution time: \\d+ ms.*"), answer.toString());
        }
        assertEquals("Hello Ada from RPG", cell(answers.get(0), 0, "GREETING"));
        assertEquals("Blue pen", cell(answers.get(1), 1, "NAME"));
        assertEquals("Hello Ada from JS", cell(answers.get(2), 0, "GREETING"));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ping></ping>", answers.get(3).get("data").getAsString());
        assertTrue(answers.get(4).get("errorMessage").getAsString().contains("Service NOSUCH not found"), answers.get(4).toString());
    }

    @Test
    void anExbAnswerKeepsWhatStandsBetweenItsRowsAndItsGrid() {
        // Rows and grid swap places while Messaggi stays between them.
        assertEquals("<UiTelbetix><Griglia><Colonna Cod=\"A\"/></Griglia><Messaggi/><Righe><Riga Fld=\"1\"/></Righe></UiTelbetix>",
                ExbNormalizer.normalize("<UiTelbetix><Righe><Riga Fld=\"1\"/></Righe><Messaggi/><Griglia><Colonna Cod=\"A\"/></Griglia></UiTelbetix>"));
    }

    static String cell(JsonObject table, int row, String column) {
        // Takes rows[row].fields[column] and returns the code of its object.
        return table.getAsJsonArray("rows").get(row).getAsJsonObject().getAsJsonObject("fields").getAsJsonObject(column)
                .getAsJsonObject("telbetixObject").get("codice").getAsString();
    }
}

/*
 * Checks that KS_200_01 writes to the log file named by ExampleMe.LOG. PRT logs a Base64-encoded
 * message at the level given. The method with an empty name logs an error report built from INPUT
 * fields. Each test makes its text unique with System.nanoTime, so an older line in the shared
 * file cannot satisfy the check.
 */
package com.telbetix.kokos.service;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Base64;

import static com.telbetix.kokos.service.ExampleMe.LOG;
import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ME logs through java.util.logging: a line "LEVEL: text" after the line of its source.
 */
class KS_200_01Test {

    @Test
    void messageIsLoggedAtTheAskedLevel() throws Exception {
        String text = "disk almost full " + System.nanoTime();
        String base64 = Base64.getEncoder().encodeToString(text.getBytes());
        assertEquals("{\"messages\":[]}", executeFun("demo", "F(FBK;KS_200_01;PRT) INPUT(MESSAGE(" + base64 + ") LVL(WARN))").toString());
        // WARN is written with the logging level name WARNING; the newlines on both sides tie the
        // match to a whole line.
        assertTrue(Files.readString(LOG).contains("\nWARNING: " + text + "\n"));
    }

    @Test
    void errorReportIsLoggedAsError() throws Exception {
        String env = "test" + System.nanoTime();
        executeFun("demo", "F(FBK;KS_200_01;) INPUT(ERRMSG(boom) ENV(" + env + ") ERRTYP(js))");
        // Fields that are not given, Mode and WJS Info, are printed as a dash.
        assertTrue(Files.readString(LOG).contains("\nSEVERE: Environment: " + env + "\nError Message: boom\nError Type: js\nMode: -\nWJS Info: -\n"));
    }

    @Test
    void badBase64MessageAnswersItsError() throws Exception {
        // A message that is not valid Base64 answers the decoder's own error text.
        assertTrue(message(executeFun("demo", "F(FBK;KS_200_01;PRT) INPUT(MESSAGE(@@) LVL(info))")).endsWith("Illegal base64 character 40"));
    }
}

/*
 * Checks that KS_191_05B LBL.JOB lists the demo app's libraries as a table with one row: position
 * 1, name main, the absolute path of examples/me/lib as description and a FUN opening that folder
 * in the development environment.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.telbetix.kokos.service.ExampleMe.LIB;
import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static org.junit.jupiter.api.Assertions.assertEquals;

class KS_191_05BTest {

    @Test
    void listsTheLibrariesOfTheApp() throws Exception {
        JsonNode answer = executeFun("demo", "F(EXB;KS_191_05B;LBL.JOB)");
        // The column order is part of the answer and is checked as a list of names.
        assertEquals(List.of("POS", "LIB", "TIP", "DES", "LNK"), answer.get("columns").findValuesAsText("name"));
        assertEquals(1, answer.get("rows").size());
        JsonNode cells = answer.get("rows").get(0).get("cells");
        assertEquals("1", cells.get("POS").get("value").asText());
        assertEquals("main", cells.get("LIB").get("value").asText());
        assertEquals(LIB.toString(), cells.get("DES").get("value").asText());
        // The link embeds the absolute library path LIB after ?folder=.
        assertEquals("F(OPN;PATH;) 1(J1;URL;http://127.0.0.1:8443/?folder=" + LIB + ")", cells.get("LNK").get("fun").asText());
    }
}

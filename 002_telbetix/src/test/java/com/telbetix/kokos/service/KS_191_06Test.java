/*
 * Checks that KS_191_06 DBG.INF answers one row with the caller's user, session, app and
 * development URL, as sent by ExampleMe.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static org.junit.jupiter.api.Assertions.assertEquals;

class KS_191_06Test {

    @Test
    void debugInformationOfTheUser() throws Exception {
        JsonNode rows = executeFun("demo", "F(EXB;KS_191_06;DBG.INF)").get("rows");
        assertEquals(1, rows.size());
        JsonNode cells = rows.get(0).get("cells");
        assertEquals("ann", cells.get("USER").get("value").asText());
        assertEquals("s1", cells.get("SESSION_ID").get("value").asText());
        assertEquals("demo", cells.get("ENV").get("value").asText());
        // The folder contains the username ann from the request context.
        assertEquals("http://127.0.0.1:8443/?folder=/home/kokos/users-workspace/ann/libs", cells.get("DEVENV_URL").get("value").asText());
    }
}

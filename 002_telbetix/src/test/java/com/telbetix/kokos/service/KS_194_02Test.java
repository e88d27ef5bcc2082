/*
 * Checks the audit functions of KS_194_02. Writing an event, listing events and deleting by dates
 * all answer without stored data, and deletion rejects a missing or malformed DATES field. Calls
 * go through ExampleMe.executeFun, and failures are read with ExampleMe.message.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KS_194_02Test {

    @Test
    void auditFunctionsParseTheirInputAndStoreNothing() throws Exception {
        // An empty messages list means the write was accepted; the EVENT value is passed
        // Base64-encoded.
        assertEquals("{\"messages\":[]}", executeFun("demo", "F(FBK;KS_194_02;WRI.AUD) INPUT(EVENT(eyJhIjoxfQ==))").toString());
        JsonNode list = executeFun("demo", "F(EXB;KS_194_02;GET.AUD) INPUT(EVENT(login))");
        assertEquals(List.of("CRT", "EVTOBJ", "EVTTP", "EVTUS", "TIT", "BFSTS", "AFSTS", "BFTNT", "AFNT"), list.get("columns").findValuesAsText("name"));
        // The list keeps all nine columns but has no rows key at all, because nothing was stored.
        assertNull(list.get("rows"));
        assertEquals("{\"messages\":[]}", executeFun("demo", "F(FBK;KS_194_02;DLT.AUD) INPUT(DATES(SUCCESS(20240101) UNAUTH(20240201)))").toString());
    }

    @Test
    void deleteWithoutOrWithWrongDatesAnswersItsError() throws Exception {
        assertEquals("Field \"DATES\" must be present in INPUT", message(executeFun("demo", "F(FBK;KS_194_02;DLT.AUD) INPUT(EVENT(login))")));
        // Each key inside DATES is looked up as a constant of TelbetixBusinessLevelData, so an
        // unknown key such as DONE fails with the enum lookup error.
        assertTrue(message(executeFun("demo", "F(FBK;KS_194_02;DLT.AUD) INPUT(DATES(DONE(20240101)))")).endsWith("No enum constant com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData.DONE"));
        // Dates are accepted only in the compact digit form used above, such as 20240101; a dashed
        // date fails to parse.
        assertTrue(message(executeFun("demo", "F(FBK;KS_194_02;DLT.AUD) INPUT(DATES(SUCCESS(2024-01-01)))")).contains("could not be parsed"));
    }
}

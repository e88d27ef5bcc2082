/*
 * Checks KS_196_04 GET.APP. Without object 1 it answers every app that is not hidden, sorted by
 * code, and each row carries a description, an image path and a layout. With object 1 it answers
 * just that app, even a hidden one.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KS_196_04Test {

    @Test
    void listsTheAppsNotHiddenInOrder() throws Exception {
        JsonNode rows = executeFun("demo", "F(EXB;KS_196_04;GET.APP)").get("rows");
        // Rows are found by their CODE cell, so codes holds the app codes in the order they were
        // answered.
        List<String> codes = rows.findParents("CODE").stream().map(cells -> cells.get("CODE").get("value").asText()).toList();
        assertTrue(codes.contains("demo"));
        assertFalse(codes.contains("archive"));
        // Comparing the list with a sorted copy checks that the apps are ordered by code.
        assertEquals(codes.stream().sorted().toList(), codes);
        JsonNode demo = rows.get(codes.indexOf("demo"));
        assertEquals("Demo app", demo.get("cells").get("DESCRIPTION").get("value").asText());
        assertEquals("/api/demo/v2/resources/public/logo.svg", demo.get("cells").get("IMAGE").get("value").asText());
        assertEquals("Layout", demo.get("layout").get("sections").get(0).get("id").asText());
    }

    @Test
    void oneAppByItsCode() throws Exception {
        JsonNode rows = executeFun("demo", "F(EXB;KS_196_04;GET.APP) 1(;;archive)").get("rows");
        assertEquals(1, rows.size());
        assertEquals("Archived app", rows.get(0).get("cells").get("DESCRIPTION").get("value").asText());
        // The archived app has no layout, so the key is absent rather than empty.
        assertNull(rows.get(0).get("layout"));
        // An unknown code answers an error message that ends with that code.
        assertTrue(message(executeFun("demo", "F(EXB;KS_196_04;GET.APP) 1(;;nope)")).endsWith("App not found: nope"));
    }
}

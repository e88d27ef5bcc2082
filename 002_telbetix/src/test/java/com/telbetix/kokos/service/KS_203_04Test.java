/*
 * Checks KS_203_04 GET.INP, which turns every # placeholder of the FUN in INPUT into one editable
 * column and one editable cell of an input panel. Columns are named by where the placeholder sits:
 * OBJn.T, OBJn.P or OBJn.K, Pn, or INPUTn. Titles come from the object's decoding or from the
 * parameter name. With P(MODE(DLG)) the panel position is empty; without it the position is
 * INLINE.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The input panel of the placeholders of a FUN; the stand-in ME decodes MG ART as "Warehouse articles".
 */
class KS_203_04Test {

    @Test
    void oneEditableCellPerPlaceholder() throws Exception {
        // Object 2 has all three parts as placeholders and object 3 only parameter and code; the
        // unnamed # in INPUT is numbered 2, after Note.
        JsonNode panel = executeFun("demo", "F(EXB;KS_203_04;GET.INP) P(MODE(DLG)) INPUT(1(MG;ART;#) 2(#;#;#) 3(CN;#;#) P(Qty(#)) INPUT(Note(#) #))");
        Map<String, String> titles = new LinkedHashMap<>();
        panel.get("columns").forEach(column -> titles.put(column.get("name").asText(), column.get("title").asText()));
        // Object 1's code is titled by decoding MG ART. Other object parts get a title with the
        // object number and part. Named P and INPUT keys use their names, and the unnamed one uses
        // its index.
        assertEquals(Map.of("OBJ1.K", "Warehouse articles", "OBJ2.T", "Object 2 type", "OBJ2.P", "Object 2 parameter",
                "OBJ2.K", "Object 2 code", "OBJ3.P", "Object 3 parameter", "OBJ3.K", "Object 3 code",
                "P1", "P Qty", "INPUT1", "INPUT Note", "INPUT2", "INPUT 2"), titles);
        JsonNode cells = panel.get("rows").get(0).get("cells");
        Set<String> names = new HashSet<>();
        cells.fieldNames().forEachRemaining(names::add);
        assertEquals(titles.keySet(), names);
        JsonNode article = cells.get("OBJ1.K");
        assertEquals("{\"t\":\"MG\",\"p\":\"ART\"}", article.get("obj").toString());
        assertEquals(true, article.get("editable").asBoolean());
        assertEquals("{\"CHECK_VALUE_ON_EXIT\":true,\"CHECK_OBJECT\":false}", article.get("inputSettings").toString());
        // The code cell of object 2 points its type and parameter at the cells OBJ2.T and OBJ2.P,
        // so the code follows what is typed there.
        assertEquals("{\"t\":\"[OBJ2.T]\",\"p\":\"[OBJ2.P]\"}", cells.get("OBJ2.K").get("obj").toString());
        // P1 uses shape ITX and is mandatory.
        assertEquals("ITX", cells.get("P1").get("shape").asText());
        assertEquals(true, cells.get("P1").get("mandatory").asBoolean());
        assertEquals("", panel.get("setup").get("INP").get("Position").asText());
        // Without P(MODE(DLG)) the panel position is INLINE.
        assertEquals("INLINE", executeFun("demo", "F(EXB;KS_203_04;GET.INP) INPUT(P(#))").get("setup").get("INP").get("Position").asText());
    }
}

/*
 * Checks KS_203_03, which reads a layout named by object 2. LAY answers the layout's sections,
 * nested sections and fields with their formats. MAT.POS flattens every field, nested ones
 * included, into the columns of a one-row matrix. A missing name, or one holding a relative path,
 * answers a not-found error, and *EXIT answers one message.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KS_203_03Test {

    @Test
    void layoutOfALayFileWithItsFormatsSectionsAndFields() throws Exception {
        JsonNode sections = executeFun("demo", "F(LAY;KS_203_03;LAY) 2(;;DEMO)").get("sections");
        assertEquals(List.of("A", "B"), List.of(sections.get(0).get("id").asText(), sections.get(1).get("id").asText()));
        JsonNode a = sections.get(0);
        assertEquals("50%", a.get("dim").asText());
        // The first field of section A has its title, object type CN and an absolute length of 10.
        JsonNode code = a.get("content").get(0);
        assertEquals("Code", code.get("title").asText());
        assertEquals("CN", code.get("obj").get("t").asText());
        assertEquals(10, code.get("absoluteLength").asInt());
        // DES sits in a section nested inside A, and NOT is the first field of section B.
        assertEquals("DES", a.get("sections").get(0).get("content").get(0).get("id").asText());
        assertEquals("NOT", sections.get(1).get("content").get(0).get("id").asText());
    }

    @Test
    void matPosHasAColumnAndACellForEachFieldOfNestedSectionsToo() throws Exception {
        JsonNode matpos = executeFun("demo", "F(EXB;KS_203_03;MAT.POS) 2(;;DEMO)");
        // Columns follow layout order, so the nested DES falls between COD of section A and NOT of
        // section B.
        assertEquals(List.of("COD", "DES", "NOT"), matpos.get("columns").findValuesAsText("name"));
        JsonNode cells = matpos.get("rows").get(0).get("cells");
        assertEquals("0001", cells.get("COD").get("value").asText());
        assertEquals("Rossi", cells.get("DES").get("value").asText());
        // Besides its value, DES keeps a data entry Link holding the variable [COD].
        assertEquals("[COD]", cells.get("DES").get("data").get("Link").asText());
        // A field without a value in the row answers an empty string, not a missing cell.
        assertEquals("", cells.get("NOT").get("value").asText());
    }

    @Test
    void missingLayoutAndExit() throws Exception {
        assertTrue(message(executeFun("demo", "F(LAY;KS_203_03;LAY) 2(;;NOPE)")).endsWith("Layout NOPE not found"));
        // A name holding a relative path gets the same not-found answer as a missing layout.
        assertTrue(message(executeFun("demo", "F(EXB;KS_203_03;MAT.POS) 2(;;../JASRC/MBDEMO)")).endsWith("Layout ../JASRC/MBDEMO not found"));
        // *EXIT answers exactly one message.
        assertEquals(1, executeFun("demo", "F(EXB;KS_203_03;*EXIT)").get("messages").size());
    }
}

/*
 * Checks scheda building. F(EXD;*SCO;) reads the .sch file named by object 2, or without one
 * answers a generic scheda for object 1. INT.B64 parses scheda text given Base64-encoded in
 * P(text(...)). The assertions walk the title, sections and components of the JSON answer,
 * checking that variables such as [K1] and [USERNAME] are replaced. Errors are read with
 * ExampleMe.message.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.Base64;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KS_203_01Test {

    @Test
    void schedaOfAFileThroughTheAliasWithItsVariablesAndSubScheda() throws Exception {
        JsonNode sch = executeFun("demo", "F(EXD;*SCO;) 1(CN;CLI;0001) 2(MB;SCP_SCH;DEMO)");
        assertEquals("DEMO", sch.get("title").asText());
        // The first section's title gets the current user ann substituted, and its width is kept
        // as the text 60%.
        JsonNode a = sch.get("sections").get(0);
        assertEquals("Clients of ann", a.get("title").asText());
        assertEquals("60%", a.get("dim").asText());
        assertEquals("ANN", a.get("components").get(0).get("title").asText());
        // The component's FUN carries object 1 of the call, CN CLI 0001, next to its own object 2.
        assertEquals("F(EXB;KS_196_06;WRK.SCP) 1(CN;CLI;0001) 2(;;DEMO)", a.get("components").get(0).get("fun").asText());
        assertEquals("F(LAY;KS_203_03;LAY) 2(;;DEMO)", sch.get("sections").get(1).get("components").get(0).get("fun").asText());
        // Object 4 names the sub-scheda DETAIL, so only its single section B is answered.
        JsonNode detail = executeFun("demo", "F(EXD;*SCO;) 2(MB;SCP_SCH;DEMO) 4(;;DETAIL)");
        assertEquals(1, detail.get("sections").size());
        assertEquals("B", detail.get("sections").get(0).get("id").asText());
    }

    @Test
    void genericSchedasOfAnObjectOrAClass() throws Exception {
        // [K1] in object 1 is filled from INPUT K1, so the instance scheda opens client 0003.
        JsonNode instance = executeFun("demo", "F(EXD;*SCO;) 1(CN;CLI;[K1]) INPUT(K1(0003))");
        assertEquals("OG_ISTA", instance.get("title").asText());
        assertEquals("F(EXB;KS_202_01B;) 1(CN;CLI;0003)", instance.get("sections").get(0).get("components").get(0).get("fun").asText());
        // Object 1 of type OG with code CN asks for the scheda of a class rather than of an
        // instance.
        JsonNode list = executeFun("demo", "F(EXD;*SCO;) 1(OG;;CN)");
        assertEquals("OG_CLAS", list.get("title").asText());
        assertEquals("F(EXB;KS_202_01B;) 1(OG;;CN)", list.get("sections").get(0).get("components").get(0).get("fun").asText());
    }

    @Test
    void schedaOfBase64TextUpToItsFirstSubScheda() throws Exception {
        // In this text [USERNAME] becomes ann, and [K1] becomes 7. %SUBSTR;[K1]abc;1;2 therefore
        // cuts 7abc from position 1 for 2 characters, giving 7a. The unknown [NOPE] stays as
        // written.
        String text = "::G.CMP Tit([USERNAME] %SUBSTR;[K1]abc;1;2 [NOPE]) Fun(F(TRE;X;Y) 1(;;[K1]))\n::I.SCH Nam(X)\n::G.SEZ Pos(Z)\n";
        JsonNode sch = executeFun("demo", "F(EXD;KS_203_01;INT.B64) 1(CN;CLI;7) P(text(" + Base64.getEncoder().encodeToString(text.getBytes()) + "))");
        // Reading stops at ::I.SCH, the first sub-scheda, so the ::G.SEZ after it adds no section
        // and only one section remains.
        assertEquals(1, sch.get("sections").size());
        JsonNode component = sch.get("sections").get(0).get("components").get(0);
        assertEquals("ann 7a [NOPE]", component.get("title").asText());
        assertEquals("F(TRE;X;Y) 1(;;7)", component.get("fun").asText());
    }

    @Test
    void errors() throws Exception {
        assertTrue(message(executeFun("demo", "F(EXD;*SCO;) 2(MB;SCP_SCH;NOPE)")).endsWith("Error while trying to read NOPE.sch"));
        // Without P(text(...)) INT.B64 has nothing to parse and answers its usage error.
        assertTrue(message(executeFun("demo", "F(EXD;KS_203_01;INT.B64)")).endsWith("requires P(text(<base64-encoded-sch-content>))"));
        String text = Base64.getEncoder().encodeToString("::G.XYZ".getBytes());
        // An instruction the parser does not know is named in the error.
        assertTrue(message(executeFun("demo", "F(EXD;KS_203_01;INT.B64) P(text(" + text + "))")).endsWith("Unknown instruction ::G.XYZ"));
    }
}

package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The saved setups of user ann for the matrix (GRA_MAT) of context ORD, kept in the in-memory MongoDB.
 */
class KS_203_05Test {
    private static final String KEY = "Str(GRA_MAT) Con(ORD)";

    @Test
    void setupsAreListedEditedCreatedSavedAndDeleted() throws Exception {
        JsonNode list = executeFun("demo", "F(EXB;KS_203_05;LIS.SET) P(" + KEY + ")");
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;KS_203_05) 4(;;SAVE) P(" + KEY + " CurrentSetup([*CurrentSetup])) G(NFIR)",
                list.get("buttons").get(2).get("fun").asText());
        assertEquals("{}", list.get("setup").toString());

        JsonNode panel = executeFun("demo", "F(INP;KS_203_05;*INIT) P(" + KEY + " AziExe(01))");
        assertEquals("ann", panel.get("rows").get(0).get("cells").get("USER").get("value").asText());
        JsonNode unnamed = executeFun("demo", "F(INP;KS_203_05;*UPDATE) P(" + KEY + " AziExe(01)) INPUT(AFTER(USER(ann) NAME()))");
        assertEquals("Il campo deve essere compilato", unnamed.get("rows").get(0).get("cells").get("NAME").get("data").get("error").asText());
        for (String name : List.of("wide", "narrow")) {
            JsonNode saved = executeFun("demo", "F(INP;KS_203_05;*UPDATE) P(" + KEY + " AziExe(01) CurrentSetup(Cols(" + name + ") Sort(A)))"
                    + " INPUT(BEFORE(USER(ann) NAME()) AFTER(NAME(" + name + ")))");
            assertEquals("Setup \"" + name + "\" creato", message(saved));
            assertEquals("CLOSE", saved.get("actions").get(0).get("exec").asText());
        }

        JsonNode setups = executeFun("demo", "F(EXB;KS_203_05;LIS.SET) P(" + KEY + ")").get("setup");
        assertEquals("{\"Cols\":\"wide\",\"Sort\":\"A\",\"Name\":\"wide\"}", setups.get("EXB.wide").toString());
        assertEquals("narrow", setups.get("EXB.narrow").get("Cols").asText());
        JsonNode edit = executeFun("demo", "F(EXB;KS_203_05;EDT.SET) P(" + KEY + ")");
        assertEquals(List.of("wide", "narrow"), edit.get("rows").findValues("NAME").stream().map(cell -> cell.get("value").asText()).toList());
        assertEquals("F(FBK;KS_203_05;DEL.SET) P(Str([STR]) Con([CON]) Name([NAME])) NOTIFY(*SUB)",
                edit.get("rows").get(0).get("cells").get("OP").get("fun").asText());

        assertEquals("Setup \"wide\" cancellato", message(executeFun("demo", "F(FBK;KS_203_05;DEL.SET) P(" + KEY + " Name(wide))")));
        JsonNode left = executeFun("demo", "F(EXB;KS_203_05;LIS.SET) P(" + KEY + ")").get("setup");
        assertEquals(1, left.size());
        assertTrue(left.has("EXB.narrow"));
    }

    @Test
    void panelWithoutActionIsEmptyAndTheSchedaOpensItsParts() throws Exception {
        assertEquals("{\"messages\":[]}", executeFun("demo", "F(INP;KS_203_05;*INIT) P(" + KEY + ")").toString());
        assertEquals("{\"messages\":[]}", executeFun("demo", "F(INP;KS_203_05;*UPDATE) P(" + KEY + ")").toString());
        JsonNode save = executeFun("demo", "F(EXD;*SCO;) 2(MB;SCP_SCH;KS_203_05) 4(;;SAVE) P(" + KEY + ")");
        assertTrue(save.toString().contains("F(INP;KS_203_05;) P(Str([Str]) Con([Con]) CurrentSetup([CurrentSetup]) AziExe(01))"), save.toString());
        JsonNode edit = executeFun("demo", "F(EXD;*SCO;) 2(MB;SCP_SCH;KS_203_05) 4(;;EDIT) P(" + KEY + ")");
        assertTrue(edit.toString().contains("F(EXB;KS_203_05;EDT.SET) P(Str([Str]) Con([Con]))"), edit.toString());
    }
}

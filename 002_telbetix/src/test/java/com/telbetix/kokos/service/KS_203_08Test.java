/*
 * Checks KS_203_08, which answers app-bar and drawer props for the device given in SS Device.
 * GET.BAR answers them as a table and GET.DRW as a tree. A device whose props file is absent
 * answers an error naming the path that was tried.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The UI props of the app demo, files public/demo/*.json that the stand-in ME serves (examples/me-std).
 */
class KS_203_08Test {

    @Test
    void appBarAndDrawerOfTheWeb() throws Exception {
        // Device W selects the web props: three columns, the title Demo and an INFO cell that
        // carries its FUN.
        JsonNode bar = executeFun("demo", "F(EXB;KS_203_08;GET.BAR) SS(Device(W))");
        assertEquals(3, bar.get("columns").size());
        assertEquals("Demo", bar.get("rows").get(0).get("cells").get("TITLE").get("value").asText());
        assertEquals("F(EXB;KS_191_06;DBG.INF)", bar.get("rows").get(0).get("cells").get("INFO").get("fun").asText());
        JsonNode drawer = executeFun("demo", "F(TRE;KS_203_08;GET.DRW) SS(Device(W))");
        assertEquals("Libraries", drawer.get("children").get(0).get("decode").asText());
        // The first child of the second drawer node opens the KS_203_02 list with FST EL.
        assertEquals("F(TRE;KS_203_02;CAR.LIS) INPUT(FST(EL))", drawer.get("children").get(1).get("children").get(0).get("fun").asText());
        // The drawer answer also carries the setup TRE Expanded Yes.
        assertEquals("Yes", drawer.get("setup").get("TRE").get("Expanded").asText());
    }

    @Test
    void missingPropsAreAnError() throws Exception {
        JsonNode answer = executeFun("demo", "F(EXB;KS_203_08;GET.BAR) SS(Device(M))");
        // Device M asks for appBarMobile.json, which is missing, so the answer is an error message
        // with gravity ERROR.
        assertEquals("Unable to retrieve J1;PATHFILE;public/demo/appBarMobile.json", message(answer));
        assertEquals("ERROR", answer.get("messages").get(0).get("gravity").asText());
    }
}

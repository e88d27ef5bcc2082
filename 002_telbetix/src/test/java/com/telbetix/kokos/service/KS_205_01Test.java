/*
 * Checks the ArgoCD functions of KS_205_01 for the application kokos-demo. It lists deployments,
 * restarts one and reads a manifest. It also lists, adds and removes microlisteners in the Helm
 * values and syncs the app. Cells are read through the values helper, and action FUNs are taken
 * from RESTART cells and run as given. The second test adds a listener and removes it again at the
 * end, so its steps depend on their order.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ArgoCD functions against the ArgoCD stand-in holding the application kokos-demo.
 */
class KS_205_01Test {

    @Test
    void deploymentsRestartAndManifest() throws Exception {
        // Deployments list kokos-me and then mail-orders, and each status is answered as a code.
        JsonNode rows = executeFun("demo", "F(EXB;KS_205_01;GET.DEP) 1(;;kokos-demo)").get("rows");
        assertEquals(List.of("kokos-me", "mail-orders"), values(rows, "DEPLOY"));
        assertEquals(List.of("000012", "000011"), values(rows, "STATUS"));
        // The RESTART cell holds a ready FUN with the app, deployment and namespace in objects 1
        // to 3.
        String restart = rows.get(0).get("cells").get("RESTART").get("fun").asText();
        assertEquals("F(FBK;KS_205_01;ROL.RES) 1(;;kokos-demo) 2(;;kokos-me) 3(;;default)", restart);
        // Running that FUN as it stands answers the trigger message.
        assertEquals("Rollout restart triggered for kokos-me", message(executeFun("demo", restart)));
        // mail-orders runs in the namespace listeners.
        assertEquals("Rollout restart triggered for mail-orders", message(executeFun("demo", rows.get(1).get("cells").get("RESTART").get("fun").asText())));
        // GET.MAN answers the manifest as text in data; it must name kokos-me and carry the
        // restartedAt annotation.
        String manifest = executeFun("demo", "F(FBK;KS_205_01;GET.MAN) 1(;;kokos-demo) 2(;;kokos-me)").get("data").asText();
        assertTrue(manifest.contains("\"name\":\"kokos-me\"") && manifest.contains("kubectl.kubernetes.io/restartedAt"), manifest);
        // An unknown deployment answers a failure message with gravity ERROR rather than throwing.
        JsonNode failed = executeFun("demo", "F(FBK;KS_205_01;ROL.RES) 1(;;kokos-demo) 2(;;nope)");
        assertEquals("Rollout restart failed for nope", message(failed));
        assertEquals("ERROR", failed.get("messages").get(0).get("gravity").asText());
    }

    @Test
    void microlistenersAreAddedAndRemovedInTheHelmValues() throws Exception {
        // At first mail-orders is the only listener, with claim mail-pvc.
        JsonNode listeners = executeFun("demo", "F(EXB;KS_205_01;GET.ML) 1(;;kokos-demo)").get("rows");
        assertEquals(List.of("mail-orders"), values(listeners, "NAME"));
        assertEquals(List.of("mail-pvc"), values(listeners, "VOL_CLM"));
        assertEquals(List.of("000011"), values(listeners, "HEALTH"));
        assertEquals("Rollout restart triggered for mail-orders", message(executeFun("demo", listeners.get(0).get("cells").get("RESTART").get("fun").asText())));

        // ADD.ML takes the listener's settings from INPUT and appends it after the existing ones,
        // as the next listing shows.
        assertEquals("Microlistener 'kep-line1' adding process completed.", message(executeFun("demo",
                "F(FBK;KS_205_01;ADD.ML) 1(;;kokos-demo) INPUT(NAME(kep-line1) ID(ML02) APP(demo) IMAGE(kepware-listener) TAG(2.1) VOLUMECLAIM(kep-pvc) VOLUMEPATH(/kep))")));
        listeners = executeFun("demo", "F(EXB;KS_205_01;GET.ML) 1(;;kokos-demo)").get("rows");
        assertEquals(List.of("mail-orders", "kep-line1"), values(listeners, "NAME"));
        assertEquals(List.of("mail-pvc", "kep-pvc"), values(listeners, "VOL_CLM"));
        // A second listener with the same name is refused even though its ID differs.
        assertTrue(message(executeFun("demo", "F(FBK;KS_205_01;ADD.ML) 1(;;kokos-demo) INPUT(NAME(kep-line1) ID(ML03) APP(demo) IMAGE(kepware-listener) TAG(2.1))"))
                .endsWith("Microlistener with name 'kep-line1' already exists."));
        // IMAGE(other) is refused as an invalid image, while kepware-listener was accepted above.
        assertTrue(message(executeFun("demo", "F(FBK;KS_205_01;ADD.ML) 1(;;kokos-demo) INPUT(NAME(x) ID(X) APP(demo) IMAGE(other) TAG(1))"))
                .endsWith("Invalid docker image."));

        // GET.APP lists kokos-demo first, with its SYNC code.
        JsonNode app = executeFun("demo", "F(EXB;KS_205_01;GET.APP)").get("rows").get(0).get("cells");
        assertEquals("kokos-demo", app.get("APP").get("value").asText());
        assertEquals("000011", app.get("SYNC").get("value").asText());
        assertEquals("Sync triggered for kokos-demo", message(executeFun("demo", "F(FBK;KS_205_01;SYNC.APP) 1(;;kokos-demo)")));
        // After SYNC.APP the SYNC code reads 000012 instead of 000011.
        assertEquals("000012", executeFun("demo", "F(EXB;KS_205_01;GET.APP)").get("rows").get(0).get("cells").get("SYNC").get("value").asText());

        // Removing kep-line1 brings the list back to mail-orders alone, the state the test started
        // from.
        assertEquals("Microlistener 'kep-line1' removal process completed.", message(executeFun("demo", "F(FBK;KS_205_01;DEL.ML) 1(;;kokos-demo) 2(;;kep-line1)")));
        assertEquals(List.of("mail-orders"), values(executeFun("demo", "F(EXB;KS_205_01;GET.ML) 1(;;kokos-demo)").get("rows"), "NAME"));
    }

    /**
     * Finds every cells object that holds the column and reads its value text in row order; rows
     * without that column are skipped.
     */
    private static List<String> values(JsonNode rows, String column) {
        return rows.findParents(column).stream().map(cells -> cells.get(column).get("value").asText()).toList();
    }
}

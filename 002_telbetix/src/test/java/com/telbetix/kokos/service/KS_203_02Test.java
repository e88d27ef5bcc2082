/*
 * Checks how KS_203_02 CAR.LIS turns a typed command in INPUT FST into the FUN of its first tree
 * node. The helper runs the service directly rather than through ExampleMe. It frames the output
 * with the printer's initialization and finalization, so the bytes read back as one
 * TelbetixDataTree.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KS_203_02Test {

    /**
     * Builds the FUN and runs KS_203_02 in a fresh ExecutionContext as user me, then returns the
     * fun of the first child. The initialization and finalization calls around execute complete
     * the printed structure that the reader parses.
     */
    static String spotlight(String command) throws Throwable {
        Fun fun = Fun.fromString("F(TRE;KS_203_02;CAR.LIS) INPUT(FST(" + command + "))");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter();
        printer.printTelbetixDataStructureInitialization(out, fun);
        new KS_203_02().execute(fun, new ExecutionContext(), out, printer, "me");
        printer.printTelbetixDataStructureFinalization(out, fun);
        return ObjectMapperWrapper.getReader().readValue(out.toByteArray(), TelbetixDataTree.class).getChildren().getFirst().getFun();
    }

    @Test
    void commandsTurnIntoTheirFun() throws Throwable {
        // sch with a name opens that scheda, upper-cased. jardis maps to scheda KS_191_06. EDT
        // with a type and a name opens the object as object 1. A FUN is kept as given, and an
        // unknown command yields an empty fun.
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;ABC)", spotlight("sch abc"));
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;KS_191_06)", spotlight("jardis"));
        assertEquals("F(EXD;*SCO;) 1(MB;SCP_LAY;X1)", spotlight("EDT SCP_LAY X1"));
        assertEquals("F(EXB;KS_203_03;LAY) 2(;;L1)", spotlight("F(EXB;KS_203_03;LAY) 2(;;L1)"));
        assertEquals("", spotlight("unknown"));
    }

    @Test
    void wrongEditCommandFails() {
        // EDT without a name throws instead of yielding an empty fun.
        assertThrows(Exception.class, () -> spotlight("EDT SCP_LAY"));
    }
}

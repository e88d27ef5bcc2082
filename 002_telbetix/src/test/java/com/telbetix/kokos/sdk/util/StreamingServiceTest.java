/*
 * Checks that a KokosService writing columns, rows, messages, nodes and setup piece by piece
 * through a TelbetixDataStructurePrinter yields JSON that reads back into the same
 * TelbetixDataTable or TelbetixDataTree. The run helper drives the printer in the order
 * initialization, execute, finalization, and puts finalization in a finally block so the envelope
 * is closed even when the service throws. The constants COLUMNS, ROW1, ROW2 and MESSAGE are
 * written by TestService and also used to build the expected structures, so each comparison relies
 * on the model classes' equals.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A service writes through the printer as ServiceCaller runs it: initialization, execute,
 * finalization; the JSON reads back into the structure written.
 */
class StreamingServiceTest {

    /**
     * The second column is hidden and is written through writeDataColumns, while the first is
     * written alone; both must land in one columns array in this order.
     */
    static final List<TelbetixDataColumn> COLUMNS = List.of(
            TelbetixDataColumnBuilder.builder().name("COD").title("Code").obj("CNCLI").build(),
            TelbetixDataColumnBuilder.builder().name("DES").title("Description").visible(false).build());
    /**
     * The description cell carries non-ASCII letters, embedded quotes and a data map, so the round
     * trip checks escaping and UTF-8 handling as well as structure.
     */
    static final TelbetixDataRow ROW1 = TelbetixDataRowBuilder.builder()
            .cell("COD", TelbetixDataCellBuilder.builder().value("0001").obj("CN", "CLI").fun("F(EXD;*SCO;) 1(CN;CLI;0001)").build())
            .cell("DES", TelbetixDataCellBuilder.builder().value("Ünïcode \"quoted\"").editable(true).data(Map.of("width", 3)).build())
            .build();
    static final TelbetixDataRow ROW2 = TelbetixDataRowBuilder.builder()
            .cell("COD", TelbetixDataCellBuilder.builder().value("0002").build()).build();
    static final TelbetixMessage MESSAGE = TelbetixMessageBuilder.builder().message("done")
            .gravity(TelbetixMessage.TelbetixMessageGravity.INFO).mode(TelbetixMessage.TelbetixMessageMode.TN).build();

    static TelbetixDataNode node(String value) {
        return TelbetixDataNodeBuilder.builder().value(value).obj("J1", "FUN").build();
    }

    public static class TestService extends KokosService {
        @ServiceMethod("TAB")
        public void table(Fun fun, ExecutionContext context) {
            // A message written between two column writes must not split the columns: the expected
            // table has both columns in order and the message in its own list.
            writeDataColumn(COLUMNS.get(0));
            writeMessage(MESSAGE);
            writeDataColumns(COLUMNS.subList(1, 2));
            writeDataRow(ROW1);
            writeDataRow(ROW2);
        }

        @ServiceMethod("TRE")
        public void tree(Fun fun, ExecutionContext context) {
            // The boolean opens a node for children: A opens, B is a leaf under A, C opens under
            // A, D is a leaf under C, the two closures end C and then A, and E is a second
            // top-level node, as the expected tree in the second test shows.
            writeDataNode(node("A"), true);
            writeDataNode(node("B"), false);
            writeDataNode(node("C"), true);
            writeDataNode(node("D"), false);
            writeDataNodeClosure();
            writeDataNodeClosure();
            writeDataNode(node("E"), false);
            // The setup and the message written after the nodes read back into the tree's setup
            // and messages, not into any node.
            writeSetup(TelbetixSetupBuilder.builder().componentSetup("TRE", Map.of("Expanded", "Yes")).build());
            writeMessage(MESSAGE);
        }

        @ServiceMethod("ERR")
        public void failing(Fun fun, ExecutionContext context) throws Exception {
            // A and B are both left open when the exception is thrown, so finalization has to
            // close them for the JSON to parse; the third test expects B inside A.
            writeDataNode(node("A"), true);
            writeDataNode(node("B"), true);
            throw new Exception("broken");
        }
    }

    /**
     * Runs as ServiceCaller does: an exception becomes an ERROR message inside the envelope.
     */
    static String run(String funText) throws Exception {
        Fun fun = Fun.fromString(funText);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TelbetixDataStructurePrinter printer = TelbetixDataStructurePrinterManager.createPrinter(false, ApiVersion.V2);
        printer.printTelbetixDataStructureInitialization(out, fun);
        try {
            new TestService().execute(fun, new ExecutionContext(), out, printer, "me");
        } catch (Throwable e) {
            // The exception text becomes an ERROR message inside the envelope; with a single cause
            // the test expects exactly "broken".
            printer.printMessage(TelbetixMessageBuilder.builder().message(ExceptionUtils.concatenateAllCause(e))
                    .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).build());
        } finally {
            printer.printTelbetixDataStructureFinalization(out, fun);
        }
        // Decoding as UTF-8 matches the bytes written, so the "Ü" in ROW1 compares equal after
        // reading back.
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void columnsRowsAndMessagesReadBackIntoTheTable() throws Exception {
        TelbetixDataTable expected = new TelbetixDataTable();
        expected.getColumns().addAll(COLUMNS);
        expected.getRows().addAll(List.of(ROW1, ROW2));
        expected.getMessages().add(MESSAGE);

        String json = run("F(EXB;TestService;TAB)");

        assertEquals(expected, ObjectMapperWrapper.getReader().readValue(json, TelbetixDataTable.class));
    }

    @Test
    void nestedNodesAndSetupReadBackIntoTheTree() throws Exception {
        TelbetixDataNode a = node("A");
        TelbetixDataNode c = node("C");
        c.getChildren().add(node("D"));
        a.getChildren().addAll(List.of(node("B"), c));
        TelbetixSetup setup = new TelbetixSetup();
        setup.setComponentSetup("TRE", Map.of("Expanded", "Yes"));
        TelbetixDataTree expected = new TelbetixDataTree();
        // Top level holds A, with B and C under it and D under C, and then E.
        expected.getChildren().addAll(List.of(a, node("E")));
        expected.setSetup(setup);
        expected.getMessages().add(MESSAGE);

        String json = run("F(TRE;TestService;TRE)");

        assertEquals(expected, ObjectMapperWrapper.getReader().readValue(json, TelbetixDataTree.class));
    }

    @Test
    void failureInsideOpenNodesStillGivesAWholeAnswer() throws Exception {
        // The answer of the failing service must still parse as a whole tree, with the error
        // message after the nodes.
        TelbetixDataTree tree = ObjectMapperWrapper.getReader().readValue(run("F(TRE;TestService;ERR)"), TelbetixDataTree.class);

        assertEquals("B", tree.getChildren().getFirst().getChildren().getFirst().getValue());
        assertEquals("broken", tree.getMessages().getFirst().getMessage());
        assertEquals(TelbetixMessage.TelbetixMessageGravity.ERROR, tree.getMessages().getFirst().getGravity());
    }

    @Test
    void undeclaredFunctionFails() {
        Fun fun = Fun.fromString("F(EXB;TestService;NONE)");
        // A plain printer is initialized as run does, but the call is expected to fail before
        // anything is written.
        TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter();
        printer.printTelbetixDataStructureInitialization(new ByteArrayOutputStream(), fun);

        KokosException e = assertThrows(KokosException.class,
                () -> new TestService().execute(fun, new ExecutionContext(), new ByteArrayOutputStream(), printer, "me"));
        // The exception names the missing method value, so the caller can see which function was
        // not declared.
        assertTrue(e.getMessage().contains("NONE"));
    }
}

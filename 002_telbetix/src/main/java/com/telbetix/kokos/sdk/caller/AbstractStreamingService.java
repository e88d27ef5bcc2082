/*
 * Gives services protected write methods, each passing one piece of an answer (columns, rows, tree
 * nodes, buttons, setup, messages, layout, scheda, raw data or actions) straight to the shared
 * printer. Output therefore goes out piece by piece as the service calls these methods, in the
 * order it calls them.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.util.List;

/**
 * A service that writes its answer through the printer while it runs, on the stream the printer
 * was started on.
 */
public abstract class AbstractStreamingService {
    /**
     * Null until a subclass assigns it; KokosService.execute sets it together with printer before
     * invoking the service method.
     */
    protected OutputStream out;
    /**
     * Every write method dereferences this, so calling one before it is set throws
     * NullPointerException.
     */
    protected TelbetixDataStructurePrinter printer;

    protected void writeDataColumn(TelbetixDataColumn column) {
        printer.printDataColumn(column);
    }

    protected void writeDataColumns(List<TelbetixDataColumn> columns) {
        // Prints the columns one at a time in list order, the same as calling writeDataColumn for
        // each.
        columns.forEach(printer::printDataColumn);
    }

    protected void writeDataRow(TelbetixDataRow row) {
        printer.printDataRow(row);
    }

    /**
     * With hasChildren the node stays open: the nodes written next are its children, up to
     * writeDataNodeClosure.
     */
    protected void writeDataNode(TelbetixDataNode node, boolean hasChildren) {
        printer.printDataNode(node, hasChildren);
    }

    /**
     * Each writeDataNode call with hasChildren true needs one matching call here, or the nodes
     * written after it stay nested under it.
     */
    protected void writeDataNodeClosure() {
        printer.printDataNodeClosure();
    }

    protected void writeButtons(List<TelbetixDataNode> buttons) {
        printer.printButtons(buttons);
    }

    protected void writeSetup(TelbetixSetup setup) {
        printer.printSetup(setup);
    }

    protected void writeMessage(TelbetixMessage message) {
        printer.printMessage(message);
    }

    protected void writeLayout(TelbetixLayout layout) {
        printer.printLayout(layout);
    }

    protected void writeSch(TelbetixSch sch) {
        printer.printSch(sch);
    }

    protected void writeRawData(String data) {
        printer.printRawData(data);
    }

    protected void writeAction(TelbetixAction action) {
        printer.printAction(action);
    }
}

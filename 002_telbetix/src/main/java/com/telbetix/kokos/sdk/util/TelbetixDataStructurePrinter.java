/*
 * Callers must start with printTelbetixDataStructureInitialization, then mix column, row, node and
 * property calls in the order they should appear, and end with
 * printTelbetixDataStructureFinalization. Between calls the instance keeps the stream, the open
 * arrays and the pending actions and messages; initialization resets all of them, so a printer can
 * serve one answer after another. Example: init, two columns, setup, finalization writes
 * {"columns":[c1,c2],"setup":{…},"messages":[]}.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Writes the answer of a FUN as one JSON object while the service runs: columns, rows and nodes
 * go out as they come, each kind in its array ("columns", "rows", "children"); a node with
 * children stays open, its children inside it, until its closure. Setup, buttons, raw data and
 * the fields of a layout or scheda are properties of the object. Actions and messages are kept
 * and written last, before the closing brace, when the stream is flushed.
 */
public class TelbetixDataStructurePrinter {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Set by initialization; every write goes to this stream.
     */
    private OutputStream out;
    /**
     * True until the first top-level property is written; decides whether the next property is
     * preceded by a comma.
     */
    private boolean firstProperty;
    /**
     * Name of the top-level array now open, or null; another element of the same kind continues
     * it, another kind closes it and opens a new property.
     */
    private String openArray;
    /**
     * One entry per open array (the top one, then one per open node): whether it is still empty.
     */
    private final Deque<Boolean> openArrays = new ArrayDeque<>();
    /**
     * Held until finalization, which writes actions only when this list is non-empty and messages
     * always, even as an empty array.
     */
    private final List<TelbetixAction> actions = new ArrayList<>();
    private final List<TelbetixMessage> messages = new ArrayList<>();

    public static byte[] utf8Encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Resets every piece of state before writing the opening brace, so leftovers from an earlier
     * answer don't leak into this one.
     */
    public void printTelbetixDataStructureInitialization(OutputStream out, Fun fun) {
        this.out = out;
        firstProperty = true;
        openArray = null;
        openArrays.clear();
        actions.clear();
        messages.clear();
        write("{");
    }

    public void printTelbetixDataStructureFinalization(OutputStream out, Fun fun) {
        // Closes any open node and the top array first, so actions and messages land as properties
        // of the outer object.
        closeArrays();
        if (!actions.isEmpty()) {
            property("actions", json(actions));
        }
        property("messages", json(messages));
        write("}");
        try {
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void printDataColumn(TelbetixDataColumn column) {
        element("columns", json(column));
    }

    public void printDataRow(TelbetixDataRow row) {
        element("rows", json(row));
    }

    public void printDataNode(TelbetixDataNode node, boolean hasChildren) {
        if (!hasChildren) {
            element("children", json(node));
            return;
        }
        // Serializes the node to a tree and removes its children, since those are streamed one by
        // one by later calls.
        ObjectNode tree = MAPPER.valueToTree(node);
        tree.remove("children");
        String text = tree.toString();
        // Drops the closing brace and opens the children array inside the node: {"value":"A"}
        // becomes {"value":"A","children":[, and an empty node {} becomes {"children":[ with no
        // comma.
        element("children", text.substring(0, text.length() - 1) + (tree.isEmpty() ? "" : ",") + "\"children\":[");
        // Pushed after element has marked the parent array non-empty; true means this node's
        // children array is still empty, so its first child gets no comma.
        openArrays.push(true);
    }

    public void printDataNodeClosure() {
        // Pops the node's own array; the parent's flag below it is already false.
        openArrays.pop();
        write("]}");
    }

    public void printSetup(TelbetixSetup setup) {
        property("setup", json(setup));
    }

    public void printButtons(List<TelbetixDataNode> buttons) {
        property("buttons", json(buttons));
    }

    public void printLayout(TelbetixLayout layout) {
        // Each field of the layout becomes a separate top-level property, closing any open array
        // first.
        printProperties(MAPPER.valueToTree(layout));
    }

    public void printSch(TelbetixSch sch) {
        ObjectNode tree = MAPPER.valueToTree(sch);
        // Removed so the object has a single messages key, the one finalization writes.
        tree.remove("messages");
        printProperties(tree);
    }

    public void printRawData(String data) {
        property("data", json(data));
    }

    public void printAction(TelbetixAction action) {
        actions.add(action);
    }

    public void printMessage(TelbetixMessage message) {
        messages.add(message);
    }

    private void printProperties(ObjectNode tree) {
        tree.properties().forEach(entry -> property(entry.getKey(), entry.getValue().toString()));
    }

    private void element(String array, String text) {
        // While a node is open (more than one entry) every element goes into that node's children
        // array, whatever array is named; only at top level does a change of kind open a new
        // array.
        if (openArrays.size() <= 1 && !array.equals(openArray)) {
            property(array, "[");
            openArray = array;
            openArrays.push(true);
        }
        // Pops the flag to choose the comma: true means nothing written yet in this array; false
        // is pushed back afterwards.
        write(openArrays.pop() ? text : "," + text);
        openArrays.push(false);
    }

    private void closeArrays() {
        // Closes open nodes innermost first, then the top array; since property calls this, a
        // property never ends up inside an array.
        while (openArrays.size() > 1) {
            printDataNodeClosure();
        }
        if (!openArrays.isEmpty()) {
            openArrays.pop();
            write("]");
        }
        openArray = null;
    }

    private void property(String name, String value) {
        closeArrays();
        // json(name) quotes and escapes the key.
        write((firstProperty ? "" : ",") + json(name) + ":" + value);
        firstProperty = false;
    }

    /**
     * Jackson's JsonProcessingException is an IOException, so any serialization failure surfaces
     * as UncheckedIOException.
     */
    private static String json(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each piece is encoded and written at once; no buffering happens here.
     */
    private void write(String text) {
        try {
            out.write(utf8Encode(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Turns a SCP_SET script into the answer prototype by two routes that meet in one form. The text
 * reader parses each "::" line into a Statement and nests Nod statements using a stack of the last
 * open node per level. The XML reader maps each DOM element, recursively, to a Statement holding
 * its attributes and child elements. Both hand the top-level list to build, which fills a table
 * and a tree side by side and returns the one the FUN component asks for.
 */
package com.telbetix.kokos.dsl.scpset;

import com.telbetix.kokos.dsl.config.KokosScpConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the prototype of a component from the SCP_SET script named by the K of object 2: a table
 * (FUN component EXB) from its columns and rows, a tree (TRE) from its nodes; any other component
 * gets a bare structure. The script <name>.set has one statement a line:
 * <pre>
 * ::Col Nam="COD" Txt="Code" Ogg="CNCLI"   a column (Ogg: the object class, type and parameter)
 * ::Row COD="A01" DES="First"             a row, a cell per column named
 * ::Nod Cod="A" Txt="Root" Ogg="CNCLI" Lev="2" Fun="F(..)"   a node; one of level n goes under the
 *                                         last node of level n-1 (level 1 when missing)
 * </pre>
 * Its XML form <name>.xml holds the same statements as elements of a root element, nodes nested.
 */
public class ScpSetInterpreter {

    /**
     * Shared form of a statement from either source: build reads name and attributes of the
     * top-level statements, and node follows children only for Nod.
     */
    private record Statement(String name, Map<String, String> attributes, List<Statement> children) {
    }

    public static TelbetixDataStructure buildTelbetixDataStructure(Fun fun, ExecutionContext context) throws Exception {
        List<Statement> statements = new ArrayList<>();
        // Stack of open nodes where index i holds the last node of level i+1, so after trimming, a
        // new node's parent is the last entry.
        List<Statement> lastNodes = new ArrayList<>();
        for (String line : Files.readAllLines(findScript(fun, context, ".set"))) {
            // Trimmed first, so indented statements still count; any line not starting with :: is
            // skipped, blank ones included.
            line = line.trim();
            if (!line.startsWith("::")) {
                continue;
            }
            int space = line.indexOf(' ');
            // The name runs from after :: to the first space, e.g. ::Row COD="A01" gives Row with
            // the rest parsed as attributes; a bare ::Col has no attributes.
            Statement statement = new Statement(line.substring(2, space < 0 ? line.length() : space),
                    RegexManager.parseKeyValueBetweenQuotes(space < 0 ? "" : line.substring(space)), new ArrayList<>());
            if (statement.name().equals("Nod")) {
                // Lev is clamped to 1 through the open levels plus one, so no level can be
                // skipped: with two nodes open, Lev="5" becomes 3 and Lev="0" becomes 1. A
                // non-numeric Lev throws NumberFormatException.
                int level = Math.max(1, Math.min(Integer.parseInt(statement.attributes().getOrDefault("Lev", "1")), lastNodes.size() + 1));
                // Drops the open nodes at this level and deeper: for level 3 with two open nothing
                // goes, and for level 1 the whole stack empties.
                lastNodes.subList(level - 1, lastNodes.size()).clear();
                (level == 1 ? statements : lastNodes.getLast().children()).add(statement);
                // The node becomes the open one of its level, ready to take later deeper nodes.
                lastNodes.add(statement);
            } else {
                statements.add(statement);
            }
        }
        return build(fun, statements);
    }

    public static TelbetixDataStructure buildTelbetixDataStructureFromXml(Fun fun, ExecutionContext context) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(findScript(fun, context, ".xml").toFile()).getDocumentElement();
        // The root element is only a container; its child elements are the statements.
        return build(fun, children(root));
    }

    private static List<Statement> children(Element element) {
        List<Statement> statements = new ArrayList<>();
        // Text, comment and whitespace nodes between elements fail the Element check and are
        // skipped.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child) {
                Map<String, String> attributes = new LinkedHashMap<>();
                NamedNodeMap map = child.getAttributes();
                for (int i = 0; i < map.getLength(); i++) {
                    attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
                }
                statements.add(new Statement(child.getTagName(), attributes, children(child)));
            }
        }
        return statements;
    }

    private static Path findScript(Fun fun, ExecutionContext context, String extension) throws Exception {
        String name = fun.getObj2().getK();
        Path folder = Paths.get(KokosScpConfiguration.SCP_SET_SOURCE_PATH);
        Path relativePath = folder.resolve(name + extension).normalize();
        // A name that normalizes outside the SCP_SET folder, such as one starting with ../, fails
        // the startsWith check and gets the same not-found exception as a missing file.
        Path filePath = relativePath.startsWith(folder) ? SourceManager.findFilePath(context.getApp().getLibraries(), relativePath) : null;
        if (filePath == null) {
            throw new Exception("Script " + name + extension + " not found");
        }
        return filePath;
    }

    private static TelbetixDataStructure build(Fun fun, List<Statement> statements) {
        TelbetixDataTable table = new TelbetixDataTable();
        // Both structures are filled whatever the component; only the one chosen at the end is
        // returned.
        TelbetixDataTree tree = new TelbetixDataTree();
        for (Statement statement : statements) {
            Map<String, String> attributes = statement.attributes();
            switch (statement.name()) {
                // When Txt is missing, Nam doubles as the column title.
                case "Col" -> table.getColumns().add(TelbetixDataColumnBuilder.builder().name(attributes.get("Nam"))
                        .title(attributes.getOrDefault("Txt", attributes.get("Nam"))).obj(attributes.get("Ogg")).build());
                case "Row" -> {
                    TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
                    // A row gets one cell per column declared before it, so Col statements must
                    // come before Row ones; attributes naming no column are dropped, and columns
                    // with no attribute get an empty string.
                    for (TelbetixDataColumn column : table.getColumns()) {
                        row.cell(column.getName(), TelbetixDataCellBuilder.builder().obj(column.getObj())
                                .value(attributes.getOrDefault(column.getName(), "")).build());
                    }
                    table.getRows().add(row.build());
                }
                // Only top-level Nod statements are added here; deeper ones arrive through node's
                // recursion.
                case "Nod" -> tree.getChildren().add(node(statement));
                default -> {
                }
            }
        }
        return switch (fun.getComponent()) {
            case "EXB" -> table;
            case "TRE" -> tree;
            // Any other component gets an empty structure, and everything parsed is discarded.
            default -> new TelbetixDataStructure();
        };
    }

    private static TelbetixDataNode node(Statement statement) {
        TelbetixDataNode node = TelbetixDataNodeBuilder.builder().value(statement.attributes().get("Cod"))
                .decode(statement.attributes().get("Txt")).fun(statement.attributes().get("Fun")).build();
        node.setObj(TelbetixDataObj.fromObjectClass(statement.attributes().get("Ogg")));
        // Children that are not Nod elements, which the XML form can hold, are ignored.
        statement.children().stream().filter(child -> child.name().equals("Nod")).forEach(child -> node.getChildren().add(node(child)));
        return node;
    }
}

/*
 * Returns the props of two UI components, an app bar as a table and a side bar as a tree, by
 * loading a stored JSON file through another FUN. Each public function passes its UiComponent
 * constant to handleComponentProps. That method builds a FUN from DAM_FUN_TEMPLATE, reads the
 * Base64 cell of the first returned row, decodes it and maps the JSON to the component's structure
 * class. The constant then writes the result in its own shape. Any failure while loading is logged
 * and reported as an error message.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_203_08", description = "Exposes FUNs to retrieve WebupJS UI components' props")
public class KS_203_08 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_203_08.class.getName());
    /**
     * The three %s slots are filled with the app, the component name and the device suffix. For
     * example, app X with sideBar on a web device gives public/X/sideBarWeb.json.
     */
    private static final String DAM_FUN_TEMPLATE = "F(EXB;JA_00_05;GET.B64) 1(J1;PATHFILE;public/%s/%s%s.json)";
    private static final String BASE64_COLUMN = "B64C05";
    private static final String WEB_DEVICE = "W";
    private static final String WEB_SUFFIX = "Web";
    private static final String MOBILE_SUFFIX = "Mobile";
    /**
     * Built once and shared by all calls. Unknown JSON properties make the read fail, so a props
     * file with a field the target class lacks ends in the error message rather than a partial
     * load.
     */
    private static final ObjectMapper MAPPER = createObjectMapper();

    /**
     * Each constant ties a file name prefix and a target structure type to the writer that emits
     * that type. A new component needs all three.
     */
    private enum UiComponent {
        APP_BAR("appBar", TelbetixDataStructureType.EXB) {
            @Override
            void write(KS_203_08 service, TelbetixDataStructure data) throws Exception {
                service.writeTable(data.asTelbetixDataTable());
            }
        },
        SIDE_BAR("sideBar", TelbetixDataStructureType.TRE) {
            @Override
            void write(KS_203_08 service, TelbetixDataStructure data) throws Exception {
                service.writeTree(data.asTelbetixDataTree());
            }
        };

        private final String componentName;
        private final TelbetixDataStructureType structureType;

        UiComponent(String componentName, TelbetixDataStructureType structureType) {
            this.componentName = componentName;
            this.structureType = structureType;
        }

        abstract void write(KS_203_08 service, TelbetixDataStructure data) throws Exception;
    }

    @DocsServiceMethod(component = "EXB", function = "GET.BAR", description = "Retrieves AppBar props")
    @ServiceMethod("GET.BAR")
    public void getAppBarProps(Fun fun, ExecutionContext context) throws Exception {
        handleComponentProps(UiComponent.APP_BAR, fun, context);
    }

    @DocsServiceMethod(component = "TRE", function = "GET.DRW", description = "Retrieves Drawer/SideBar props")
    @ServiceMethod("GET.DRW")
    public void getDrawerProps(Fun fun, ExecutionContext context) throws Exception {
        handleComponentProps(UiComponent.SIDE_BAR, fun, context);
    }

    /**
     * Exceptions from loading are caught and reported with the file path; data then stays null, so
     * nothing else is written. Exceptions thrown while writing the data are not caught here.
     */
    private void handleComponentProps(UiComponent component, Fun fun, ExecutionContext context) throws Exception {
        String device = fun.getFunSS().getDevice();
        String app = context.getUser().getApp();
        TelbetixDataStructure data = null;
        try {
            data = loadStaticComponentProps(component, context, device);
        } catch (Exception e) {
            String pathString = String.format("J1;PATHFILE;public/%s/%s%s.json", app, component.componentName, getDeviceSuffix(device));
            LOGGER.error("KS_203_08 exception:", e);
            writeMessage("Unable to retrieve " + pathString, TelbetixMessage.TelbetixMessageGravity.ERROR, TelbetixMessage.TelbetixMessageMode.HH);
        }
        if (data != null) {
            component.write(this, data);
        }
    }

    private TelbetixDataStructure loadStaticComponentProps(UiComponent component, ExecutionContext context, String device) throws Exception {
        String funString = String.format(DAM_FUN_TEMPLATE, context.getUser().getApp(), component.componentName, getDeviceSuffix(device));
        TelbetixDataTable dt = context.executeFun(Fun.fromString(funString), TelbetixDataTable.class);
        // A response with no rows becomes an exception, so the caller reports it instead of
        // getFirst failing.
        if (dt.getRows().isEmpty()) {
            throw new Exception("Empty response retrieving props for component " + component.componentName);
        }
        String base64Value = dt.getRows().getFirst().getCells().get(BASE64_COLUMN).getValue().toString();
        byte[] decodedBytes = Base64.getDecoder().decode(base64Value);
        String json = new String(decodedBytes);
        return MAPPER.readValue(json, component.structureType.getManagementClass());
    }

    private void writeTable(TelbetixDataTable dataTable) throws Exception {
        writeDataColumns(dataTable.getColumns());
        for (TelbetixDataRow row : dataTable.getRows()) {
            writeDataRow(row);
        }
    }

    private void writeTree(TelbetixDataTree dataTree) throws Exception {
        writeDataColumns(dataTree.getColumns());
        writeDataNodes(dataTree.getChildren());
        writeSetup(dataTree.getSetup());
    }

    /**
     * Writes the tree depth-first. A node with children is written, then its children recursively,
     * then a closure marker. A leaf gets no closure, and a null or empty list writes nothing.
     */
    private void writeDataNodes(List<TelbetixDataNode> nodes) throws Exception {
        if (nodes == null) return;
        for (TelbetixDataNode node : nodes) {
            List<TelbetixDataNode> children = node.getChildren();
            boolean hasChildren = children != null && !children.isEmpty();
            writeDataNode(node, hasChildren);
            if (hasChildren) {
                writeDataNodes(children);
                writeDataNodeClosure();
            }
        }
    }

    private void writeMessage(String message, TelbetixMessage.TelbetixMessageGravity gravity, TelbetixMessage.TelbetixMessageMode mode) throws Exception {
        TelbetixMessage telbetixMessage = new TelbetixMessage();
        telbetixMessage.setMessage(message);
        telbetixMessage.setGravity(gravity);
        telbetixMessage.setMode(mode);
        writeMessage(telbetixMessage);
    }

    /**
     * Only W, compared ignoring case, selects Web. Every other device value, including null,
     * selects Mobile.
     */
    private String getDeviceSuffix(String device) {
        return WEB_DEVICE.equalsIgnoreCase(device) ? WEB_SUFFIX : MOBILE_SUFFIX;
    }

    private static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        return mapper;
    }
}

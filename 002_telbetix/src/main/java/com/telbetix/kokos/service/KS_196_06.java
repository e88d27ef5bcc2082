/*
 * Runs a script through ScpSetInterpreter and writes the resulting structure back to the caller.
 * WRK.SCP builds the structure from the Fun and the context; WRK.SXM uses the interpreter's XML
 * entry point. A table is written as its columns, then each of its rows in order. A tree is
 * written as its top-level children, each passed to writeDataNode with false.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dsl.scpset.ScpSetInterpreter;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;

public class KS_196_06  extends KokosService {

    @ServiceMethod("WRK.SCP")
    public void workScript(Fun fun, ExecutionContext context) throws Exception {
        TelbetixDataStructure data = ScpSetInterpreter.buildTelbetixDataStructure(fun, context);

        // Columns are written before the rows, and the rows follow in the table's own order.
        if (data instanceof TelbetixDataTable) {
            this.writeDataColumns(((TelbetixDataTable)data).getColumns());
            for (TelbetixDataRow row : ((TelbetixDataTable)data).getRows()) {
                this.writeDataRow(row);
            }
        } else if (data instanceof TelbetixDataTree) {
            for (TelbetixDataNode node : ((TelbetixDataTree)data).getChildren()) {
                this.writeDataNode(node, false);
            }
        } else {
            // A null result also lands here, because instanceof is false for null. The message
            // names the Fun's component, not the structure's type.
            throw new Exception("Prototypes with TelbetixDataStructure " + fun.getComponent() + " not implemented yet");
        }
    }

    @ServiceMethod("WRK.SXM")
    public void workScriptXml(Fun fun, ExecutionContext context) throws Exception {
        TelbetixDataStructure data =
                ScpSetInterpreter.buildTelbetixDataStructureFromXml(fun, context);

        if (data instanceof TelbetixDataTable) {
            this.writeDataColumns(((TelbetixDataTable)data).getColumns());
            for (TelbetixDataRow row : ((TelbetixDataTable)data).getRows()) {
                this.writeDataRow(row);
            }
        } else if (data instanceof TelbetixDataTree) {
            // Only the direct children are passed; each call receives its whole node.
            for (TelbetixDataNode node : ((TelbetixDataTree)data).getChildren()) {
                this.writeDataNode(node, false);
            }
        } else {
            throw new Exception("Prototypes with TelbetixDataStructure " + fun.getComponent() + " not implemented yet");
        }
    }
}

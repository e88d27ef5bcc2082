/*
 * Waits the number of seconds given by Delay in INPUT, then builds a structure with
 * ScpSetInterpreter. A table is written as columns then rows, and a tree as its top-level nodes;
 * any other result, null included, throws.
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
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class KS_196_12 extends KokosService {

    @ServiceMethod("WRK.SCP")
    public void workScript(Fun fun, ExecutionContext context) throws Exception {
        Map<String, String> input= RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
        // This map is not wrapped case-insensitively, so only the key Delay matches. A missing key
        // gives 0 and no wait; a non-numeric value throws NumberFormatException before any output.
        int delay = Integer.parseInt(input.getOrDefault("Delay","0"));
        // Multiplying by 1000L makes the product a long, so large second counts cannot overflow
        // int; for example, Delay(3) sleeps 3000 ms. A negative value makes Thread.sleep throw
        // IllegalArgumentException.
        Thread.sleep(delay*1000L);
        TelbetixDataStructure data = ScpSetInterpreter.buildTelbetixDataStructure(fun, context);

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
            throw new Exception("Prototypes with TelbetixDataStructure " + fun.getComponent() + " not implemented yet");
        }
    }
}

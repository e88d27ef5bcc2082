/*
 * Turns a short typed command into a Fun string and returns it as a single tree node. INPUT is
 * expected to have the form FST(command). The substring call needs at least five characters, or it
 * throws StringIndexOutOfBoundsException. The command is matched, in order, against a literal F(
 * Fun, SCH, STRDBG or JARDIS, BATCH or WRKJOBSCDE, EDT and EL. The first match sets the node's
 * fun.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

@DocsService(name = "KS_203_02", description = "Spotlight service")
public class KS_203_02 extends KokosService {
    /**
     * The %s receives the Scheda name. For input sch abc, the result is F(EXD;*SCO;)
     * 2(MB;SCP_SCH;ABC).
     */
    private static final String SCH_CMD_FUN_PATTERN = "F(EXD;*SCO;) 2(MB;SCP_SCH;%s)";
    /**
     * The two %s slots take the EDT command's second and third words, with their case unchanged.
     */
    private static final String EDT_CMD_FUN_PATTERN = "F(EXD;*SCO;) 1(MB;%s;%s)";

    @ServiceMethod("CAR.LIS")
    @DocsServiceMethod(component = "TRE",
                       function = "CAR.LIS",
                       description = "Returns the relative FUN of the commnad",
                       input =  {
                                    @DocsServiceParam(optional = false, param = "FST", description = "command")
                                })
    public void spotlightService(Fun fun, ExecutionContext context) throws Exception {
        // Strips the "FST(" prefix and the closing bracket from the input
        String input = fun.getINPUT().substring(4, fun.getINPUT().length()-1).trim();
        // Stays empty when no rule matches, and the node is still written with an empty fun.
        String exec  = "";

        // The tests run in this order, so a command starting with F( is passed through verbatim
        // even if it also fits a later rule.
        if(input.startsWith("F(")) {
            exec = input;
        } else if(input.toUpperCase().startsWith("SCH ")) {
            exec = String.format(SCH_CMD_FUN_PATTERN, input.substring(4).toUpperCase());

        } else if (input.equalsIgnoreCase("STRDBG") || input.equalsIgnoreCase("JARDIS")) {
            exec = String.format(SCH_CMD_FUN_PATTERN, "KS_191_06");

        } else if (input.toUpperCase().startsWith("BATCH") || input.toUpperCase().startsWith("WRKJOBSCDE")) {
            exec = String.format(SCH_CMD_FUN_PATTERN, "BATCH");

        } else if(input.toUpperCase().startsWith("EDT ")) {
            // Splitting on a single space means doubled spaces produce empty words and fail the
            // count. For example, EDT A B gives A and B, but EDT followed by two spaces, then A B,
            // splits into four parts and throws.
            String[] args = input.split(" ");
            if(args.length != 3) throw new Exception("Syntax of EDT command is wrong. EDT [MB Parameter] [MB Name]");
            exec = String.format(EDT_CMD_FUN_PATTERN, args[1], args[2]);

        } else if (input.equalsIgnoreCase("EL")) {
            exec = "F(EXB;KS_191_05B;LBL.JOB)";
        }
        this.writeDataNode(
                TelbetixDataNodeBuilder.builder()
                    .fun(exec)
                .build(), false);
    }
}

/*
 * Reads a listener's configuration from a series of fun calls, run in an execution context built
 * for the given application, and writes it as an A37Config through
 * EventUtils.writeListenerConfigurations. The id has its "LOA37_" prefix removed. Its first
 * dot-separated segment selects the header that gives the active flag. The full remainder selects
 * the class, settings and sub rows. Each sub row triggers two more calls, one for its variables
 * and one for its message variables.
 */
package com.telbetix.kokos.sdk.events.listener;

import com.telbetix.kokos.sdk.caller.CallerUtils;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.events.model.Sub;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListenerLegacyConfigReader {

    /**
     * Each template has a single %s, filled by String.format with the stripped id, its first
     * segment or a sub id.
     */
    private final static String SUPPRV_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.SUPPRV))";
    private final static String CLSSEZ_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.CLSSEZ))";
    private final static String CNFSEZ_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.CNFSEZ))";
    private final static String SUB_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::SUB))";
    private final static String SUBVAR_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.SUBVAR))";
    private final static String MSGVAR_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.MSGVAR))";

    public void readLegacyConfig(String sez, String app) throws Exception {
        ExecutionContext context = CallerUtils.buildExecutionContext(null, app);
        context.setServiceCaller(new ServiceCaller());
        A37Config a37Config = new A37Config();
        a37Config.setId(sez);
        // Example: "LOA37_ABC.X" becomes "ABC.X", and the header call below receives "ABC".
        sez = sez.replace("LOA37_", "");
        TelbetixDataTable header = context.executeFun(Fun.fromString(String.format(SUPPRV_FUN, sez.split("\\.")[0])),
                TelbetixDataTable.class);
        // Active is true only when the cell equals exactly "1". An empty header table makes
        // getFirst throw NoSuchElementException.
        boolean active = header.getRows().getFirst().getCells().get("Active").getValue().equals("1");
        a37Config.setActive(active);

        TelbetixDataTable clssez = context.executeFun(Fun.fromString(String.format(CLSSEZ_FUN, sez)),
                TelbetixDataTable.class);
        // The emptiness check must come before getFirst so that a missing class row reports the
        // stripped id.
        if (clssez.getRows().isEmpty())
            throw new IllegalArgumentException("No configuration found for sez: " + sez);
        String pgm = clssez.getRows().getFirst().getCells().get("Pgm").getValue();
        // A blank EvtTTL falls back to 30000 ms. Any other non-numeric value throws
        // NumberFormatException.
        long ttl = clssez.getRows().getFirst().getCells().get("EvtTTL").getValue().isEmpty() ? 30000
                : Long.parseLong(clssez.getRows().getFirst().getCells().get("EvtTTL").getValue());
        // Pgm is always the fixed value, while the row's own Pgm cell is stored as the exit.
        a37Config.setPgm("LOA37_SE");
        a37Config.setExit(pgm);
        a37Config.setEnv(app);
        a37Config.setTtl(ttl);

        TelbetixDataTable cnfsez = context.executeFun(Fun.fromString(String.format(CNFSEZ_FUN, sez)),
                TelbetixDataTable.class);
        Map<String, String> listenerCfg = new HashMap<>();
        for (TelbetixDataRow row : cnfsez.getRows()) {
            String key = row.getCells().get("Name").getValue();
            String value = row.getCells().get("Value").getValue();
            // When Name repeats across rows, the later row's value replaces the earlier one.
            listenerCfg.put(key, value);
        }
        a37Config.setListenerCfg(listenerCfg);
        List<Sub> subList = new ArrayList<>();
        List<String> evtVariables = new ArrayList<>();
        TelbetixDataTable subHeader = context.executeFun(Fun.fromString(String.format(SUB_FUN, sez)),
                TelbetixDataTable.class);
        for (TelbetixDataRow row : subHeader.getRows()) {
            Sub sub = new Sub();
            // Sub ids extend the stripped id, for example "ABC.X" with Cod "01" gives "ABC.X.01".
            String subId = sez + "." + row.getCells().get("Cod").getValue();
            sub.setId(subId);
            ArrayList<HashMap<String, String>> subCfg = new ArrayList<>();
            TelbetixDataTable subvar = context.executeFun(Fun.fromString(String.format(SUBVAR_FUN, subId)),
                    TelbetixDataTable.class);
            for (TelbetixDataRow subRow : subvar.getRows()) {
                HashMap<String, String> subProperties = new HashMap<>();
                // Every cell of the row is copied as a string, keyed by its column name.
                for (String key : subRow.getCells().keySet()) {
                    subProperties.put(key, subRow.getCells().get(key).getValue());
                }
                subCfg.add(subProperties);
            }

            sub.setSubCfg(subCfg);
            subList.add(sub);

            TelbetixDataTable msgvar = context.executeFun(Fun.fromString(String.format(MSGVAR_FUN, subId)),
                    TelbetixDataTable.class);
            for (TelbetixDataRow msgRow : msgvar.getRows()) {
                String msgVarName = msgRow.getCells().get("Name").getValue();
                // Message variables from all subs go into one list in order, and duplicates are
                // kept.
                evtVariables.add(msgVarName);
            }
        }
        a37Config.setEvtVariables(evtVariables);
        a37Config.setSubs(subList);
        // The file is written under the unstripped id, the same id that KokosListener passes to
        // loadListenerConfigurations.
        EventUtils.writeListenerConfigurations(a37Config.getId(),EventUtils.LISTENERS_BASE_DIR, a37Config);
    }

}

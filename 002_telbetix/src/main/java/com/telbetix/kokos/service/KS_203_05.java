/*
 * Serves named component setups stored per structure, context, user and app through several
 * service functions. list and edit both read the Str and Con keys from the bracketed P string and
 * combine them with the caller's username and app to load matching setups from ComponentSetupDao.
 * list returns those setups as component setups keyed by component code and name. edit shows them
 * as a read-only grid whose rows each carry a delete action that calls DEL.SET. Creating a setup
 * takes two calls: *INIT with AziExe 01 writes an editable user/name form, then *UPDATE with the
 * same AziExe reads the edited values back and saves the CurrentSetup pairs under that name.
 * getButtons supplies the menu entries that open the edit and save flows, each passing the
 * caller's P forward with a CurrentSetup([*CurrentSetup]) entry appended.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dao.ComponentSetupDao;
import com.telbetix.kokos.model.ComponentSetupDto;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixActionBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.UpdatePayloadUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KS_203_05 extends KokosService {


    /**
     * Keys read from the bracketed P string by RegexManager. NAME is also the key under which
     * create stores the setup name inside the saved map, and the key DEL.SET reads back.
     */
    private static final String STRUCTURE = "Str";
    private static final String CONTEXT = "Con";
    private static final String NAME = "Name";

    /**
     * Column names for the grids written by edit and by the create form. The value, not the
     * constant name, is what gets written, so STRUCTURE becomes STR and CONTEXT becomes CON. The
     * delete FUN built in edit relies on this when it references [STR], [CON] and [NAME].
     */
    private enum Columns {
        OP("OP"),
        STRUCTURE("STR"),
        CONTEXT("CON"),
        NAME("NAME"),
        USER("USER"),
        ;

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Returns three menu nodes in a fixed order: an empty placeholder entry, then the edit entry,
     * then the save entry. The edit and save FUNs differ only in the code of object 4 (EDIT vs
     * SAVE) and the extra G value on save. Both append to the caller's P, so Str and Con reach the
     * next call.
     */
    private List<TelbetixDataNode> getButtons(Fun fun) {
        List<TelbetixDataNode> buttons = new LinkedList<>();
        TelbetixDataNode init = new TelbetixDataNode();
        init.setValue("-");
        init.setDecode("-");
        init.setObj(new TelbetixDataObj("", ""));
        init.setIcon("");
        init.setFun("");
        init.setForcedLeaf(false);

        TelbetixDataNode edit = new TelbetixDataNode();
        edit.setValue("GES");
        edit.setDecode("Gestione");
        edit.setObj(new TelbetixDataObj("J1", "MNU"));
        edit.setIcon("J1;KEY;*F17");
        edit.setFun(Fun.builder()
                .withComponent("EXD")
                .withService("*SCO")
                .withObj2(FunObject.builder().type("MB").parameter("SCP_SCH").code("KS_203_05"))
                .withObj4(FunObject.builder().type("").parameter("").code("EDIT"))
                .withP(fun.getP() + " CurrentSetup([*CurrentSetup])")
                .toString());
        edit.setForcedLeaf(true);

        TelbetixDataNode save = new TelbetixDataNode();
        save.setValue("GES");
        save.setDecode("Salva con nome...");
        save.setObj(new TelbetixDataObj("J1", "MNU"));
        save.setIcon("VO;COD_VER;000020");
        save.setFun(Fun.builder()
                .withComponent("EXD")
                .withService("*SCO")
                .withObj2(FunObject.builder().type("MB").parameter("SCP_SCH").code("KS_203_05"))
                .withObj4(FunObject.builder().type("").parameter("").code("SAVE"))
                .withP(fun.getP() + " CurrentSetup([*CurrentSetup])")
                .withG("NFIR")
                .toString());
        save.setForcedLeaf(true);
        buttons.add(init);
        buttons.add(edit);
        buttons.add(save);

        return buttons;
    }

    /**
     * Shared by the create form and by create's validation redraw, so both show the same column
     * under the USER name that create reads back.
     */
    private TelbetixDataColumn buildUserColumn() {
        return TelbetixDataColumnBuilder
                .builder()
                .obj(new TelbetixDataObj("CN", "COL"))
                .name(Columns.USER.getValue())
                .title("Utente")
                .visible(true)
                .build();
    }

    /**
     * Shared by the edit grid, the create form and the validation redraw. Its NAME column name is
     * the one edit's delete FUN and create both reference.
     */
    private TelbetixDataColumn buildNameColumn() {
        return TelbetixDataColumnBuilder
                .builder()
                .obj(new TelbetixDataObj("", ""))
                .name(Columns.NAME.getValue())
                .title("Nome")
                .visible(true)
                .build();
    }

    /**
     * Maps a structure code to the component prefix used in the keys written by list; for example,
     * GRA_SCH yields EXD. Any unlisted structure yields null. A null structure makes the switch
     * throw NullPointerException, so Str must be present in P.
     */
    private String getComponentFromStructure(String structure) {
        return switch (structure) {
            case "GRA_MAT" -> "EXB";
            case "GRA_SCH" -> "EXD";
            case "GRA_BIT" -> "BIT";
            default -> null;
        };
    }

    /**
     * Buttons are written first, then the caller's setups for Str/Con in the caller's own app.
     * Each stored setup map becomes one entry keyed prefix.name; for example, Str(GRA_MAT) with a
     * setup named A gives the key EXB.A. writeSetup runs even when no setups match, writing an
     * empty setup.
     */
    @ServiceMethod("LIS.SET")
    public void list(Fun fun, ExecutionContext context) throws Exception {
        writeButtons(getButtons(fun));
        ComponentSetupDao dao = new ComponentSetupDao();
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String str = p.get(STRUCTURE);
        String con = p.get(CONTEXT);
        String user = context.getUser().getUsername();
        String app = context.getUser().getApp();
        List<ComponentSetupDto> dtos = dao.list(str, con, user, app);
        TelbetixSetup setup = new TelbetixSetup();
        for (ComponentSetupDto dto : dtos) {
            setup.setComponentSetup(getComponentFromStructure(str) + "." + dto.getName(), dto.getSetup());
        }
        writeSetup(setup);
    }

    /**
     * Builds a read-only table of the caller's setups for Str/Con. The fixed columns OP, STR, CON
     * and NAME come first. After them comes one column per distinct key found in any setup map,
     * because different setups can hold different keys.
     */
    @ServiceMethod("EDT.SET")
    public void edit(Fun fun, ExecutionContext context) throws Exception {
        ComponentSetupDao dao = new ComponentSetupDao();
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String str = p.get(STRUCTURE);
        String con = p.get(CONTEXT);
        String user = context.getUser().getUsername();
        String app = context.getUser().getApp();
        List<ComponentSetupDto> dtos = dao.list(str, con, user, app);

        writeDataColumn(TelbetixDataColumnBuilder
                .builder()
                .obj(new TelbetixDataObj("VO", "COD_VER"))
                .name(Columns.OP.getValue())
                .title("Op.")
                .visible(true)
                .build());

        writeDataColumn(TelbetixDataColumnBuilder
                .builder()
                .obj(new TelbetixDataObj("", ""))
                .name(Columns.STRUCTURE.getValue())
                .title("Structure")
                .visible(true)
                .build());

        writeDataColumn(TelbetixDataColumnBuilder
                .builder()
                .obj(new TelbetixDataObj("", ""))
                .name(Columns.CONTEXT.getValue())
                .title("Context")
                .visible(true)
                .build());

        writeDataColumn(buildNameColumn());

        // Union of keys across all setups. Because it is a HashSet, the extra columns come out in
        // no fixed order. The row loop iterates the same unchanged set, so each cell still lines
        // up with its column.
        Set<String> keys = new HashSet<>();
        for (ComponentSetupDto dto : dtos) {
            keys.addAll(dto.getSetup().keySet());
        }

        for (String key : keys) {
            // create stores the name under Name, so it is skipped here to avoid a second NAME
            // column. The match ignores case, so Name and NAME count as the same key.
            if (!key.equalsIgnoreCase(Columns.NAME.getValue())) {
                writeDataColumn(TelbetixDataColumnBuilder
                        .builder()
                        .obj(new TelbetixDataObj("", ""))
                        .name(key)
                        .title(key)
                        .visible(true)
                        .build());
            }

        }

        for (ComponentSetupDto dto : dtos) {
            TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
            // The delete FUN's P refers to this row's STR, CON and NAME cells by bracketed column
            // name: Str([STR]) Con([CON]) Name([NAME]). DEL.SET parses these back with the same
            // Str, Con and Name keys.
            row.cell(Columns.OP.getValue(),
                            TelbetixDataCellBuilder
                                    .builder()
                                    .obj(new TelbetixDataObj("VO", "COD_VER"))
                                    .value("000114")
                                    .icon("VO;COD_VER;000114")
                                    .fun(Fun.builder()
                                            .withComponent("FBK")
                                            .withService("KS_203_05")
                                            .withFunction("DEL.SET")
                                            .withP(String.format("%s([%s]) %s([%s]) %s([%s])", STRUCTURE, Columns.STRUCTURE.getValue(), CONTEXT, Columns.CONTEXT.getValue(), NAME, Columns.NAME.getValue()))
                                            .withNOTIFY("*SUB")
                                            .toString())
                                    .shape("ITX")
                                    .editable(false)
                                    .value("000114")
                                    .build())
                    .cell(Columns.STRUCTURE.getValue(), TelbetixDataCellBuilder.builder().shape("ITX").editable(false).value(dto.getStructure()).build())
                    .cell(Columns.CONTEXT.getValue(), TelbetixDataCellBuilder.builder().shape("ITX").editable(false).value(dto.getContext()).build())
                    .cell(Columns.NAME.getValue(), TelbetixDataCellBuilder.builder().shape("ITX").editable(false).value(dto.getName()).build());

            for (String key : keys) {
                if (!key.equalsIgnoreCase(Columns.NAME.getValue())) {
                    // A setup that lacks one of the collected keys gets an empty cell, so every
                    // row has the same columns.
                    row.cell(key, TelbetixDataCellBuilder.builder().shape("ITX").editable(false).value(dto.getSetup().get(key) != null ? dto.getSetup().get(key) : "").build());
                }
            }
            writeDataRow(row.build());
        }
    }

    /**
     * Writes a one-row editable form with the user prefilled from the caller's username and an
     * empty name. create reads these same USER and NAME cells back from the update payload.
     */
    private void buildCreateInputPanel(String username) throws Exception {
        writeDataColumn(buildUserColumn());
        writeDataColumn(buildNameColumn());
        writeDataRow(TelbetixDataRowBuilder.builder()
                .cell(Columns.USER.getValue(), TelbetixDataCellBuilder.builder().shape("ITX").editable(true).value(username).build())
                .cell(Columns.NAME.getValue(), TelbetixDataCellBuilder.builder().shape("ITX").editable(true).value("").build())
                .build());
    }

    /**
     * Only AziExe 01 draws the create form. Any other value, or a missing one (which defaults to
     * empty), writes nothing.
     */
    @ServiceMethod("*INIT")
    public void init(Fun fun, ExecutionContext context) throws Exception {
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String aziExe = p.getOrDefault("AziExe", "");
        switch (aziExe) {
            case "01":
                buildCreateInputPanel(context.getUser().getUsername());
                break;
            case "02":
                break;
        }
    }

    @ServiceMethod("*SETUP")
    public void setup(Fun fun, ExecutionContext context) {

    }

    /**
     * Prefers the edited (after) value of a column from the update payload in INPUT, then the
     * original (before) value, then the fallback. For example, if NAME was typed as X the result
     * is X; if neither side has the key, the fallback is returned.
     */
    private String getAfterOrBeforeElseFallback(Fun fun, String key, String fallback) {
        Map<String, String> before = UpdatePayloadUtils.parseUpdateString(fun.getINPUT()).getBefore();
        Map<String, String> after = UpdatePayloadUtils.parseUpdateString(fun.getINPUT()).getAfter();
        String beforeValue = before.get(key);
        String afterValue = after.get(key);
        if (afterValue != null) {
            return afterValue;
        } else if (beforeValue != null) {
            return beforeValue;
        } else {
            return fallback;
        }
    }

    /**
     * Saves the CurrentSetup passed in P as a new named setup when both user and name are
     * non-empty. Otherwise it redraws the form with an error on each empty field and keeps the
     * entered values. Unlike list and delete, the stored user is the USER cell's value rather than
     * the caller's username; the app still comes from the context.
     */
    private void create(Fun fun , ExecutionContext context) throws Exception {
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String str = p.get(STRUCTURE);
        String con = p.get(CONTEXT);
        String app = context.getUser().getApp();

        // Semicolons are stripped before the empty check, so a value made only of semicolons
        // counts as empty.
        String user = getAfterOrBeforeElseFallback(fun, Columns.USER.getValue(), "").replace(";", "");
        String name = getAfterOrBeforeElseFallback(fun, Columns.NAME.getValue(), "").replace(";", "");

        if (!user.isEmpty() && !name.isEmpty()) {
            // The CurrentSetup entry of P is itself a bracketed key-value string. It is parsed
            // into the stored map, and the name is added under Name, which edit later hides from
            // its extra columns.
            Map<String, String> currentSetup = RegexManager.parseKeyValueBetweenBrackets(p.get("CurrentSetup"));
            currentSetup.put(NAME, name);
            ComponentSetupDao dao = new ComponentSetupDao();
            ComponentSetupDto dto = new ComponentSetupDto();
            dto.setStructure(str);
            dto.setContext(con);
            dto.setUser(user);
            dto.setApp(app);
            dto.setName(name);
            dto.setSetup(currentSetup);
            dao.save(dto);
            writeMessage(TelbetixMessageBuilder
                    .builder()
                    .mode(TelbetixMessage.TelbetixMessageMode.TN)
                    .message(String.format("Setup \"%s\" creato", name))
                    .build());
            // CLOSE is written only on a successful save; the failure branch rewrites the form
            // instead.
            writeAction(TelbetixActionBuilder
                    .builder()
                    .exec("CLOSE")
                    .build());
        } else {
            // Each field gets its own data map with an error entry only when that field is empty,
            // so a filled field is redrawn without an error.
            Map<String, Object> userData = new LinkedHashMap<>();
            if (user.isEmpty()) {
                userData.put("error", "Il campo deve essere compilato");
            }
            Map<String, Object> nameData = new LinkedHashMap<>();
            if (name.isEmpty()) {
                nameData.put("error", "Il campo deve essere compilato");
            }
            writeDataColumn(buildUserColumn());
            writeDataColumn(buildNameColumn());
            writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell(Columns.USER.getValue(), TelbetixDataCellBuilder.builder().shape("ITX").editable(true).data(userData).value(user).build())
                    .cell(Columns.NAME.getValue(), TelbetixDataCellBuilder.builder().shape("ITX").editable(true).data(nameData).value(name).build())
                    .build());
        }
    }

    /**
     * Dispatches on AziExe the same way init does, so the form drawn for 01 by *INIT is handled
     * here by create.
     */
    @ServiceMethod("*UPDATE")
    public void update(Fun fun, ExecutionContext context) throws Exception {
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String aziExe = p.getOrDefault("AziExe", "");
        switch (aziExe) {
            case "01":
                create(fun, context);
                break;
            case "02":
                break;
        }

    }

    @ServiceMethod("*EXIT")
    public void exit(Fun fun, ExecutionContext context) {
    }

    /**
     * Deletes by the Str, Con and Name values from P, with the user and app always taken from the
     * context rather than from P. The confirmation message is written only after dao.delete
     * returns; if it throws, no message is written.
     */
    @ServiceMethod("DEL.SET")
    public void delete(Fun fun, ExecutionContext context) throws Exception {
        ComponentSetupDao dao = new ComponentSetupDao();
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String str = p.get(STRUCTURE);
        String con = p.get(CONTEXT);
        String user = context.getUser().getUsername();
        String app = context.getUser().getApp();
        String name = p.get(NAME);
        dao.delete(str, con, user, name, app);
        writeMessage(TelbetixMessageBuilder
                .builder()
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .message(String.format("Setup \"%s\" cancellato", name))
                .build());
    }

}

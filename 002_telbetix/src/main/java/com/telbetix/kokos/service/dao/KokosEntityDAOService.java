/*
 * Maps the service calls FND.BID, FND.ALL, FND.MNY, DEL.BID, INS.NEW and UPD.BID onto six abstract
 * entity operations that a subclass implements. The object's type, parameter and key come from
 * fun.getObj1(), and extra data comes from the INPUT string. Results go out as a table: first an
 * OBJ column holding the typed id, then one column per attribute (OAV) name, and one row per slice
 * built from the attribute values. The delete, insert and update calls also write an INFO message.
 * Every call hands the subclass a fresh EntityContext.
 */
package com.telbetix.kokos.service.dao;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.TelbetixObjectBuilder;
import com.telbetix.kokos.sdk.util.TelbetixRowBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class KokosEntityDAOService extends KokosService {

    /**
     * Used both as the code of the first column and as the name of the id cell in each row.
     */
    public static final String ID_COLUMN_CODE = "OBJ";

    @ServiceMethod("FND.BID")
    public void fndBid(Fun fun, ExecutionContext context) throws Exception {
        // get params
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        // Here the type and parameter come from the T and P fields. FND.ALL and FND.MNY instead
        // split them out of K.
        String code = fun.getObj1().getK();

        // call method
        EntitySlice slice = findById(context, new EntityContext(), code);
        // Overwrites the slice's code with the requested key, so the output id is the key that was
        // asked for. findById must return a non-null slice for this line to work.
        slice.setCode(fun.getObj1().getK());

        // output
        TelbetixRowBuilder rowBuilder = TelbetixRowBuilder.builder();
        // The column header is written before the row. Example: T "CN" and P "COL" give obj
        // "CNCOL".
        writeColumn(TelbetixColumnBuilder.builder()
                .code(ID_COLUMN_CODE)
                .text("ID")
                .lun("15")
                .obj(type + parameter)
                .build());
            rowBuilder.field(TelbetixCellBuilder.builder()
                    .name(ID_COLUMN_CODE)
                    .telbetixObject(TelbetixObjectBuilder.builder().tpk(type, parameter, slice.getCode()).build())
                    .build());
        // Adds one column and one cell per attribute, in the iteration order of the slice's map. A
        // null value becomes an empty string.
        for (String oavName : slice.getOavs().keySet()) {
            EntityOav oav = slice.getOavs().get(oavName);
            writeColumn(TelbetixColumnBuilder.builder()
                    .code(oavName)
                    .build());
            rowBuilder.field(TelbetixCellBuilder.builder()
                    .name(oavName)
                    .telbetixObject(TelbetixObjectBuilder.builder().k(oav.getValue() != null ? oav.getValue().toString() : "").build())
                    .build());
        }
        writeRow(rowBuilder.build());
    }

    @ServiceMethod("FND.ALL")
    public void fndAll(Fun fun, ExecutionContext context) throws Exception {
        // get params
        String type = fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(0, 2) : fun.getObj1().getK();
        String parameter = fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(2) : "";

        // call method
        Iterator<EntitySlice> iterator = find(context, new EntityContext());
        // output
        int i = 0;
        // Columns are written only while i is 0, so the first slice's attribute names set the
        // header. An attribute found only in a later slice still gets a cell but no column. An
        // empty iterator writes neither columns nor rows.
        while (iterator.hasNext()) {
            TelbetixRowBuilder rowBuilder = TelbetixRowBuilder.builder();
            EntitySlice slice = iterator.next();
            if (i == 0) {
                writeColumn(TelbetixColumnBuilder.builder()
                        .code(ID_COLUMN_CODE)
                        .text("ID")
                        .lun("15")
                        .obj(type + parameter)
                        .build());
            }
            rowBuilder.field(TelbetixCellBuilder.builder()
                    .name(ID_COLUMN_CODE)
                    .telbetixObject(TelbetixObjectBuilder.builder().tpk(type, parameter, slice.getCode()).build())
                    .build());
            for (String oavName : slice.getOavs().keySet()) {
                EntityOav oav = slice.getOavs().get(oavName);
                if (i == 0) {
                    writeColumn(TelbetixColumnBuilder.builder()
                            .code(oavName)
                            .build());
                }
                rowBuilder.field(TelbetixCellBuilder.builder()
                        .name(oavName)
                        .telbetixObject(TelbetixObjectBuilder.builder().k(oav.getValue() != null ? oav.getValue().toString() : "").build())
                        .build());
            }
            writeRow(rowBuilder.build());

            i++;
        }
    }

    @ServiceMethod("FND.MNY")
    public void fndMny(Fun fun, ExecutionContext context) throws Exception {
        // get params
        String type = fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(0, 2) : fun.getObj1().getK();
        String parameter = fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(2) : "";
        Map<String, String> variables = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
        // Splits the IDS value on ';', so "A;B" becomes ["A", "B"]. Without IDS an empty list is
        // passed to findMany. Arrays.asList returns a fixed-size list, so findMany cannot add to
        // it or remove from it.
        List<String> ids = variables.get("IDS") != null ? Arrays.asList(variables.get("IDS").split(";")) : new ArrayList<>();

        // call method
        Iterator<EntitySlice> iterator = findMany(context, new EntityContext(), ids);

        // output
        int i = 0;
        // Emits the same table layout as FND.ALL: header from the first slice only, then one row
        // per slice.
        while (iterator.hasNext()) {
            TelbetixRowBuilder rowBuilder = TelbetixRowBuilder.builder();
            EntitySlice slice = iterator.next();
            if (i == 0) {
                writeColumn(TelbetixColumnBuilder.builder()
                        .code(ID_COLUMN_CODE)
                        .text("ID")
                        .lun("15")
                        .obj(type + parameter)
                        .build());
            }
            rowBuilder.field(TelbetixCellBuilder.builder()
                    .name(ID_COLUMN_CODE)
                    .telbetixObject(TelbetixObjectBuilder.builder().tpk(type, parameter, slice.getCode()).build())
                    .build());
            for (String oavName : slice.getOavs().keySet()) {
                EntityOav oav = slice.getOavs().get(oavName);
                if (i == 0) {
                    writeColumn(TelbetixColumnBuilder.builder()
                            .code(oavName)
                            .build());
                }
                rowBuilder.field(TelbetixCellBuilder.builder()
                        .name(oavName)
                        .telbetixObject(TelbetixObjectBuilder.builder().k(oav.getValue() != null ? oav.getValue().toString() : "").build())
                        .build());
            }
            writeRow(rowBuilder.build());

            i++;
        }
    }

    @ServiceMethod("DEL.BID")
    public void delBid(Fun fun, ExecutionContext context) throws Exception {
        // call method
        delete(context, new EntityContext(), fun.getObj1().getK());
        // output
        writeMessage(TelbetixMessageBuilder.builder()
                .message(fun.getObj1().getT() + fun.getObj1().getP() + " " + fun.getObj1().getK() + " deleted")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build());
    }

    @ServiceMethod("INS.NEW")
    public void insNew(Fun fun, ExecutionContext context) throws Exception {
        // get params
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        // Takes the OAVS value out of INPUT, then parses that value again into name/value pairs.
        // Each pair becomes an EntityOav holding the raw string.
        String oavsVar = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAVS");

        Map<String, String> oavMap = RegexManager.parseKeyValueBetweenBrackets(oavsVar);
        // LinkedHashMap keeps the pairs in the order parseKeyValueBetweenBrackets iterates them,
        // and that order decides the column order of the output.
        LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<String, EntityOav>();
        oavMap.forEach((String oavName, String oavValue) -> {
            EntityOav oav = new EntityOav();
            oav.setValue(oavValue);
            oavs.put(oavName, oav);
        });
        EntitySlice entity = new EntitySlice();
        entity.setCode(fun.getObj1().getK());
        entity.setOavs(oavs);

        // call method
        EntitySlice slice = create(context, new EntityContext(), entity);

        TelbetixRowBuilder rowBuilder = TelbetixRowBuilder.builder();
        writeColumn(TelbetixColumnBuilder.builder()
                .code(ID_COLUMN_CODE)
                .text("ID")
                .lun("15")
                .obj(type + parameter)
                .build());
        rowBuilder.field(TelbetixCellBuilder.builder()
                .name(ID_COLUMN_CODE)
                .telbetixObject(TelbetixObjectBuilder.builder().tpk(type, parameter, slice.getCode()).build())
                .build());
        for (String oavName : slice.getOavs().keySet()) {
            EntityOav oav = slice.getOavs().get(oavName);
            writeColumn(TelbetixColumnBuilder.builder()
                    .code(oavName)
                    .build());
            rowBuilder.field(TelbetixCellBuilder.builder()
                    .name(oavName)
                    .telbetixObject(TelbetixObjectBuilder.builder().k(oav.getValue() != null ? oav.getValue().toString() : "").build())
                    .build());
        }
        writeRow(rowBuilder.build());

        // output
        writeMessage(TelbetixMessageBuilder.builder()
                .message(type + parameter + " " + slice.getCode() + " created")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build());
    }

    @ServiceMethod("UPD.BID")
    public void updBid(Fun fun, ExecutionContext context) throws Exception {
        // get params
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        // Builds the entity exactly as INS.NEW does, from K and the parsed OAVS pairs.
        String oavsVar = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAVS");

        Map<String, String> oavMap = RegexManager.parseKeyValueBetweenBrackets(oavsVar);
        LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<String, EntityOav>();
        oavMap.forEach((String oavName, String oavValue) -> {
            EntityOav oav = new EntityOav();
            oav.setValue(oavValue);
            oavs.put(oavName, oav);
        });
        EntitySlice entity = new EntitySlice();
        entity.setCode(fun.getObj1().getK());
        entity.setOavs(oavs);

        // call method
        update(context, new EntityContext(), entity);

        // output
        writeMessage(TelbetixMessageBuilder.builder()
                .message(type + parameter + " " + entity.getCode() + " updated")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build());
    }

    /**
     * Called by FND.BID, whose output code overrides whatever code the returned slice carries.
     */
    abstract public EntitySlice findById(ExecutionContext context, EntityContext entityContext, String code) throws Exception;

    /**
     * Receives the ids split from IDS, possibly an empty list. The slices returned are written in
     * iterator order.
     */
    abstract public Iterator<EntitySlice> findMany(ExecutionContext context, EntityContext entityContext, List<String> ids) throws Exception;

    /**
     * Called by FND.ALL with no filter. The attribute names of the first slice returned become the
     * table header.
     */
    abstract public Iterator<EntitySlice> find(ExecutionContext context, EntityContext entityContext) throws Exception;

    /**
     * The returned slice, not the input entity, supplies the code and attributes that INS.NEW
     * echoes back.
     */
    abstract public EntitySlice create(ExecutionContext context, EntityContext entityContext, EntitySlice entity) throws Exception;

    abstract public void update(ExecutionContext context, EntityContext entityContext, EntitySlice entity) throws Exception;

    /**
     * Receives the raw K value. The caller writes its success message only if this returns
     * normally.
     */
    abstract public void delete(ExecutionContext context, EntityContext entityContext, String code) throws Exception;

}

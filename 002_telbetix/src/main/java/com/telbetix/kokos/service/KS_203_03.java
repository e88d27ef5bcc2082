/*
 * Serves three service methods: LAY builds a layout from the function with ScpLayInterpreter and
 * writes it as is, MAT.POS builds the same layout and turns every field of every section, nested
 * ones included, into one legacy data column plus one cell of a single data row, and *EXIT writes
 * an empty message. MAT.POS reads extra converter data from the LayoutContext of the interpreter
 * that built the layout, looked up by the ids of this layout's sections and fields.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dsl.scplay.ScpLayInterpreter;
import com.telbetix.kokos.dsl.scplay.converter.LayoutContext;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverterArgs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KS_203_03 extends KokosService {

    @ServiceMethod("LAY")
    public void execute(Fun fun, ExecutionContext context) throws Exception {
        // A new interpreter is made on each call, so no interpreter instance is shared between
        // invocations.
        ScpLayInterpreter interpreter = new ScpLayInterpreter();
        TelbetixLayout layout = interpreter.buildLayout(fun, context);
        writeLayout(layout);
    }

    @ServiceMethod("MAT.POS")
    public void matpos(Fun fun, ExecutionContext context) throws Exception {
        ScpLayInterpreter interpreter = new ScpLayInterpreter();
        TelbetixLayout layout = interpreter.buildLayout(fun, context);
        // Taken from the same interpreter that built the layout, so its section and field maps are
        // keyed by the ids met in the loops below.
        LayoutContext layoutContext = interpreter.getLayoutConverter().getLayoutContext();

        // One builder collects the cells of all fields, so the method writes one row, after all
        // its columns.
        TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();

        for (TelbetixLayoutSection lSection : allSections(layout.getSections())) {

            for (TelbetixLayoutField lField : lSection.getContent()) {
                LegacyTelbetixColumnConverterArgs args = new LegacyTelbetixColumnConverterArgs();

                // Set column name and text
                String columnName = lField.getId();
                String columnTxt = columnName;

                // Extract object from layout field
                String type = lField.getObj() != null && lField.getObj().getT() != null ? lField.getObj().getT() : "";
                String param = lField.getObj() != null && lField.getObj().getP() != null ? lField.getObj().getP(): "";
                // Type and parameter are joined with no separator, and a missing object or part
                // counts as empty, so a field without an object gives an empty obj and skips the
                // length default below.
                String obj = type + param;

                args.setOgg(obj);
                args.setCmp(lField.getShape());
                // Assumes the layout context holds converter args for every section id and field
                // id of the built layout; the parser keeps Ext in the cell args.
                args.setExt(layoutContext.getSectionContextMap()
                        .get(lSection.getId()).getCellConverterArgsMap()
                        .get(lField.getId()).getExt());

                if (lField.getTitle() != null && !lField.getTitle().isEmpty()) {
                    columnTxt = lField.getTitle();
                }

                // Set Column length

                int length = lField.getAbsoluteLength() != null ? lField.getAbsoluteLength().intValue() : 0;

                // if !obj.isEmpty() and length = 0
                if (!obj.isEmpty() && length == 0) {

                    List<String> codeExt;
                    codeExt = Arrays.asList(
                            "J1", "J4", "J5", "J6", "J7", "J8", "J9", "JL", "**", "IN", "DE", "OI", "JR", "FR");

                    // if obj substn of obj is in codeExt then length = 70
                    if (obj.length() >= 2 && codeExt.contains(obj.substring(0, 2))) {
                        length = 70;
                    }
                }

                // if absolutelength > 9999 then lun = *HI
                if (length > 9999) {
                    args.setLun("*HI");
                }
                // if absolutelength < 15 then lun = 15
                else if (length < 15) {
                    args.setLun(String.valueOf(15));
                }
                // else lun = absolutelength
                else {
                    // The bounds are kept as given: 15 gives "15", 9999 gives "9999", 10000 gives
                    // "*HI" and 12 gives "15".
                    args.setLun(String.valueOf(length));
                }

                // V1 Send column writing to data
                writeDataColumn(LegacyTelbetixColumnConverter.convert(columnName, columnTxt, args));

                // V2 Set row cell cell value
                String vte = layoutContext.getSectionContextMap()
                        .get(lSection.getId()).getFieldConverterArgsMap()
                        .get(lField.getId()).getVte(); 
                // Vte comes from the field converter args, not the cell converter args that supply
                // Ext, and a missing Vte gives an empty cell code.
                String code = vte != null ? vte: "";

                // The cell reuses the object, shape and Ext of the column args but not Lun, and is
                // keyed by the column name so each cell lines up with its column.
                LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();
                cellArgs.setOgg(args.getOgg());
                cellArgs.setCmp(args.getCmp());
                cellArgs.setExt(args.getExt());

                TelbetixDataCell cell = LegacyTelbetixCellConverter.convert(code, null, cellArgs);
                rowBuilder.cell(columnName, cell);
            }
        }

        writeDataRow(rowBuilder.build());
    }

    /**
     * The sections and, after each, its nested sections, in order.
     */
    private static List<TelbetixLayoutSection> allSections(List<TelbetixLayoutSection> sections) {
        // Pre-order walk: sections A (holding B, which holds C) and D give A, B, C, D.
        List<TelbetixLayoutSection> all = new ArrayList<>();
        for (TelbetixLayoutSection section : sections) {
            all.add(section);
            all.addAll(allSections(section.getSections()));
        }
        return all;
    }

    @ServiceMethod("*EXIT")
    public void exit_call(Fun fun, ExecutionContext context) throws Exception {
       // Answers with an empty message and no data.
       writeMessage(new TelbetixMessage());
    }

}

/*
 * Links an RPG program's entry parameters to the values other code works with. newProgramEntry
 * finds the program, and ProgramEntry starts each parameter at its type's blank value. Callers
 * then fill data structure subfields or map a table's first row onto the parameters.
 * buildFunInputFromEntry turns a parameter map into the INPUT text of a FUN. LinkedHashMap keeps
 * the order of the program's params list throughout.
 */
package com.telbetix.kokos.sdk.rpgle.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.FieldDefinition;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The entry parameters of an RPG program, found through a system interface, and their form in the
 * INPUT of a FUN and in the table another ME answers.
 */
public class RpgProgramHelper {
    private final SystemInterface systemInterface;
    private final String programName;

    public RpgProgramHelper(SystemInterface systemInterface, String programName) {
        this.systemInterface = systemInterface;
        this.programName = programName;
    }

    /**
     * Blank entry parameters of the program, to be filled.
     */
    public ProgramEntry newProgramEntry() {
        // Throws a NullPointerException naming the program when the system interface cannot find
        // it.
        Program program = Objects.requireNonNull(systemInterface.findProgram(programName), "Program " + programName + " not found");
        // Only an RpgProgram gives data definitions for its entry parameters. Any other program
        // gets none, so setFieldValue on its entry always throws.
        return new ProgramEntry(program.params(), program instanceof RpgProgram rpg ? rpg.getCu().getEntryParams() : List.of());
    }

    /**
     * NAME(value) for each parameter, its value with trailing blanks removed.
     */
    public static String buildFunInputFromEntry(LinkedHashMap<String, Value> params) {
        // Each value is read as a string. For example, CODE "AB   " and QTY "5" give CODE(AB)
        // QTY(5).
        return params.entrySet().stream()
                .map(param -> param.getKey() + "(" + param.getValue().asString().getValue().stripTrailing() + ")")
                .collect(Collectors.joining(" "));
    }

    public static class ProgramEntry {
        private final List<ProgramParam> params;
        private final List<DataDefinition> definitions;
        private final LinkedHashMap<String, Value> values = new LinkedHashMap<>();

        private ProgramEntry(List<ProgramParam> params, List<DataDefinition> definitions) {
            this.params = params;
            this.definitions = definitions;
            // The values are filled once here, and setFieldValue then changes the blank data
            // structure in place.
            params.forEach(param -> values.put(param.getName(), param.getType().blank()));
        }

        /**
         * Sets a subfield of a data structure parameter.
         */
        public void setFieldValue(String dataStructure, String field, Value value) {
            // Data structure and field names match ignoring case. The value map is then read under
            // the definition's own name.
            DataDefinition definition = definitions.stream().filter(d -> d.getName().equalsIgnoreCase(dataStructure)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No data structure " + dataStructure + " among the entry parameters"));
            FieldDefinition fieldDefinition = definition.getFields().stream().filter(f -> f.getName().equalsIgnoreCase(field)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No field " + field + " in " + dataStructure));
            ((DataStructValue) values.get(definition.getName())).set(fieldDefinition, value);
        }

        public Map<String, Value> getParams() {
            // Returns the live map, not a copy. Changes made through it or through setFieldValue
            // show up in the fallbacks of getParamsFromTelbetixTable.
            return values;
        }

        /**
         * The parameters from the cells of the first row, by parameter name.
         */
        public LinkedHashMap<String, Value> getParamsFromTelbetixTable(TelbetixDataTable table) {
            // An empty table yields no cells, so every parameter keeps its current value.
            Map<String, TelbetixDataCell> cells = table.getRows().isEmpty() ? Map.of() : table.getRows().getFirst().getCells();
            LinkedHashMap<String, Value> result = new LinkedHashMap<>();
            for (ProgramParam param : params) {
                TelbetixDataCell cell = cells.entrySet().stream().filter(c -> c.getKey().equalsIgnoreCase(param.getName()))
                        .map(Map.Entry::getValue).findFirst().orElse(null);
                // A cell found by case-insensitive name is coerced from its text to the
                // parameter's type, and a null cell value becomes an empty string. A parameter
                // with no cell keeps the value held in the entry, whether blank or set before.
                result.put(param.getName(), cell == null ? values.get(param.getName()) : param.getType().coerce(new StringValue(Objects.toString(cell.getValue(), ""), true)));
            }
            return result;
        }
    }
}

/*
 * Builds an input form for GET.INP from the function's INPUT and P parts, where each '#' in the
 * fields 1 to 6, P and INPUT becomes an editable, mandatory column and cell of one data row.
 * Fields 1 to 6 are read as object triples T;P;K and, depending on which parts hold '#', give
 * cells for T, P and K that refer to each other. Objects whose only open part is K are decoded
 * together in one KS_202_02A DEC.MUL call, and the decoded texts become their column titles. Other
 * columns get translated labels, and the MODE attribute of P picks dialog or inline placement.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.model.ApplicationMessage;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixSetupBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_203_04", description = "Diesis managment service")
public class KS_203_04 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_203_04.class.getName());

    /**
     * Finds the first run of digits in a column key, e.g. 2 in P2 or in OBJ2.K.
     */
    private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d+");

    /**
     * Finds the first run of letters, e.g. P in P2 or INPUT in INPUT3.
     */
    private static final Pattern LETTERS_PATTERN = Pattern.compile("[A-Za-z]+");

    private static final String FUN_USER_INPUT_MODE = "MODE";

    private static final String FUN_USER_INPUT_MODE_DIALOG = "DLG";

    /**
     * %O is filled by String.replace, not by formatting, with one part per queued object; with
     * nothing queued it becomes OBJECTS() and the call still runs.
     */
    private static final String DECODE_FUN_TEMPLATE = """
            F(EXB;KS_202_02A;DEC.MUL) INPUT(OBJECTS(%O))""";

    /**
     * extractDiesisFromFunFields gives this prefix to the fields 1 to 6, which marks them as
     * object triples.
     */
    private static final String OBJ_PREFIX = "OBJ";

    @ServiceMethod("GET.INP")
    @DocsServiceMethod(component = "EXB", function = "GET.INP", description = "")
    public void diesisINPProviderMethod(Fun fun, ExecutionContext context) throws Exception {

        Map<String, Object> itemsForDataTable = new LinkedHashMap<>();
        Map<String, String> attributesToShow = extractDiesisFromFunFields(fun.getINPUT());
        Map<String, String> attributesInP = RegexManager.parseKeyValueBetweenBrackets(fun.getP());

        // Keyed by column name such as OBJ2.K; its order must match the order of the decode result
        // rows, which createDecodeResultsMap pairs by index.
        Map<String, TelbetixDataObj> objectsToDecode = new LinkedHashMap<>();
        processAttributes(attributesToShow, itemsForDataTable, objectsToDecode);

        String decodeFun = buildDecodeFunction(objectsToDecode);
        TelbetixDataTable decodeResults = executeDecodeFunction(decodeFun, context);

        Map<String, String> decodedResultsMap = createDecodeResultsMap(objectsToDecode, decodeResults);
        writeOutput(context, itemsForDataTable, decodedResultsMap, attributesInP, attributesToShow);
    }

    private void processAttributes(Map<String, String> attributesToShow, Map<String, Object> itemsForDataTable,
                                   Map<String, TelbetixDataObj> objectsToDecode) {
        for (Map.Entry<String, String> entry : attributesToShow.entrySet()) {
            String rawKey = entry.getKey();
            String value = entry.getValue();

            if (rawKey.startsWith(OBJ_PREFIX)) {
                processObjectAttribute(rawKey, value, itemsForDataTable, objectsToDecode);
            } else {
                processNonObjectAttribute(rawKey, value, itemsForDataTable);
            }
        }
    }

    private void processObjectAttribute(String rawKey, String value, Map<String, Object> itemsForDataTable,
                                        Map<String, TelbetixDataObj> objectsToDecode) {
        // The value is expected as T;P;K, and the limit of 3 keeps any further ';' inside K; fewer
        // than three parts throws ArrayIndexOutOfBoundsException on the indexes below.
        String[] parts = value.split(";", 3);
        String t = parts[0];
        String p = parts[1];
        String k = parts[2];

        // Every branch needs '#' in K, so a triple whose K holds no '#' adds nothing, whatever T
        // and P hold; a '#' in T and K but not P takes the K-only branch.
        if (allContainDiesis(t, p, k)) {
            handleTPKDiesisCase(rawKey, itemsForDataTable);
        } else if (containsDiesis(p) && containsDiesis(k)) {
            handlePKDiesisCase(rawKey, t, itemsForDataTable);
        } else if (containsDiesis(k)) {
            handleKDiesisCase(rawKey, t, p, itemsForDataTable, objectsToDecode);
        }
    }

    private boolean allContainDiesis(String... values) {
        return Arrays.stream(values).allMatch(this::containsDiesis);
    }

    /**
     * The T cell has obj OG/OG, P refers to the T cell through "[OBJn.T]", and K refers to both
     * through "[OBJn.T]" and "[OBJn.P]"; for OBJ1 the keys are OBJ1.T, OBJ1.P and OBJ1.K.
     */
    private void handleTPKDiesisCase(String rawKey, Map<String, Object> itemsForDataTable) {
        itemsForDataTable.put(rawKey + ".T", TelbetixDataCellBuilder.builder().obj("OG", "OG").value("").build());
        itemsForDataTable.put(rawKey + ".P",
                TelbetixDataCellBuilder.builder().obj("OG", "[" + rawKey + ".T]").value("").shape("ACP").build());
        itemsForDataTable.put(rawKey + ".K", TelbetixDataCellBuilder.builder()
                .obj("[" + rawKey + ".T]", "[" + rawKey + ".P]").value("").shape("ACP")
                .build());
    }

    /**
     * T is fixed by the triple, so only P and K cells are made: P uses t as parameter of OG, and K
     * uses t with the reference "[OBJn.P]".
     */
    private void handlePKDiesisCase(String rawKey, String t, Map<String, Object> itemsForDataTable) {
        itemsForDataTable.put(rawKey + ".P", TelbetixDataCellBuilder.builder().obj("OG", t).value("").shape("ACP").build());
        itemsForDataTable.put(rawKey + ".K",
                TelbetixDataCellBuilder.builder().obj(t, "[" + rawKey + ".P]").value("").shape("ACP").build());
    }

    /**
     * With T and P known, only K is asked for, and the object is queued so its column title can
     * show the decoded text.
     */
    private void handleKDiesisCase(String rawKey, String t, String p, Map<String, Object> itemsForDataTable,
                                   Map<String, TelbetixDataObj> objectsToDecode) {
        objectsToDecode.put(rawKey + ".K", new TelbetixDataObj(t, p));
        itemsForDataTable.put(rawKey + ".K",
                TelbetixDataCellBuilder.builder().obj(t, p).value("").shape("ACP").build());
    }

    /**
     * Each '#' gives one empty string item: P with two '#' yields P1 and P2, which buildCell turns
     * into free-text cells.
     */
    private void processNonObjectAttribute(String rawKey, String value, Map<String, Object> itemsForDataTable) {
        int diesisCount = countDiesisInString(value);
        for (int i = 1; i <= diesisCount; i++) {
            itemsForDataTable.put(rawKey + i, "");
        }
    }

    /**
     * Parts follow the map's insertion order and are joined with no separator, since each part
     * ends with ';'.
     */
    private String buildDecodeFunction(Map<String, TelbetixDataObj> objectsToDecode) {
        String payload = objectsToDecode.values().stream().map(this::createMultipleDecodeObjectPart)
                .collect(Collectors.joining());
        return DECODE_FUN_TEMPLATE.replace("%O", payload);
    }

    private TelbetixDataTable executeDecodeFunction(String decodeFun, ExecutionContext context) throws Exception {
        return context.executeFun(Fun.fromString(decodeFun), TelbetixDataTable.class);
    }

    private void writeOutput(ExecutionContext context, Map<String, Object> itemsForDataTable,
                             Map<String, String> decodedResultsMap, Map<String, String> attributesInP,
                             Map<String, String> attributesToShow) {
        writeColumns(context, itemsForDataTable.keySet(), decodedResultsMap, attributesToShow);
        writeRow(itemsForDataTable);
        writeSetup(attributesInP);
    }

    private void writeColumns(ExecutionContext context, Set<String> keys, Map<String, String> decodedResultsMap,
                              Map<String, String> attributesToShow) {
        for (String key : keys) {
            TelbetixDataColumn column = new TelbetixDataColumn();
            column.setName(key);
            // The decoded text wins for the OBJn.K keys that were decoded; getOrDefault evaluates
            // its fallback eagerly, so a label is computed for every key.
            column.setTitle(decodedResultsMap.getOrDefault(key, evaluateColumnTitle(context, key, attributesToShow)));
            column.setVisible(true);

            try {
                writeDataColumn(column);
            } catch (Exception e) {
                throw new RuntimeException("Error during INP column writing: " + e);
            }
        }
    }

    private void writeRow(Map<String, Object> itemsForDataTable) {
        TelbetixDataRow row = new TelbetixDataRow();
        Map<String, TelbetixDataCell> cells = new HashMap<>();

        for (Map.Entry<String, Object> entry : itemsForDataTable.entrySet()) {
            try {
                cells.put(entry.getKey(), buildCell(entry.getValue()));
            } catch (Exception e) {
                throw new RuntimeException("Error during cell building: " + e);
            }
        }

        row.setCells(cells);

        try {
            writeDataRow(row);
        } catch (Exception e) {
            throw new RuntimeException("Error during INP row writing: " + e);
        }
    }

    private TelbetixDataCell buildCell(Object value) {
        Map<String, Object> data = Map.of("displayMode", "CodeAndDesc");
        TelbetixDataCellBuilder builder = new TelbetixDataCellBuilder().editable(true).mandatory(true).data(data);

        try {
            // String items are the '#' placeholders of P and INPUT and become empty ITX cells with
            // obj **. Prepared cells are changed in place and also get check-value-on-exit true
            // and check-object false, which the String branch does not set. Any other type falls
            // through with only editable, mandatory and data set.
            if (value instanceof String) {
                builder.value((String) value).obj(new TelbetixDataObj("**", "")).value("").shape("ITX");
            } else if (value instanceof TelbetixDataCell cell) {
                cell.setEditable(true);
                cell.setMandatory(true);
                cell.setData(data);
                cell.setInputSettings(builder.inputSettingsAttribute(TelbetixDataCellInputSettingsKeys.CHECK_VALUE_ON_EXIT, Boolean.TRUE)
                       .inputSettingsAttribute(TelbetixDataCellInputSettingsKeys.CHECK_OBJECT, Boolean.FALSE).build().getInputSettings());
                return cell;
            }
        } catch (Exception e) {
            throw new RuntimeException("Error during cell building: " + e);
        }

        return builder.build();
    }

    private void writeSetup(Map<String, String> attributesInP) {
        // Only MODE equal to DLG gives an empty position; any other value, or no MODE at all,
        // gives INLINE.
        String position = FUN_USER_INPUT_MODE_DIALOG.equals(attributesInP.get(FUN_USER_INPUT_MODE)) ? "" : "INLINE";
        TelbetixSetup setup = TelbetixSetupBuilder.builder().componentSetup("INP", Map.of("Position", position)).build();
        writeSetup(setup);
    }

    /**
     * Keeps only keys 1 to 6, P and INPUT, renaming 1 to 6 as OBJ1 to OBJ6, so keys 1, P and Z
     * give OBJ1 and P. On a duplicate key the first value wins, and input order is kept.
     */
    public static Map<String, String> extractDiesisFromFunFields(String input) {
        return RegexManager.parseKeyValueBetweenBrackets(input)
                .entrySet()
                .stream()
                .filter(entry -> {
                    String key = entry.getKey();
                    return key.matches("[1-6]") || key.equals("P") || key.equals("INPUT");
                })
                .collect(Collectors.toMap(
                        entry -> entry.getKey().matches("[1-6]") ? OBJ_PREFIX + entry.getKey() : entry.getKey(),
                        Map.Entry::getValue,
                        (oldVal, newVal) -> oldVal,
                        LinkedHashMap::new
                ));
    }

    private static String evaluateColumnTitle(ExecutionContext context, String key,
                                              Map<String, String> attributesToShow) {

        if (key == null) {
            return "";
        }

        // P and INPUT placeholder keys and dotted object keys get labels; anything else, such as a
        // bare OBJ1, is shown under its own name.
        if (!(key.startsWith("P") || key.startsWith("INPUT") || (key.startsWith("OBJ") && key.contains(".")))) {
            return key;
        }

        // Any error while labelling is logged and the raw key is used, so one bad label does not
        // stop the form.
        try {
            return key.startsWith(OBJ_PREFIX) ? handleObjCase(context, key) :
                    handleStringCase(context, key, attributesToShow);
        } catch (Exception e) {
            LOGGER.error("Error processing key {}: {}", key, e.getMessage(), e);
            return key;
        }
    }

    private static String handleStringCase(ExecutionContext context, String key, Map<String, String> attributesToShow) {
        String keyAttribute = extractAttributeName(key);
        String paramName = extractParamNameFromValue(attributesToShow, key);

        // A numeric name means no named parameter was found, so the fallback label is used with
        // the number.
        boolean isFallback = paramName.matches("\\d+");
        ApplicationMessage template = isFallback ? ApplicationMessage.KS_203_04_STR_FIELD_LABEL_FALLBACK :
                ApplicationMessage.KS_203_04_STR_FIELD_LABEL;

        return context.getLanguage().translate(template, keyAttribute, paramName);
    }

    /**
     * Returns the name of the n-th call-like group holding a '#', where n is the number in the
     * column key: for P2 with P = "A(x#) B(y) C(#)" the matches are A and C, so the result is C.
     * Returns the number itself when the attribute is absent or has fewer matches.
     */
    static String extractParamNameFromValue(Map<String, String> attributesToShow, String columnKey) {
        String keyAttribute = extractAttributeName(columnKey);
        String keyNumber = extractFirstNumber(columnKey);

        int paramIndex;
        try {
            // Only a digit run too large for an int fails here, and those digits are returned
            // unchanged.
            paramIndex = Integer.parseInt(keyNumber);
        } catch (NumberFormatException e) {
            return keyNumber;
        }

        String rawValue = attributesToShow.get(keyAttribute);
        if (rawValue == null) return keyNumber;

        Pattern paramPattern = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\([^)]*#[^)]*\\)");
        Matcher matcher = paramPattern.matcher(rawValue);

        int count = 0;
        while (matcher.find()) {
            if (++count == paramIndex) {
                return matcher.group(1);
            }
        }

        return keyNumber;
    }

    private static String handleObjCase(ExecutionContext context, String key) {
        String[] parts = key.split("\\.", 2);
        if (parts.length != 2) {
            return key;
        }

        // OBJ2.K gives object number 2 and attribute k; a first part of three or fewer characters
        // gives 0.
        String objNumber = parts[0].length() > 3 ? parts[0].substring(3) : "0";
        String attribute = parts[1].toLowerCase();

        String obj = context.getLanguage().translate(ApplicationMessage.OBJECT);
        String attr = translateAttribute(context, attribute);

        return context.getLanguage().translate(
                ApplicationMessage.KS_203_04_OBJ_FIELD_LABEL,
                obj, objNumber, attr
        );
    }

    private static String extractFirstNumber(String input) {
        Matcher matcher = DIGIT_PATTERN.matcher(input);
        return matcher.find() ? matcher.group() : "0";
    }

    private static String extractAttributeName(String input) {
        Matcher matcher = LETTERS_PATTERN.matcher(input);
        return matcher.find() ? matcher.group() : "0";
    }

    /**
     * Only t, p and k are translated; other suffixes are shown lowercased.
     */
    private static String translateAttribute(ExecutionContext context, String attribute) {
        return switch (attribute) {
            case "t" -> context.getLanguage().translate(ApplicationMessage.T);
            case "p" -> context.getLanguage().translate(ApplicationMessage.P);
            case "k" -> context.getLanguage().translate(ApplicationMessage.K);
            default -> attribute;
        };
    }

    private boolean containsDiesis(String value) {
        return value != null && value.contains("#");
    }

    private static int countDiesisInString(String input) {
        return input == null ? 0 : (int) input.chars().filter(ch -> ch == '#').count();
    }

    /**
     * An object with T = X and P = Y gives "T(OG) P(X) K(Y);", sending its T and P as the P and K
     * of an OG object; a null part is sent as empty.
     */
    private String createMultipleDecodeObjectPart(TelbetixDataObj obj) {
        return String.format("T(OG) P(%s) K(%s);",
                Objects.toString(obj.getT(), ""),
                Objects.toString(obj.getP(), ""));
    }

    /**
     * Pairs the i-th queued object with the i-th result row and reads its DEC cell, so the decode
     * must return at least one row per object, in request order, each with a DEC cell holding a
     * value.
     */
    private static Map<String, String> createDecodeResultsMap(Map<String, TelbetixDataObj> objsToDecode, TelbetixDataTable results) {
        Map<String, String> objDecodeResults = new LinkedHashMap<>();
        List<Map.Entry<String, TelbetixDataObj>> entries = new ArrayList<>(objsToDecode.entrySet());

        for (int i = 0; i < entries.size(); i++) {
            String key = entries.get(i).getKey();
            String value = results.getRows().get(i).getCells().get("DEC").getValue().toString();
            objDecodeResults.put(key, value);
        }

        return objDecodeResults;
    }

}

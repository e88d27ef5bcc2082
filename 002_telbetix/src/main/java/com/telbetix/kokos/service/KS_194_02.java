/*
 * Serves three audit commands that read key(value) pairs from the Fun's INPUT, and offers a
 * dotted-path reader for BSON documents. WRI.AUD and GET.AUD each parse INPUT into a
 * case-insensitive map and read its EVENT entry. GET.AUD first emits nine read-only column
 * definitions. DLT.AUD expects a DATES entry that holds its own key(value) list of business levels
 * and yyyyMMdd dates, and writes an error message when DATES is absent. getFieldValue and its
 * recursive helper share no state with the service methods and work on any Document or Map.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_194_02", description = "Save Audit")
public class KS_194_02 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_194_02.class.getName());

    @ServiceMethod("WRI.AUD")
    @DocsServiceMethod(component = "FBK", function = "", input = @DocsServiceParam(param = "EVENT"), description = "")
    public void saveBase64Audit(Fun fun, ExecutionContext context) {
        // A TreeMap with CASE_INSENSITIVE_ORDER lets the lookup of "event" match EVENT, Event or
        // event as written in INPUT. If INPUT repeats a key in different letter cases, only one
        // entry survives: whichever putAll copies last.
        TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

        String eventBase64 = args.get("event");
    }

    @ServiceMethod("GET.AUD")
    @DocsServiceMethod(component = "EXB", function = "", input = @DocsServiceParam(param = "EVENT", optional = false), description = "")
    public void getAuditList(Fun fun, ExecutionContext context) throws Exception {
        // Nine columns are declared, each with editable(false). The short names such as CRT or
        // EVTOBJ are the column identifiers, and the titles are the readable labels.
        writeDataColumns(List.of(
                TelbetixDataColumnBuilder.builder()
                        .editable(false)
                        .name("CRT")
                        .title("Created At")
                        .build(),
                TelbetixDataColumnBuilder.builder()
                        .editable(false)
                        .name("EVTOBJ")
                        .title("Event Object")
                        .build(),
                TelbetixDataColumnBuilder.builder()
                        .editable(false)
                        .name("EVTTP")
                        .title("Event Type")
                        .build(),
                TelbetixDataColumnBuilder.builder()
                        .editable(false)
                        .name("EVTUS")
                        .title("Event User")
                        .build(),
                TelbetixDataColumnBuilder.builder()
                        .editable(false)
                        .name("TIT")
                        .title("Title")
                        .build(),
                TelbetixDataColumnBuilder.builder()
                        .editable(false)
                        .name("BFSTS")
                        .title("Before Status")
                        .build(),
                TelbetixDataColumnBuilder.builder()
                        .editable(false)
                        .name("AFSTS")
                        .title("After Status")
                        .build(),
                TelbetixDataColumnBuilder.builder()
                        .editable(false)
                        .name("BFTNT")
                        .title("Before Note")
                        .build(),
                TelbetixDataColumnBuilder.builder()
                        .editable(false)
                        .name("AFNT")
                        .title("After Note")
                        .build()

                )
        );
        // Parsing runs after the columns are written, so if INPUT cannot be parsed, the column
        // definitions have already been emitted.
        TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

        String eventName = args.get("event");

    }

    @ServiceMethod("DLT.AUD")
    @DocsServiceMethod(component = "FBK", function = "", input = @DocsServiceParam(param = "DATES"), description = "")
    public void deleteAudit(Fun fun, ExecutionContext context) throws Exception {
        TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

        // Only the presence of the key is tested, so an empty DATES value still enters this
        // branch.
        if(args.containsKey("dates")) {
            // The pattern needs exactly eight digits: year, then month, then day. A value in any
            // other shape makes LocalDate.parse throw DateTimeParseException, which ends the
            // method.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            // A TreeMap keyed by an enum orders entries by the constants' declaration order. A
            // business level given twice keeps only its last date.
            Map<TelbetixBusinessLevelData, Date> dates = new TreeMap<>();

            // DATES holds its own KEY(VALUE) list, so its value is parsed a second time. Each key
            // must spell a TelbetixBusinessLevelData constant exactly, case included, or valueOf
            // throws IllegalArgumentException.
            RegexManager.parseKeyValueBetweenBrackets(args.get("dates"))
                    .forEach((key,val)->{
                        LocalDate date = LocalDate.parse(val, formatter);
                        // Each date becomes the instant of local midnight in the JVM's default
                        // zone, so the same input maps to different instants on hosts set to
                        // different zones.
                        dates.put(TelbetixBusinessLevelData.valueOf(key), Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
                    }
                );

        } else {
            // The method returns normally after writing this message; it does not throw when DATES
            // is missing.
            writeMessage(TelbetixMessageBuilder.builder()
                    .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                    .mode(TelbetixMessage.TelbetixMessageMode.PM)
                    .message("Field \"DATES\" must be present in INPUT")
                    .build());
        }
    }


    /**
     * Splits the path on literal dots, because the regex escapes the dot. Returns the found
     * value's toString, or defaultString when the walk yields null or the value's text is empty.
     * Example: path "a.b" on {a:{b:5}} gives "5"; on {a:5} it gives defaultString, since 5 is not
     * a container. A null path throws NullPointerException.
     */
    public String getFieldValue(Document doc, String path, String defaultString) {
        List<String> keys = Arrays.asList(path.split("\\."));
        Object value = getNestedValue(doc, keys, 0);
        return value != null && !value.toString().isEmpty() ? value.toString() : defaultString;
    }

    // Walks nested Documents/Maps along the dotted key path
    private Object getNestedValue(Object current, List<String> keys, int index) {
        // A path made only of dots splits to an empty list, and this bound turns that into null. A
        // null container met partway through the path also ends the walk here.
        if (current == null || index >= keys.size()) {
            return null;
        }

        String key = keys.get(index);

        // At the last key, the value is returned whatever its type, so a leaf may itself be a
        // Document or a List.
        if (index == keys.size() - 1) {
            if (current instanceof Document doc) {
                return doc.get(key);
            } else if (current instanceof Map<?, ?> map) {
                return map.get(key);
            } else {
                return null;
            }
        }

        // Every key before the last must lead to another Document or Map. Any other value, such as
        // a String or a List, ends the walk with null.
        if (current instanceof Document doc) {
            return getNestedValue(doc.get(key), keys, index + 1);
        } else if (current instanceof Map<?, ?> map) {
            return getNestedValue(map.get(key), keys, index + 1);
        }

        return null;
    }
}

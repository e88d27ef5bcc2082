package com.telbetix.kokos.sdk.rpgle.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the formulas of a script line, written %NAME;ARG;…: %DATE (today, yyyyMMdd), %UPPER;text
 * and %SUBSTR;text;from;length (from 1). Other texts are left out of the answer, so they stay in the
 * line.
 */
public class FormulaUtilImpl {

    public Map<String, String> resolveFormulae(List<String> formulae, ExecutionContext context) {
        Map<String, String> resolved = new LinkedHashMap<>();
        for (String formula : formulae) {
            String[] parts = formula.split(";", -1);
            String value = switch (parts[0]) {
                case "%DATE" -> LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
                case "%UPPER" -> parts.length == 2 ? parts[1].toUpperCase() : null;
                case "%SUBSTR" -> parts.length == 4 ? substring(parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3])) : null;
                default -> null;
            };
            if (value != null) {
                resolved.put(formula, value);
            }
        }
        return resolved;
    }

    private static String substring(String text, int from, int length) {
        int start = Math.min(Math.max(from - 1, 0), text.length());
        return text.substring(start, Math.min(start + length, text.length()));
    }
}

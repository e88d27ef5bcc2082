package com.telbetix.kokos.sdk.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsers of the FUN value notations: Key(Value) pairs, [variables] and Key="Value" attributes.
 */
public class RegexManager {

    private static final Pattern SQUARE_BRACKETS_PATTERN = Pattern.compile("\\[([^\\[\\]]*)]");
    private static final Pattern KEY_VALUE_QUOTES_PATTERN = Pattern.compile("([^\\s=\"]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * Key(Value) pairs in order, e.g. "A(1) B(x(2))" gives A=1, B=x(2). A key is the text before
     * the bracket back to a blank or a ';'; brackets nest, and an unclosed value is dropped. A
     * repeated key keeps its first place and its last value. Null gives an empty map; the map is
     * mutable.
     */
    public static Map<String, String> parseKeyValueBetweenBrackets(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null) {
            return result;
        }
        StringBuilder key = new StringBuilder();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (depth == 0) {
                if (c == '(') {
                    depth = 1;
                    start = i + 1;
                } else if (Character.isWhitespace(c) || c == ';' || c == ')') {
                    key.setLength(0);
                } else {
                    key.append(c);
                }
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                result.put(key.toString(), text.substring(start, i));
                key.setLength(0);
            }
        }
        return result;
    }

    public static String getValueOfSpecificKeyValueBetweenBrackets(String text, String key) {
        return parseKeyValueBetweenBrackets(text).get(key);
    }

    /**
     * The names written between square brackets, e.g. "[A][B ]x" gives A and "B ".
     */
    public static List<String> parseExpressionBetweenSquareBrackets(String text) {
        List<String> result = new ArrayList<>();
        Matcher matcher = SQUARE_BRACKETS_PATTERN.matcher(text);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * Key="Value" attributes in order, e.g. ' Pos="A" Dim="50%"'.
     */
    public static Map<String, String> parseKeyValueBetweenQuotes(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        Matcher matcher = KEY_VALUE_QUOTES_PATTERN.matcher(text);
        while (matcher.find()) {
            result.put(matcher.group(1), matcher.group(2));
        }
        return result;
    }

    /**
     * An object class whose value comes from another column is written "class|column": gives
     * {class, column}, with column null when there is no '|'.
     */
    public static String[] getObjectizedColumn(String objectClass) {
        int separator = objectClass.indexOf('|');
        return separator < 0 ? new String[]{objectClass, null}
                : new String[]{objectClass.substring(0, separator), objectClass.substring(separator + 1)};
    }
}

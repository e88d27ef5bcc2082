/*
 * Holds the settings for a syntax-check run: the output separator with its matching field
 * formatter, an error filter and a CSV customizer. The defaults are tab-separated output and a
 * filter that accepts every error. Each setter rejects null, so the checker can use the getters
 * without checks.
 */
package com.telbetix.kokos.polyglot.rpg.syntaxchecker;

import com.telbetix.rpgparser.execution.ErrorEvent;

import java.io.File;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class RpgSyntaxCheckerOptions {

    public enum CsvSep {
        Semicolon(';', field -> formatCsvField(field)),
        Comma(',', field -> formatCsvField(field)),
        Tabulator('\t', field -> formatTsvField(field));

        private final char character;
        private final Function<Object, String> formatter;

        CsvSep(char character, Function<Object, String> formatter) {
            this.character = character;
            this.formatter = formatter;
        }

        public Function<Object, String> getFormatter() {
            return formatter;
        }

        public char getCharacter() {
            return character;
        }
    }

    /**
     * Tab is the default separator.
     */
    private CsvSep csvSep = CsvSep.Tabulator;

    /**
     * By default every error event is written.
     */
    private BiPredicate<File, ErrorEvent> errorEventFilter = (file, errorEvent) -> true;

    private CsvCreatorCustomizer csvCreatorCustomizer = CsvCreatorCustomizer.createDefaultInstance();

    public CsvSep getCsvSep() {
        return csvSep;
    }

    public void setCsvSep(CsvSep csvSep) {
        Objects.requireNonNull(csvSep);
        this.csvSep = csvSep;
    }

    public BiPredicate<File, ErrorEvent> getErrorEventFilter() {
        return errorEventFilter;
    }

    public void setErrorEventFilter(BiPredicate<File, ErrorEvent> errorEventFilter) {
        Objects.requireNonNull(errorEventFilter);
        this.errorEventFilter = errorEventFilter;
    }

    public CsvCreatorCustomizer getCsvCreatorCustomizer() {
        return csvCreatorCustomizer;
    }

    public void setCsvCreatorCustomizer(CsvCreatorCustomizer csvCreatorCustomizer) {
        Objects.requireNonNull(csvCreatorCustomizer);
        this.csvCreatorCustomizer = csvCreatorCustomizer;
    }

    /**
     * Numbers are written bare, and any other value is quoted; the text a"b becomes "a""b".
     */
    private static String formatCsvField(Object field) {
        if (field instanceof Number) {
            return field.toString();
        } else {
            // Line breaks become spaces so each record stays on one line, and quotes are doubled.
            return "\"" + field.toString().replaceAll("\\r\\n|\\n", " ").replace("\"", "\"\"") + "\"";
        }
    }

    /**
     * No quoting is done, so tabs and line breaks become spaces to keep a field within one column
     * and one row; "a\tb" becomes "a b". A lone carriage return is kept.
     */
    private static String formatTsvField(Object field) {
        if (field instanceof Number) {
            return field.toString();
        } else {
            return field.toString().replaceAll("\\r\\n|\\n|\\t", " ");
        }
    }
}

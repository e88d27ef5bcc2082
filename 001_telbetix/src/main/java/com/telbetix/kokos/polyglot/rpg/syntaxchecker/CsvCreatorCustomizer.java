package com.telbetix.kokos.polyglot.rpg.syntaxchecker;

import com.telbetix.rpgparser.execution.ErrorEvent;

import java.util.List;

/**
 * Adds columns to the syntax check report: onDrawHeader and onDrawRow must return equally many
 * values. The default instance adds none.
 */
public interface CsvCreatorCustomizer {

    default void beforeCheckingSyntax(ProgramDefinition programDefinition) {
    }

    default List<String> onDrawHeader() {
        return List.of();
    }

    default List<?> onDrawRow(ErrorEvent errorEvent) {
        return List.of();
    }

    static CsvCreatorCustomizer createDefaultInstance() {
        return new CsvCreatorCustomizer() {};
    }
}

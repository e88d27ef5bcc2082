/*
 * Counts distinct executed statement lines per program: entering a program creates an empty line
 * set under its name, and each statement whose source is a program adds its line to the set keyed
 * by the source id. onEnterPgm must have run for a source id before its statements arrive,
 * otherwise the lookup in onEnterStatement finds no set and fails.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JarikoCallbackHandler extends JarikoCallbackHandlerAdapter {

    private Map<String, Set<Integer>> executedStatements = new HashMap<>();

    @Override
    public void onEnterPgm(String name, ISymbolTable programStack) {
        executedStatements.computeIfAbsent(name, k -> new HashSet<>());
    }

    @Override
    public void onEnterStatement(int line, SourceReference sourceReference) {
        if (sourceReference.getSourceReferenceType() == SourceReferenceType.Program) {
            executedStatements.get(sourceReference.getSourceId()).add(line);
        }
    }

    public int getStatementCount() {
        // Sums the set sizes, so a line entered repeatedly counts once per program; e.g. sets {3,
        // 5} and {5} give 3.
        return executedStatements.values().stream().map(Set::size).reduce(0, Integer::sum);
    }
}

/*
 * Tracks the current line of a copy and returns an empty variable map. Setting a variable assigns
 * nothing and returns the requested value unchanged.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Copy holding its own statements; it has no variables.
 */
public class DebuggingCopyStatementsHolder extends DebuggingCopy {

    private SourceReference currentLine;

    /**
     * One static map shared by every instance; this class never adds anything to it.
     */
    private static final Map<Integer, List<Variable>> VARIABLES = new HashMap<>();

    public DebuggingCopyStatementsHolder(Source source, String name, Supplier<Integer> uniqueReferenceIdSupplier) {
        super(source, name, uniqueReferenceIdSupplier);
    }

    @Override
    public void setCurrentLine(SourceReference currentLine) {
        this.currentLine = currentLine;
    }

    @Override
    public SourceReference getSourceReference() {
        return currentLine;
    }

    @Override
    public Map<Integer, List<Variable>> getVariables() {
        return VARIABLES;
    }

    @Override
    public String setVariable(SetVariableArguments setVariableArguments) {
        // No assignment takes place; the caller gets back the value it asked for.
        return setVariableArguments.getValue();
    }
}

/*
 * A copy included by a program, shown as its own frame while the program runs code from it. It
 * shares the parent's statement list, shows the parent's variables, and hands variable assignment
 * to the parent. Breakpoint checks go to an attached DebuggingCopyStatementsHolder when one is
 * set, otherwise to DebuggingCopy.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class DebuggingCopyInProgram extends DebuggingCopy {

    private final DebuggingProgram parentProgram;
    /**
     * Null until setCurrentLine is called, which keeps this copy out of the stack frames.
     */
    private SourceReference currentLine;

    private DebuggingCopyStatementsHolder statementsHolder;

    public DebuggingCopyInProgram(Source source, String name,
                                  Supplier<Integer> uniqueReferenceIdSupplier, DebuggingProgram parentProgram) {
        super(source, name, uniqueReferenceIdSupplier);
        this.parentProgram = parentProgram;
        // DebuggingProgram.getStatements caches the values
        setStatements(parentProgram.getStatements());
    }

    public DebuggingProgram getParentProgram() {
        return parentProgram;
    }

    @Override
    public void setCurrentLine(SourceReference currentLine) {
        this.currentLine = currentLine;
    }

    @Override
    public SourceReference getSourceReference() {
        return currentLine;
    }

    /**
     * The parent's variables, the top-level ones also under this frame's id, which the scope of
     * this frame names.
     */
    @Override
    public Map<Integer, List<Variable>> getVariables() {
        Map<Integer, List<Variable>> variables = parentProgram.getVariables();
        // The parent builds a fresh map on each call, so adding this frame's key changes nothing
        // the parent stores. Example: with parent frame 3 and copy frame 5, key 5 gets the same
        // list as key 3.
        variables.put(getStackFrameId(), variables.get(parentProgram.getStackFrameId()));
        return variables;
    }

    @Override
    public String setVariable(SetVariableArguments setVariableArguments) {
        return parentProgram.setVariable(setVariableArguments);
    }

    @Override
    public boolean canBreak(SourceReference sourceReference) {
        // When a holder is set, it takes precedence over the parent's statements for both canBreak
        // and getBreakpoints.
        if (statementsHolder != null) {
            return statementsHolder.canBreak(sourceReference);
        }
        return super.canBreak(sourceReference);
    }

    @Override
    public List<SourceReference> getBreakpoints() {
        if (statementsHolder != null) {
            return statementsHolder.getBreakpoints();
        }
        return super.getBreakpoints();
    }

    public void setStatementsHolder(DebuggingCopyStatementsHolder statementsHolder) {
        this.statementsHolder = statementsHolder;
    }
}

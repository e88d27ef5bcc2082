/*
 * Describes one source being debugged: its name, source and ids, breakpoints, the current line,
 * whether it can break at a reference, and its variables in lists keyed by integer, which can also
 * be changed.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.List;
import java.util.Map;

public interface DebuggingSource {

    String getName();

    Source getSource();

    int getUniqueReferenceId();

    int getStackFrameId();

    List<SourceReference> getBreakpoints();

    void setCurrentLine(SourceReference sourceReference);

    SourceReference getSourceReference();

    boolean canBreak(SourceReference sourceReference);

    Map<Integer, List<Variable>> getVariables();

    String setVariable(SetVariableArguments args);
}

package com.telbetix.kokos.dsl.scpsch.model;

import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.variable.ITelbetixVariableManager;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one interpretation: the scheda being built, the lines an instruction inserts (run
 * next), the lines left of the queue being read, the app and its variables.
 */
@Data
public class InterpretationContext {
    private final TelbetixSch telbetixSch = new TelbetixSch();
    private final List<String> newLines = new ArrayList<>();
    private List<String> remainingLines;
    private ITelbetixVariableManager variableManager;
    private App executionApp;
    private ScpSch scpsch;
}

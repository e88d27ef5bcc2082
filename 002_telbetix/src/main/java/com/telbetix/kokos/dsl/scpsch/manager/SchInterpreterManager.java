package com.telbetix.kokos.dsl.scpsch.manager;

import com.telbetix.kokos.dsl.scpsch.ScpSchInterpreter;
import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.data.TelbetixSchComponent;
import com.telbetix.kokos.sdk.model.data.TelbetixSchSection;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.List;
import java.util.Map;

/**
 * Runs one instruction of a scheda, its variables and formulas already resolved. An instruction is
 * "::NAME" and Key(Value) arguments:
 * <ul>
 * <li>{@code ::G.SEZ Pos(A) Dim(50%) Tit(title)}: a section of the screen; the components after it go in it.</li>
 * <li>{@code ::G.CMP Tit(title) Fun(F(EXB;SERVICE;FUNCTION) 1(T;P;K))}: a component showing the FUN's answer,
 * in the last section (a section A when none was declared).</li>
 * <li>{@code ::G.VAR Nam(NAME) Val(value)}: sets the variable [NAME] for the lines after it.</li>
 * <li>{@code ::I.SUB Nam(name)}: runs next the lines of the sub-scheda name of this script (its block
 * from "::I.SCH Nam(name)" to "::I.SCH.END").</li>
 * </ul>
 */
public class SchInterpreterManager {

    public void interpret(String line, InterpretationContext context) throws Exception {
        int space = line.indexOf(' ');
        String instruction = space < 0 ? line : line.substring(0, space);
        Map<String, String> args = RegexManager.parseKeyValueBetweenBrackets(space < 0 ? "" : line.substring(space));
        List<TelbetixSchSection> sections = context.getTelbetixSch().getSections();
        switch (instruction) {
            case "::G.SEZ" -> {
                TelbetixSchSection section = new TelbetixSchSection();
                section.setId(args.getOrDefault("Pos", String.valueOf((char) ('A' + sections.size()))));
                section.setDim(args.get("Dim"));
                section.setTitle(args.get("Tit"));
                sections.add(section);
            }
            case "::G.CMP" -> {
                if (sections.isEmpty()) {
                    interpret("::G.SEZ", context);
                }
                TelbetixSchComponent component = new TelbetixSchComponent();
                component.setTitle(args.get("Tit"));
                component.setFun(args.get("Fun"));
                sections.getLast().getComponents().add(component);
            }
            case "::G.VAR" -> context.getVariableManager().setVariable(args.get("Nam"), args.getOrDefault("Val", ""));
            case "::I.SUB" -> context.getNewLines().addAll(0, new ScpSchInterpreter()
                    .readSubScpSch(context.getScpsch().getScriptName(), args.get("Nam"), context.getExecutionApp()));
            default -> throw new KokosException("Unknown instruction " + instruction);
        }
    }
}

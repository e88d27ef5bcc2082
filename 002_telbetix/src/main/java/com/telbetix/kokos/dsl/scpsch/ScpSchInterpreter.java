/*
 * Picks a scheda script (.sch) from a fun's objects, reads its lines and runs each "::" line
 * through the instruction manager to build a TelbetixSch. getScpSch chooses the script and scheda
 * name from obj2, obj4 or obj1, falling back to the generic OG_CLAS or OG_ISTA. It reads the lines
 * through readScpSch or readSubScpSch, and both locate the file with findSchFile, which searches
 * the libraries first and then the resources. interpret resolves variables and formulae in each
 * line and dispatches it with a shared InterpretationContext. That context's new-lines list lets
 * an instruction queue lines that run before the rest of the script.
 */
package com.telbetix.kokos.dsl.scpsch;

import com.telbetix.kokos.dsl.config.KokosScpConfiguration;
import com.telbetix.kokos.dsl.config.TelbetixFormulaManager;
import com.telbetix.kokos.dsl.config.TelbetixVariableManager;
import com.telbetix.kokos.dsl.scpsch.manager.SchInterpreterManager;
import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.ScpSch;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that interprets a given C_X script and transforms it into a
 * TelbetixSch object
 *
 */
public class ScpSchInterpreter {

    public static final String GENERIC_OBJECT_LIST_SCH = "OG_CLAS";
    public static final String GENERIC_OBJECT_SCH = "OG_ISTA";

    /**
     * One manager per interpreter instance, reused by every interpret call on it.
     */
    private final SchInterpreterManager interpreterManager = new SchInterpreterManager();

    public TelbetixSch buildScheda(Fun fun, ExecutionContext context) throws Exception {
        return interpret(getScpSch(fun, context.getApp()), fun, context);
    }

    /**
     * Interprets a scheda given as text, its lines up to the first sub-scheda as readScpSch reads a file.
     */
    public TelbetixSch buildSchedaFromText(String schText, Fun fun, ExecutionContext context) throws Exception {
        List<String> lines = new ArrayList<>();
        // "\\R" splits on any line-break form. Lines are kept up to, but not including, the first
        // one that contains ::I.SCH.
        for (String line : schText.split("\\R")) {
            if (line.contains("::I.SCH")) {
                break;
            }
            lines.add(line);
        }
        ScpSch scpsch = new ScpSch();
        scpsch.setContent(lines);
        return interpret(scpsch, fun, context);
    }

    /**
     * It executes all the commands encountered in the file and fills up the output
     * Sch objects
     *
     * @param scpsch  The list if instructions
     * @param funObj  The fun used to call the service
     * @param context The execution context
     * @return The resulting TelbetixSch
     */
    private TelbetixSch interpret(ScpSch scpsch, Fun funObj, ExecutionContext context) throws Exception {
        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Interpret SCH");
            // The component is forced to EXD, and the service is replaced by the alias key whose
            // value equals it. If several aliases match, the last one iterated wins.
            funObj.setComponent("EXD");
            context.getApp().getRegistry().getAliases().forEach((k, v) -> {
                if (v.equals(funObj.getService())) {
                    funObj.setService(k);
                }
            });
            InterpretationContext interpretationContext = new InterpretationContext();
            var variableManager = new TelbetixVariableManager(funObj, context);
            var formulaManager = new TelbetixFormulaManager(funObj, context);
            // The entity comes from obj1 and is set up before any line is resolved, so variable
            // resolution can use it from the first instruction on.
            variableManager.setupEntity(
                    funObj.getObj1().getT(),
                    funObj.getObj1().getP(),
                    funObj.getObj1().getK()
            );
            interpretationContext.setVariableManager(variableManager);
            interpretationContext.setExecutionApp(context.getApp());
            interpretationContext.setScpsch(scpsch);

            var sch = interpretationContext.getTelbetixSch();
            sch.setId("");
            sch.setInfo(funObj.toString());
            sch.setTitle(scpsch.getSchName());
            LinkedList<String> remainingLines = new LinkedList<>(scpsch.getContent());

            // The new-lines list is rechecked on every pass because instructions dispatched inside
            // the loop can add to it. The loop ends only when both queues are empty.
            while (!remainingLines.isEmpty() || !interpretationContext.getNewLines().isEmpty()) {
                var line = getNextLine(remainingLines, interpretationContext.getNewLines(), interpretationContext);

                // Lines not starting with "::" are skipped. Dispatched lines get variables
                // resolved first, then formulae, then a trim.
                if (line.startsWith("::")) {
                    interpreterManager.interpret(
                            formulaManager.resolveFormulae(
                                    variableManager.resolve(line.trim()),
                                    context
                            ).trim(),
                            interpretationContext
                    );
                }
            }
            return interpretationContext.getTelbetixSch();
        }
    }

    /**
     * Lines queued by instructions take priority over the script's remaining lines. The list the
     * line came from is set as the context's remaining lines, so the context always points at the
     * queue currently being read.
     */
    private String getNextLine(LinkedList<String> remainingLines, List<String> newLines, InterpretationContext context) {
        String line;
        if (!newLines.isEmpty()) {
            line = newLines.removeFirst();
            context.setRemainingLines(newLines);
        } else {
            // Returns an empty string when both lists are empty, and the caller then skips it.
            line = !remainingLines.isEmpty() ? remainingLines.pollFirst() : "";
            context.setRemainingLines(remainingLines);
        }

        return line.trim();
    }

    /**
     * Parses the fun and retrieves the name of the script and of the schema
     *
     * @param fun The fun
     * @param env The application Data
     * @return A ScpSch object containing the scripts instructions
     */
    public ScpSch getScpSch(Fun fun, App env) throws Exception {
        ScpSch scpsch = new ScpSch();
        // Null T, P and K values become empty strings, so the checks below can call isBlank and
        // equals safely.
        var t1 = fun.getObj1().getT() != null ? fun.getObj1().getT() : "";
        var p1 = fun.getObj1().getP() != null ? fun.getObj1().getP() : "";
        var k1 = fun.getObj1().getK() != null ? fun.getObj1().getK() : "";
        var k2 = fun.getObj2().getK() != null ? fun.getObj2().getK() : "";
        var k4 = fun.getObj4().getK() != null ? fun.getObj4().getK() : "";

        // The "[K1]" placeholder is replaced by the K1 entry parsed from the fun INPUT (empty
        // without one), and the result is written back to obj1.
        if ("[K1]".equals(k1)) {
            k1 = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).getOrDefault("K1", "");
            fun.getObj1().setK(k1);
        }

        // Cases are tried in order. With both obj2 K and obj4 K set, the sub-scheda named by obj4
        // K is read from script obj2 K. With obj2 K alone, the whole script is read, except
        // J3_SET_STD, which gets empty content and reads no file. Otherwise T1 "OG" selects a
        // class scheda, any T1 or P1 with a K1 selects an object scheda, and anything else throws.
        if (!k2.isBlank() && !k4.isBlank()) {
            scpsch.setScriptName(fun.getObj2().getK());
            scpsch.setSchName(fun.getObj4().getK());
            scpsch.setContent(readSubScpSch(scpsch.getScriptName(), scpsch.getSchName(), env));
        } else if (!k2.isBlank()) {
            if (k2.equals("J3_SET_STD")) {
                scpsch.setScriptName("J3_SET_STD");
                scpsch.setSchName("J3_SET_STD");
                scpsch.setContent(new ArrayList<>());
            } else {
                scpsch.setScriptName(fun.getObj2().getK());
                scpsch.setSchName(fun.getObj2().getK());
                scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
            }
        } else if (t1.equals("OG")) {
            // P1 is prefixed to K1 and cleared on obj1. For example, P1 "AR" with K1 "X" gives K1
            // "ARX", so C_ARX is tried first.
            if (p1 != null && !p1.isBlank()) {
                k1 = p1 + k1;
                fun.getObj1().setP("");
                fun.getObj1().setK(k1);
            }
            if (!k1.isBlank() && !k1.equals("OG") && findSchFile(env, "C_" + k1) != null) {
                scpsch.setScriptName("C_" + k1);
                scpsch.setSchName("C_" + k1);
                scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
            } else {
                // Falls back to the first two characters of K1: "ARX" gives "AR", so C_AR is
                // tried. A one-character K1 is used whole. If neither file exists, OG_CLAS is
                // used.
                var type = k1.length() > 1 ? k1.substring(0, 2) : k1;
                if (findSchFile(env, "C_" + type) != null) {
                    scpsch.setScriptName("C_" + type);
                    scpsch.setSchName("C_" + type);
                    scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
                } else {
                    scpsch.setScriptName(GENERIC_OBJECT_LIST_SCH);
                    scpsch.setSchName(GENERIC_OBJECT_LIST_SCH);
                    scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
                }
            }
        } else if (!(t1 + p1).isBlank() && !k1.isBlank()) {
            // T1 "AR" with P1 "X" tries ARX, then AR alone, and finally OG_ISTA.
            if (findSchFile(env, t1 + p1) != null) {
                scpsch.setScriptName(t1 + p1);
                scpsch.setSchName(t1 + p1);
                scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
            } else if (findSchFile(env, t1) != null) {
                scpsch.setScriptName(t1);
                scpsch.setSchName(t1);
                scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
            } else {
                scpsch.setScriptName(GENERIC_OBJECT_SCH);
                scpsch.setSchName(GENERIC_OBJECT_SCH);
                scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
            }
        } else {
            throw new KokosException("Fun format incorrect for *SCO service. \n" +
                    "Available formats: \n" +
                    "F(EXD;*SCO;) 1([T];[P];[K])\n" +
                    "F(EXD;*SCO;) 2(MB;SCP_SCH;[SCH_NAME])\n" +
                    "F(EXD;*SCO;) 2(MB;SCP_SCH;[SCH_NAME]) 4(;;[SUB_SCH_NAME])"
            );
        }

        return scpsch;
    }

    /**
     * Reads the instructions in a script up to the first sub schema
     *
     * @param scriptName The name of the script
     * @param env        The application Data
     * @return The lines of the script
     * @throws Exception In case the script file is not found
     */
    public List<String> readScpSch(String scriptName, App env) throws Exception {
        // Unlike readSubScpSch, this stops at the first line containing ::I.SCH, so only the main
        // scheda's lines are returned.
        Path filePath = findSchFile(env, scriptName);

        if (filePath != null) {
            var rawLines = Files.readAllLines(filePath);
            List<String> lines = new ArrayList<>();
            for (var rawLine : rawLines) {
                if (rawLine.contains("::I.SCH")) {
                    break;
                }
                lines.add(rawLine);
            }

            return lines;
        } else {
            throw new KokosException("Error while trying to read " + scriptName + ".sch");
        }
    }

    private static Path findSchFile(App env, String name) throws Exception {
        Path base = Paths.get(KokosScpConfiguration.SCP_SCH_SOURCE_PATH);
        // normalize folds "." and ".." segments, so a name such as "../x" resolves outside the
        // base directory. The check below then returns null, which callers treat as not found.
        Path relative = base.resolve(name + ".sch").normalize();
        if (relative.isAbsolute() || !relative.startsWith(base)) {
            return null;
        }
        Path file = SourceManager.findFilePath(env.getLibraries(), relative);
        // The generic schedas (OG_CLAS, OG_ISTA) ship with the ME, behind the libraries' own.
        return file != null ? file : SourceManager.findFilePathInResources(relative);
    }

    /**
     * Returns the lines strictly between the first line containing both ::I.SCH and Nam(schName)
     * and the first ::I.SCH.END line found from that point on. For example, "::I.SCH Nam(X)", "a",
     * "b", "::I.SCH.END" yields "a" and "b". A missing start or end returns an empty list; only an
     * empty file throws.
     */
    public List<String> readSubScpSch(String scriptName, String schName, App env) throws Exception {
        var filePath = findSchFile(env, scriptName);

        if (filePath == null) {
            throw new KokosException("Sch " + scriptName + " not found");
        } else {
            var lines = Files.readAllLines(filePath);
            List<String> subSch = new ArrayList<>();

            if (!lines.isEmpty()) {
                // Searches for the first occurrence of the sch instruction
                int start = 0;
                boolean findStart = false;
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).contains("::I.SCH") && lines.get(i).contains("Nam(" + schName + ")")) {
                        start = i;
                        findStart = true;
                        break;
                    }
                }

                // Searches for the end of the sub schema
                int end = 0;
                boolean findEnd = false;
                if (findStart) {
                    for (int i = start; i < lines.size(); i++) {
                        if (lines.get(i).contains("::I.SCH.END")) {
                            end = i;
                            findEnd = true;
                            break;
                        }
                    }
                }

                // Reads the sub sch instructions
                if (findStart && findEnd) {
                    for (int i = start + 1; i < end; i++) {
                        subSch.add(lines.get(i));
                    }
                }
            } else {
                throw new KokosException("SubSch " + schName + " not found in Sch " + scriptName);
            }

            return subSch;
        }
    }
}

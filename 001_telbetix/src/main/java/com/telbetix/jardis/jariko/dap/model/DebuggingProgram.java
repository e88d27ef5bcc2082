/*
 * Holds the debugger's view of one program. At construction it reads the program's compilation
 * unit and creates a DebuggingCopyInProgram for each copy block, reporting each one to the given
 * consumer. When the program is entered, JarikoDebuggee gives it the symbol table and interpreter
 * core. getVariables renders the symbol table into client variables, and setVariable assigns
 * values through the interpreter core. Statements are computed lazily and cached for canBreak, and
 * copies are found again by name when the interpreter enters them.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.rpgparser.interpreter.AbstractDataDefinition;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper object containing a debugging program data
 */
public class DebuggingProgram extends AbstractDebuggingSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebuggingProgram.class);

    /**
     * Only handed out through the package-private getter.
     */
    private final SystemInterface systemInterface;

    private final Function<String, CompilationUnit> compilationUnitSupplier;

    private ISymbolTable symbolTable;

    /**
     * Starts empty; setBreakpoints replaces the list reference rather than copying its contents.
     */
    private List<SourceReference> breakpoints = new ArrayList<>();

    /**
     * Null until getStatements first runs.
     */
    private List<SourceReference> statements;

    private SourceReference currentLine;

    private final List<DebuggingCopyInProgram> debuggingCopiesInProgram = new ArrayList<>();

    /**
     * Required by setVariable; set by JarikoDebuggee when the program is entered.
     */
    private InterpreterCore interpreterCore;

    /**
     * The reference of the fields of each data structure, drawn once, so a client can come back to
     * it.
     */
    private final Map<String, Integer> dsFieldsReferenceByName = new HashMap<>();

    public DebuggingProgram(Source source, String name,
                            Supplier<Integer> uniqueReferenceIdSupplier,
                            SystemInterface systemInterface,
                            Function<String, CompilationUnit> compilationUnitSupplier,
                            Function<String, Source> sourceSupplier,
                            Consumer<DebuggingCopyInProgram> debuggingCopyCreated) {
        super(source, name, uniqueReferenceIdSupplier);
        this.systemInterface = systemInterface;
        this.compilationUnitSupplier = compilationUnitSupplier;
        // A null copy-block list means the unit carries no debugging information, and construction
        // fails; an empty list simply creates no copies.
        CompilationUnit compilationUnit = compilationUnitSupplier.apply(name); // programs only

        if (compilationUnit.getCopyBlocks() == null) {
            throw new RuntimeException("Program " + name + " does not contains the debugging infos.");
        }
        compilationUnit.getCopyBlocks().forEach(copyBlock -> {
            // The CopyId text is the key used both to fetch the copy's Source and, in onEnterCopy,
            // to find this object again.
            String copyName = copyBlock.getCopyId().toString();
            Source copySource = sourceSupplier.apply(copyName);
            // The program's id is drawn before any copy's id. The copy's constructor reads
            // getStatements, so the first copy causes the statements to be computed here, during
            // construction.
            DebuggingCopyInProgram debuggingCopyInProgram = new DebuggingCopyInProgram(copySource, copyName,
                    uniqueReferenceIdSupplier, this);
            debuggingCopyCreated.accept(debuggingCopyInProgram);
            debuggingCopiesInProgram.add(debuggingCopyInProgram);
        });
    }

    @Override
    public List<SourceReference> getBreakpoints() {
        return breakpoints;
    }

    @Override
    public SourceReference getSourceReference() {
        return this.currentLine;
    }

    /**
     * Return <b>true</b> in case of the current statement is present into the statements list.
     */
    @Override
    public boolean canBreak(SourceReference sourceReference) {
        return getStatements().contains(sourceReference);
    }

    /**
     * Rebuilt from the symbol table on every call, so it requires setSymbolTable first. Top-level
     * variables are stored under the stack frame id. Each data structure keeps the reference id
     * drawn at its first call. Example: frame 3 with a two-field structure gives key 3 holding that
     * structure (namedVariables 2, reference 7) and key 7 holding the two fields.
     */
    @Override
    public Map<Integer, List<Variable>> getVariables() {
        Map<Integer, List<Variable>> variables = new HashMap<>();
        this.getSymbolTable().getValues().forEach((dataDefinition, value) -> {
            Variable variable = addVariable(variables, getStackFrameId(), dataDefinition.getName());
            if (value instanceof DataStructValue) {
                DataStructValue dataStructValue = (DataStructValue) value;
                // Keyed by name, so a structure keeps the same reference, such as 7, on every call
                // instead of drawing a new id each time the view is refreshed.
                int dsFieldsReferences = dsFieldsReferenceByName.computeIfAbsent(dataDefinition.getName(), name -> this.uniqueReferenceIdSupplier.get());
                variable.setVariablesReference(dsFieldsReferences);
                // set the sub fields
                AtomicInteger dsFieldsCount = new AtomicInteger();
                ((DataDefinition) dataDefinition).getFields().forEach(fieldDefinition -> {
                    Variable dsFieldVariable = addVariable(variables, dsFieldsReferences, fieldDefinition.getName());
                    // Each field's value is taken from the structure value and rendered to text.
                    dsFieldVariable.setValue(dataStructValue.get(fieldDefinition).render());
                    dsFieldsCount.incrementAndGet();
                });
                // The structure's count of named children equals the number of fields added under
                // its reference.
                variable.setNamedVariables(dsFieldsCount.get());
            } else {
                variable.setValue(value.render());
            }
        });
        return variables;
    }

    /**
     * Every variable starts with an empty value. The group's list is created on first use, and
     * names are appended without any duplicate check.
     */
    private static Variable addVariable(Map<Integer, List<Variable>> variables, int variablesGroupId, String name) {
        Variable variable = new Variable();
        variable.setName(name);
        variable.setValue("");
        variables.computeIfAbsent(variablesGroupId, it -> new ArrayList<>()).add(variable);
        return variable;
    }

    @Override
    public String setVariable(SetVariableArguments setVariableArguments) {
        // The new value arrives as text and is wrapped before assignment.
        final StringValue stringValue = new StringValue(setVariableArguments.getValue(), true);
        // check if sub field
        Optional<Variable> dataStructVariable = getVariables()
                .get(getStackFrameId())
                .stream()
                .filter(variable -> variable.getVariablesReference() == setVariableArguments.getVariablesReference())
                .findFirst();
        AbstractDataDefinition dataDefinition;

        if (dataStructVariable.isPresent()) {
            // The field is matched case-insensitively, and get throws NoSuchElementException if no
            // field matches.
            dataDefinition = (AbstractDataDefinition) ((DataDefinition) getSymbolTable()
                    .dataDefinitionByName(dataStructVariable.get().getName()))
                    .getFields().stream()
                    .filter(fieldDefinition -> fieldDefinition.getName().equalsIgnoreCase(setVariableArguments.getName()))
                    .findFirst().get();
        } else {
            dataDefinition = getSymbolTable().dataDefinitionByName(setVariableArguments.getName());
        }
        if (dataDefinition != null) {
            // Returns the value as rendered after assignment; when no definition is found, a
            // warning is logged and null is returned.
            return interpreterCore.assign(dataDefinition, stringValue).render();
        }
        LOGGER.warn("Variable name: {} with value: {} cannot be assigned", setVariableArguments.getName(), setVariableArguments.getValue());
        return null;
    }

    public ISymbolTable getSymbolTable() {
        return symbolTable;
    }

    public void setSymbolTable(ISymbolTable symbolTable) {
        this.symbolTable = symbolTable;
    }

    public void setBreakpoints(List<SourceReference> breakpoints) {
        this.breakpoints = breakpoints;
    }

    @Override
    public void setCurrentLine(SourceReference currentLine) {
        this.currentLine = currentLine;
    }

    public List<SourceReference> getStatements() {
        // statements are computed lazily on first use and then cached
        if (statements == null) {
            statements = JarikoUtils.getStatements(getCompilationUnit(), getName());
        }
        return statements;
    }

    /**
     * Not cached here; only the statement list derived from it is kept.
     */
    public CompilationUnit getCompilationUnit() {
        // obtained on demand from the supplier
        return compilationUnitSupplier.apply(getName());
    }

    SystemInterface getSystemInterface() {
        return systemInterface;
    }

    public DebuggingCopyInProgram onEnterCopy(CopyId copyId) {
        // Matches by the same CopyId text used at construction; get throws NoSuchElementException
        // when the program has no such copy block.
        return debuggingCopiesInProgram.stream().filter(debuggingCopy -> debuggingCopy.getName().equals(copyId.toString())).findFirst().get();
    }

    public void setInterpreterCore(InterpreterCore interpreterCore) {
        this.interpreterCore = interpreterCore;
    }
}

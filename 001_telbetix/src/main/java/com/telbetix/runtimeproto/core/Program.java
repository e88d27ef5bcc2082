/*
 * Runs a small instruction language in which each line names an Instruction followed by operands.
 * executeInstruction maps each line to a method of a ProgramExecutor that ProgramFactory loads by
 * class name at the start of every execute call. The file-driven overloads read a file, tokenise
 * each line with a regex or the PROP key=value rule, and apply an optional REPEAT count. They add
 * one TIME timing record to the context and throw IOException on the first failure. The
 * iterator-driven overloads fetch lines through an iterator built from programName and the static
 * settings, firing the start, end, finish and error callbacks. The named constructor loads those
 * static settings from config.properties and every instance shares them; after the no-arg
 * constructor programName is null and the defaults apply.
 */
package com.telbetix.runtimeproto.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Program {

    /**
     * Handed to the iterator factory to locate the program text and used in the START, END and
     * INTERRUPTED log messages; null after the no-arg constructor.
     */
    String programName;
    /**
     * Static, so one setting serves every instance; the named constructor overwrites it and the
     * next two from config.properties, and a missing key leaves null. "PROP" switches file-driven
     * parsing to key=value lines, while any other value uses the token pattern.
     */
    static String readingType = "TXT";
    static String filesPath = "";
    static String executionType = "";

    /**
     * The callbacks start as no-ops so the iterator-driven runs can call them unconditionally; the
     * setters near the end replace them.
     */
    private Consumer<String> onInstructionStart = statement -> {
    };
    private Consumer<String> onInstructionEnd = statement -> {
    };
    private Runnable onExecutionEnd = () -> {
    };
    private Consumer<Exception> onExecutionError = error -> {
    };

    /**
     * Replaced at the start of every execute call, so executeInstruction always dispatches to the
     * executor created for the current run.
     */
    ProgramExecutor programExecutor;

    /**
     * Whole program text, each line followed by a newline and the joined result trimmed; stays
     * null unless the named constructor ran.
     */
    private String source;
    
	/**
	 * Handed to entryStatement for ENTRY; only the non-deprecated execute overloads assign it, so
	 * the deprecated ones pass whatever an earlier call left, which is null on a new instance.
	 */
	private Map<String, Object> programParams;

    /**
     * Loads no configuration; the static settings keep their current values.
     */
    public Program() {

    }

    public Program(String programName) throws IOException {
        this.programName = programName;
        // Config is read first because the iterator below is built from the values just loaded,
        // and they also become the settings seen by every later Program.
        Properties prop = loadProperties();
        readingType = prop.getProperty("readingType");
        filesPath = prop.getProperty("filesPath");
        executionType = prop.getProperty("executionType");

        
        Iterator iterator = new IteratorFactory().getIterator(readingType, filesPath, programName);
        StringBuilder sb = new StringBuilder();
        String line = null;
        // The iterator signals the end of the program with null.
        while ((line = iterator.next()) != null) {
            sb.append(line).append("\n");
        }
        source = sb.toString().trim();

    }

    /**
     * Same as the next overload except that programParams is left untouched.
     */
    @Deprecated
    public void execute(String packageClass, ExecutionContext executionContext, File programAsFile) throws FileNotFoundException, IOException {
        programExecutor = new ProgramFactory().getProgramExecutor(packageClass);
        ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.TIME);
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(programAsFile.getAbsolutePath(), "r");
            String LITERAL_PATTERN = "(?:[\\p{IsLatin}\u00a70-9\\-/\\.:@\u00a3_$])+";
            String REGEXP = "(" + LITERAL_PATTERN + ")|(\"(?:" + LITERAL_PATTERN + "|\\s+" + ")+\")";
            String line;
            while ((line = file.readLine()) != null) {
                if (line.trim().startsWith("#") || line.isBlank()) {
                    continue;
                }
                String utf8_line = new String(line.getBytes("ISO-8859-1"), "UTF-8");
                String instruction;
                String[] params;
                if ("PROP".equals(readingType)) {
                String ln = utf8_line.split("=")[1];
                instruction = ln.split(" ")[0];
                params = ln.split(" ");
                }
                else {
                    Pattern patt = Pattern.compile(REGEXP);
                    Matcher m = patt.matcher(utf8_line);
                    List<String> tokens = new ArrayList<String>();
                    while (m.find()) {
                        if (m.group(1) != null) {
                            tokens.add(m.group(1));
                        }
                        if (m.group(2) != null) {
                            tokens.add(m.group(2));
                        }
                    }
                    instruction = tokens.get(0);
                    params = tokens.stream().toArray(String[]::new);
                }
                int loop = 1;
                String times = params[params.length - 1];
                if (params.length - 1 > 1 && params.length - 2 >= 1) {
                    if (params[params.length - 2].contains("REPEAT")) {
                        loop = Integer.parseInt(times);
                    }
                } else {
                    loop = 1;
                }
                for (int i = 0; i < loop; i++) {
                    if (executeInstruction(instruction, params, executionContext)) {
                        pir.timeStampExecutionEnded();
                        executionContext.getProgramInstructionsResults().add(pir);
                        String message = "Exception during execution of instruction " + instruction;
                        throw new IOException(message);
                    }
                }
            }
            pir.timeStampExecutionEnded();
            executionContext.getProgramInstructionsResults().add(pir);
        } finally {
            if (null != file) {
                file.close();
            }
        }
    }
    
    /**
     * File-driven run. Blank lines and lines whose trimmed text starts with # are skipped. All
     * instructions share one timing record of type TIME, which runs from here until the loop
     * finishes or an instruction fails; a failing instruction or file read ends the run with
     * IOException.
     */
    public void execute(String packageClass, ExecutionContext executionContext, File programAsFile, Map<String, Object> programParams) throws FileNotFoundException, IOException {
    	// Stored before any line runs so an ENTRY instruction sees these parameters.
    	this.programParams = programParams;
        programExecutor = new ProgramFactory().getProgramExecutor(packageClass);
        ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.TIME);
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(programAsFile.getAbsolutePath(), "r");
            // A literal is a run of Latin letters, digits and a fixed set of punctuation and
            // symbol characters; any other character separates tokens and is dropped.
            String LITERAL_PATTERN = "(?:[\\p{IsLatin}\u00a70-9\\-/\\.:@\u00a3_$])+";
            // Group 1 matches a bare literal, group 2 a double-quoted run of literals and
            // whitespace with the quotes kept. For VAR MSG "HELLO WORLD" the tokens are VAR, MSG
            // and "HELLO WORLD".
            String REGEXP = "(" + LITERAL_PATTERN + ")|(\"(?:" + LITERAL_PATTERN + "|\\s+" + ")+\")";
            String line;
            // RandomAccessFile.readLine turns each byte into one char, so the ISO-8859-1 round
            // trip below recovers the original UTF-8 characters.
            while ((line = file.readLine()) != null) {
                if (line.trim().startsWith("#") || line.isBlank()) {
                    continue;
                }
                String utf8_line = new String(line.getBytes("ISO-8859-1"), "UTF-8");
                String instruction;
                String[] params;
                // PROP lines have the form key=instruction operands; only the part between the
                // first and second = is used, split on single spaces. For S1=CALL PGMA the params
                // are CALL and PGMA. A line without = throws ArrayIndexOutOfBoundsException.
                if ("PROP".equals(readingType)) {
                String ln = utf8_line.split("=")[1];
                instruction = ln.split(" ")[0];
                params = ln.split(" ");
                }
                else {
                    Pattern patt = Pattern.compile(REGEXP);
                    Matcher m = patt.matcher(utf8_line);
                    List<String> tokens = new ArrayList<String>();
                    while (m.find()) {
                        if (m.group(1) != null) {
                            tokens.add(m.group(1));
                        }
                        if (m.group(2) != null) {
                            tokens.add(m.group(2));
                        }
                    }
                    // A line with no tokens, such as one of symbols only, makes get(0) throw
                    // IndexOutOfBoundsException.
                    instruction = tokens.get(0);
                    // In both modes params[0] is the instruction name, so operands begin at
                    // params[1].
                    params = tokens.stream().toArray(String[]::new);
                }
                // A line repeats when it has at least three tokens and the second-to-last contains
                // REPEAT; the last token is then the count, so CALL PGMA REPEAT 3 gives loop 3. A
                // non-numeric count throws NumberFormatException, a count of 0 or less skips the
                // line, and REPEAT and the count stay in params.
                int loop = 1;
                String times = params[params.length - 1];
                if (params.length - 1 > 1 && params.length - 2 >= 1) {
                    if (params[params.length - 2].contains("REPEAT")) {
                        loop = Integer.parseInt(times);
                    }
                } else {
                    loop = 1;
                }
                // The first failed repetition stamps and stores the timing record, then throws, so
                // later repetitions and lines never run; the finally block still closes the file.
                for (int i = 0; i < loop; i++) {
                    if (executeInstruction(instruction, params, executionContext)) {
                        pir.timeStampExecutionEnded();
                        executionContext.getProgramInstructionsResults().add(pir);
                        String message = "Exception during execution of instruction " + instruction;
                        throw new IOException(message);
                    }
                }
            }
            // On success the single record spans the whole file.
            pir.timeStampExecutionEnded();
            executionContext.getProgramInstructionsResults().add(pir);
        } finally {
            if (null != file) {
                file.close();
            }
        }
    }

    /**
     * Iterator-driven run that leaves programParams as it was; otherwise identical to the next
     * overload.
     */
    @Deprecated
    public void execute(String packageClass, ExecutionContext executionContext) throws FileNotFoundException, IOException {
        programExecutor = new ProgramFactory().getProgramExecutor(packageClass);
        
        Utils.createFile("OutputInstructions.txt");
        Logger.getLogger(Program.class.getName()).log(Level.INFO, "START PGM: " + programName);

        Iterator iterator = new IteratorFactory().getIterator(readingType, filesPath, programName);
        String line = iterator.next();

        try {
	        while (line != null) {
	            String instruction = line.split(" ")[0];
	            String[] args = line.split(" ");
	            onInstructionStart.accept(line);
	            boolean errorOccured = executeInstruction(instruction, args, executionContext);
	            
	            if (errorOccured) {
	            	Logger.getLogger(Program.class.getName()).log(Level.INFO, "INTERRUPTED PGM: " + programName + "interrupted at line " + line);
	                break;
	            }
	            onInstructionEnd.accept(line);
	            line = iterator.next();
	        }
			Logger.getLogger(Program.class.getName()).log(Level.INFO, "END PGM: " + programName);
	        
	        onExecutionEnd.run();
        }
        catch (Exception e) {
        	onExecutionError.accept(e);
			throw new IOException(e);
        }
    }
    
    /**
     * Iterator-driven run that reads the program again through a new iterator rather than using
     * source, so it relies on programName and the static settings. A failing instruction only
     * stops the loop: the run still logs END, calls onExecutionEnd and returns normally.
     */
    public void execute(String packageClass, ExecutionContext executionContext, Map<String, Object> programParams) throws FileNotFoundException, IOException {
    	this.programParams = programParams;
        programExecutor = new ProgramFactory().getProgramExecutor(packageClass);
        
        Utils.createFile("OutputInstructions.txt");
        Logger.getLogger(Program.class.getName()).log(Level.INFO, "START PGM: " + programName);

        Iterator iterator = new IteratorFactory().getIterator(readingType, filesPath, programName);
        String line = iterator.next();

        try {
	        while (line != null) {
	            // Tokens come from splitting on single spaces, so quotes do not group words and
	            // doubled spaces give empty tokens. This loop does not skip blank or # lines, and
	            // an empty line yields instruction "", which Instruction.valueOf rejects.
	            String instruction = line.split(" ")[0];
	            String[] args = line.split(" ");
	            // onInstructionEnd fires only after a successful instruction; on failure the loop
	            // breaks without it.
	            onInstructionStart.accept(line);
	            boolean errorOccured = executeInstruction(instruction, args, executionContext);
	            
	            if (errorOccured) {
	            	Logger.getLogger(Program.class.getName()).log(Level.INFO, "INTERRUPTED PGM: " + programName + "interrupted at line " + line);
	                break;
	            }
	            onInstructionEnd.accept(line);
	            line = iterator.next();
	        }
			Logger.getLogger(Program.class.getName()).log(Level.INFO, "END PGM: " + programName);
	        
	        onExecutionEnd.run();
        }
        catch (Exception e) {
        	onExecutionError.accept(e);
			throw new IOException(e);
        }
    }

    /**
     * Dispatches one instruction by exact, case-sensitive enum name and returns true only when an
     * executor method or assertParamSolver reports an error; void executor methods never make it
     * true. A name outside Instruction throws IllegalArgumentException, a missing operand throws
     * ArrayIndexOutOfBoundsException, and enum constants without a case, such as TIME, do nothing.
     */
    private boolean executeInstruction(String instruction, String[] params,
            ExecutionContext executionContext) {
        boolean errorOccurred = false;
        switch (Instruction.valueOf(instruction)) {
            case ENTRY:
            	programExecutor.entryStatement(programParams, params, executionContext);
            	break;
            case CALL:
                // CALL, GET, READFILE, WRITEFILE, SUBMIT and RETURN pass the raw operand; only
                // operands routed through Utils.evaluateVariable or tableNameSolver are resolved
                // against the context.
                programExecutor.call(params[1], executionContext);
                break;
            case GET:
                programExecutor.get(params[1], executionContext);
                break;
            case READFILE:
                programExecutor.readfile(params[1], executionContext);
                break;
            case WRITEFILE:
                programExecutor.writefile(params[1], executionContext);
                break;
            case WAIT:
                // A non-numeric operand throws NumberFormatException.
                int timeSleep = Integer.parseInt(params[1]);
                programExecutor.wait(timeSleep, executionContext);
                break;
            case SUBMIT:
                programExecutor.submit(params[1], executionContext);
                break;
            case OPEN:
                // dbParam stays null without a third operand. Otherwise that operand is resolved
                // and split on commas, and a first item starting with file: loses its
                // five-character prefix, with the rest passed to URLtoProperties before open, so
                // file:db.properties,x yields db.properties.
                String[] dbParam = null;
                if (params.length > 2) {
                    dbParam = Utils.evaluateVariable(params[2], executionContext).split(",");
                    if (dbParam[0].startsWith("file:")) {
                        String propertiesFilePath = dbParam[0].substring(5);
                        programExecutor.URLtoProperties(propertiesFilePath);
                    }
                }
                errorOccurred = programExecutor.open(tableNameSolver(params[1], executionContext), dbParam, executionContext);
                break;
            case CLOSE:
                errorOccurred = programExecutor.close(tableNameSolver(params[1], executionContext), executionContext);
                break;                
            case KEY:
                // Every token after the key name is a key value, so KEY K1 A B gives A and B and
                // KEY K1 gives an empty array; the values are not resolved.
                String[] keyValues = Arrays.copyOfRange(params, 2, params.length);
                programExecutor.key(params[1], executionContext, keyValues);                
                break;
            case VAR:
                // The variable name stays literal; only the value is resolved.
                programExecutor.var(params[1], Utils.evaluateVariable(params[2], executionContext), executionContext);                
                break;
            case ADD:
                programExecutor.add(params[1], Utils.evaluateVariable(params[2], executionContext), executionContext);                
                break;
            case CHAIN:
                // The key operand params[2] of CHAIN, SETLL and SETGT is passed unresolved.
                errorOccurred = programExecutor.chain(tableNameSolver(params[1], executionContext), params[2], executionContext);                
                break;
            case SETLL:
                errorOccurred = programExecutor.setll(tableNameSolver(params[1], executionContext), params[2], executionContext);                
                break;
            case SETGT:
                errorOccurred = programExecutor.setgt(tableNameSolver(params[1], executionContext), params[2], executionContext);                
                break;
            case READ:
                // READ and READP pass no key, while READE and READPE pass params[2] unresolved;
                // the enum value tells the executor which variant to run.
                errorOccurred = programExecutor.read(Instruction.valueOf(instruction), tableNameSolver(params[1], executionContext), null, executionContext);                
                break;
            case READE:
                errorOccurred = programExecutor.read(Instruction.valueOf(instruction), tableNameSolver(params[1], executionContext), params[2], executionContext);                
                break;
            case READP:
                errorOccurred = programExecutor.read(Instruction.valueOf(instruction), tableNameSolver(params[1], executionContext), null, executionContext);                
                break;
            case READPE:
                errorOccurred = programExecutor.read(Instruction.valueOf(instruction), tableNameSolver(params[1], executionContext), params[2], executionContext);                
                break;                
            case RECFMT:
                // Here params[1] is the resolved value and params[2] the table, the reverse of
                // CHAIN, SETLL and SETGT, which take the table first.
                errorOccurred = programExecutor.recfmt(Utils.evaluateVariable(params[1], executionContext), tableNameSolver(params[2], executionContext), executionContext);                
                break;    
            case RECFLD:
                errorOccurred = programExecutor.recfld(
                		Utils.evaluateVariable(params[1], executionContext),
                		Utils.evaluateVariable(params[2], executionContext),
                		Utils.evaluateVariable(params[3], executionContext),
                		executionContext);                
                break;  
            case WRITE:
                // WRITE, DELETE and UPDATE send the resolved params[1] as the first argument and
                // the resolved params[2] as the second.
                errorOccurred = programExecutor.write(Utils.evaluateVariable(params[1], executionContext), tableNameSolver(params[2], executionContext), executionContext);                
                break;
            case DELETE:
                errorOccurred = programExecutor.delete(Utils.evaluateVariable(params[1], executionContext), tableNameSolver(params[2], executionContext), executionContext);                
                break;
            case UPDATE:
            	errorOccurred = programExecutor.update(Utils.evaluateVariable(params[1], executionContext), tableNameSolver(params[2], executionContext), executionContext);                
                break;

            case ASSERTEQ:
                // assertParamSolver resolves the operands inside params and rejects wrong operand
                // counts; on rejection the executor is not called and true is returned.
                errorOccurred = assertParamSolver(params, executionContext);
                if (!errorOccurred) errorOccurred = programExecutor.assertion(Assertions.EQ, params, executionContext);
                break;
            case ASSERTNE:
                errorOccurred = assertParamSolver(params, executionContext);
                if (!errorOccurred) errorOccurred = programExecutor.assertion(Assertions.NE, params, executionContext);
                break;
            case ASSERTCN:
                errorOccurred = assertParamSolver(params, executionContext);
                if (!errorOccurred) errorOccurred = programExecutor.assertion(Assertions.CN, params, executionContext);
                break;
            case ASSERTNC:
                errorOccurred = assertParamSolver(params, executionContext);
                if (!errorOccurred) errorOccurred = programExecutor.assertion(Assertions.NC, params, executionContext);
                break;
            case ASSERTVAREQ:
                errorOccurred = assertParamSolver(params, executionContext);
                // The ASSERTVAR group calls assertionVar with the same comparison kinds, and
                // params[1] reaches it unresolved.
                if (!errorOccurred) errorOccurred = programExecutor.assertionVar(Assertions.EQ, params, executionContext);
                break;
            case ASSERTVARNE:
                errorOccurred = assertParamSolver(params, executionContext);
                if (!errorOccurred) errorOccurred = programExecutor.assertionVar(Assertions.NE, params, executionContext);
                break;
            case ASSERTVARCN:
                errorOccurred = assertParamSolver(params, executionContext);
                if (!errorOccurred) errorOccurred = programExecutor.assertionVar(Assertions.CN, params, executionContext);
                break;
            case ASSERTVARNC:
                errorOccurred = assertParamSolver(params, executionContext);
                if (!errorOccurred) errorOccurred = programExecutor.assertionVar(Assertions.NC, params, executionContext);
                break;
                
                
                
            case RETURN:
            	programExecutor.returnStatement(params[1], executionContext);
            	break;
            case CREATETABLE:
            	programExecutor.createTelbetixTableStatement(params[1], executionContext);
            	break;
            case COL:
            	// COL and ROW receive the whole token array, instruction name included.
            	programExecutor.createTelbetixTableColumnStatement(params, executionContext);
            	break;
            case ROW:
            	programExecutor.createTelbetixTableRowStatement(params, executionContext);
            	break;
            	
            default:
                break;
        }
        // Logged after the instruction ran, whether it failed or not; an exception skips it.
        Logger.getLogger(Program.class.getName()).log(Level.INFO, "ISTRUZIONE: " + instruction);
        return errorOccurred;
    }

    /**
     * Accepts exactly 3 or 4 params: the instruction plus two or three operands. Case 4 has no
     * break, so it also resolves params[1] and params[2]. It overwrites the caller's array in
     * place. Any other length returns true. The ASSERTVAR group keeps params[1], a variable name.
     */
    private static boolean assertParamSolver(String[] params, ExecutionContext executionContext) {
        boolean errorOccurred = false;
        switch (params.length) {
            case 4:
                params[3] = Utils.evaluateVariable(params[3], executionContext);
            case 3:
                // Relies on params[0] being the instruction name. ASSERTEQ T1 A B has length 4, so
                // B, A and the table T1 are all resolved; ASSERTVAREQ V1 A keeps V1 and resolves
                // A.
                if (!params[0].startsWith("ASSERTVAR")) params[1] = tableNameSolver(params[1], executionContext);
                params[2] = Utils.evaluateVariable(params[2], executionContext);
                break;
            default:
                errorOccurred = true;
                break;
        }
        return errorOccurred;
    }

    /**
     * Resolves a table operand the same way any other variable operand is resolved.
     */
    private static String tableNameSolver(String tableName, ExecutionContext executionContext) {
        return Utils.evaluateVariable(tableName, executionContext);
    }

    /**
     * Reads config.properties from the classpath; if the resource is absent, getResource returns
     * null and openStream throws NullPointerException.
     */
    public Properties loadProperties() throws FileNotFoundException, IOException {
        Properties props = new Properties();

        InputStream inputStream = getClass().getClassLoader().getResource("config.properties").openStream();
        props.load(inputStream);

        return props;
    }

    /**
     * These setters take effect only in the iterator-driven execute overloads; the file-driven
     * ones never call the callbacks.
     */
    public void onInstructionStart(Consumer<String> doSomething) {
        this.onInstructionStart = doSomething;
    }

    public void onInstructionEnd(Consumer<String> doSomething) {
        this.onInstructionEnd = doSomething;
    }

    public void onExecutionEnd(Runnable doSomething) {
        this.onExecutionEnd = doSomething;
    }

    public void onExecutionError(Consumer<Exception> doSomething) {
        this.onExecutionError = doSomething;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * Null unless the named constructor built the program text.
     */
    public String getSource() {
        return source;
    }

}

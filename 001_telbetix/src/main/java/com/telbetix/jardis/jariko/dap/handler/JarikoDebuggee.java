/*
 * Runs an RPG program under the Jariko interpreter for a debug client and keeps a stack of the
 * sources being executed. The constructor wraps each hook of the configured JarikoCallback so the
 * debugger's work runs first and the previous hook after it. The program and copy enter/exit hooks
 * push and pop sourcesStack, and each statement is passed with the top source to the consumer
 * registered by onStatement. getStackFrames reads the stack top-first and refills the map that
 * getVariables answers from. Errors gathered by the error hook are sent to the client as stderr
 * output events on failure, and onEnd runs after success or after handleJarikoError reports a
 * failure.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.handler.Context;
import com.telbetix.jardis.core.dap.model.Category;
import com.telbetix.jardis.core.dap.model.Group;
import com.telbetix.jardis.core.dap.model.OutputEvent;
import com.telbetix.jardis.core.dap.model.StackFrame;
import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyInProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.jardis.jariko.dap.model.StatementConsumer;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoDebuggee implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoDebuggee.class);

    /**
     * Only used here to send output events to the client.
     */
    private final Context context;

    /**
     * Supplies the JavaSystemInterface, the Configuration and the command line program, and
     * executes that program in run.
     */
    private final JarikoDebugeeContext jarikoDebugeeContext;

    private final DebuggingSourcesMgr debuggingSourcesMgr;

    /**
     * Runs once execution ends: after success in run, or from handleJarikoError on any reported
     * failure, including one in the constructor.
     */
    private final Runnable onEnd;

    /**
     * Set in the constructor; if creating it or building the debugging source throws, inError
     * becomes true.
     */
    private CommandLineProgram commandLineProgram;

    /**
     * Stack of the running sources: programs and the copies entered within them.
     * The last pushed one (peek method) is the source currently executing; this class cares about push/pop.
     */
    private final Stack<DebuggingSource> sourcesStack = new Stack<>();

    /**
     * True only when the constructor caught a failure; failures during run do not set it.
     */
    private boolean inError;

    /**
     * Filled by the error hook during execution; when not empty, handleJarikoError sends these in
     * place of the thrown message.
     */
    final List<ErrorEvent> errorEvents = new ArrayList<>();

    /**
     * Must be registered through onStatement before execution reaches a statement, because the
     * statement hook calls it without a null check.
     */
    private StatementConsumer onStatement;

    /**
     * Variables of the frames returned by the last getStackFrames call, keyed by variables
     * reference; cleared and refilled on each such call.
     */
    private final Map<Integer, List<Variable>> variables = new HashMap<>();

    /**
     * Holds the interpreter from the latest creation hook until the program-entry hook hands it to
     * the DebuggingProgram; null if no creation hook has fired yet.
     */
    private final AtomicReference<InterpreterCore> interpreterCoreReference = new AtomicReference<>();

    JarikoDebuggee(String programName, Context context, JardisSession jardisSession,
                   JarikoDebugeeContext jarikoDebugeeContext, Runnable onEnd) {
        this.context = context;
        this.jarikoDebugeeContext = jarikoDebugeeContext;
        JavaSystemInterface javaSystemInterface = jarikoDebugeeContext.getJavaSystemInterface();
        this.debuggingSourcesMgr = JarikoUtils.createDebuggingSrcMgr(context, jarikoDebugeeContext, jardisSession);
        this.onEnd = onEnd;
        Configuration configuration = jarikoDebugeeContext.getConfiguration();

        // The hooks of the program's own callback run after the debugger's.
        JarikoCallback jarikoCallback = configuration.getJarikoCallback();
        // The previous hooks are read before any setter replaces them; reading them afterwards
        // would capture the wrappers, and each wrapper would call itself.
        var onInterpreterCreation = jarikoCallback.getOnInterpreterCreation();
        var onEnterPgm = jarikoCallback.getOnEnterPgm();
        var onExitPgm = jarikoCallback.getOnExitPgm();
        var onEnterCopy = jarikoCallback.getOnEnterCopy();
        var onExitCopy = jarikoCallback.getOnExitCopy();
        var onEnterStatement = jarikoCallback.getOnEnterStatement();
        var onError = jarikoCallback.getOnError();
        jarikoCallback.setOnInterpreterCreation((interpreterCore) -> {
            interpreterCoreReference.set(interpreterCore);
            return onInterpreterCreation.invoke(interpreterCore);
        });
        jarikoCallback.setOnEnterPgm((program, symbolTable) -> {
            // Looked up by program name; only a DebuggingProgram receives the symbol table and
            // interpreter core, which its getVariables and setVariable depend on.
            DebuggingSource debuggingSource = getDebuggingSource(program);
            sourcesStack.push(debuggingSource);
            if (debuggingSource instanceof DebuggingProgram) {
                ((DebuggingProgram) debuggingSource).setSymbolTable(symbolTable);
                ((DebuggingProgram) debuggingSource).setInterpreterCore(interpreterCoreReference.get());
            }
            return onEnterPgm.invoke(program, symbolTable);
        });


        jarikoCallback.setOnExitPgm((program, symbolTable, error) -> {
            // Pops without checking the name, so it relies on enter and exit hooks arriving in
            // matched pairs.
            sourcesStack.pop();
            return onExitPgm.invoke(program, symbolTable, error);
        });


        jarikoCallback.setOnEnterCopy((copyId) -> {
            LOGGER.info("enter copyId: {}", copyId);
            // peek throws EmptyStackException if no program was entered before the copy.
            DebuggingSource debuggingSource = sourcesStack.peek();
            // A copy nested in another copy resolves to the same parent program, so in both
            // branches the pushed copy is looked up in the program's own list.
            DebuggingProgram debuggingProgram = null;
            if(debuggingSource instanceof DebuggingProgram) { // first copy
                debuggingProgram =  (DebuggingProgram) debuggingSource;
            }
            else if(debuggingSource instanceof DebuggingCopyInProgram) { // nexts copies
                debuggingProgram =  ((DebuggingCopyInProgram) debuggingSource).getParentProgram();
            } else {
                // Any other source on top is pushed again, so the pop in the exit-copy hook still
                // removes exactly one entry and leaves that source on top.
                sourcesStack.push(debuggingSource);
            }
            if(debuggingProgram != null) {
                sourcesStack.push(debuggingProgram.onEnterCopy(copyId));
            }
            return onEnterCopy.invoke(copyId);
        });

        jarikoCallback.setOnExitCopy((copyId) -> {
            LOGGER.info("exit copyId: {}", copyId);
            sourcesStack.pop();
            return onExitCopy.invoke(copyId);
        });
        jarikoCallback.setOnEnterStatement((lineNumber, sourceReference) -> {
            // save ram copying source reference. Source reference is changed during the execution
            SourceReference mySourceRef = sourceReference.copy(sourceReference.getSourceReferenceType(), sourceReference.getSourceId(), sourceReference.getRelativeLine(), null);
            // Passes the source on top of the stack, so inside a copy the consumer receives the
            // copy rather than its program.
            onStatement.accept(sourcesStack.peek(), mySourceRef);
            return onEnterStatement.invoke(lineNumber, sourceReference);
        });

        jarikoCallback.setOnError(errorEvent -> {
            LOGGER.error("errorEvent: {}", errorEvent);
            errorEvents.add(errorEvent);
            return onError.invoke(errorEvent);
        });


        javaSystemInterface.setOnDisplay((message, printStream) -> {
            LOGGER.info("Display message {}", message);
            // Sent to the client as console output with CRLF appended, and also printed to this
            // JVM's standard output.
            sendLog(message + "\r\n", Category.console);
            System.out.println(message);
            return Unit.INSTANCE;
        });

        try {
            // Both this step and the source lookup below land in the same catch when they fail.
            commandLineProgram = jarikoDebugeeContext.createCommandLineProgram(programName);

            // The debugging source for programName is built now: directly when the
            // MainExecutionContext singleton already exists, otherwise inside a new execution of
            // it with the program name set.
            Runnable run = () -> debuggingSourcesMgr.getDebuggingSource(programName);
            if (MainExecutionContext.INSTANCE.isCreated()) {
                run.run();
            } else {
                MainExecutionContext.INSTANCE.execute(configuration, javaSystemInterface, (mainExecutionContext) -> {
                    mainExecutionContext.setExecutionProgramName(programName);
                    run.run();
                    return Unit.INSTANCE;
                });
            }
        } catch (Throwable e) {
            // The constructor does not rethrow; callers check isInError, and onEnd has already run
            // through handleJarikoError.
            inError = true;
            handleJarikoError(e);
        }
    }

    public void onStatement(StatementConsumer onStatement) {
        this.onStatement = onStatement;
    }

    private DebuggingSource getDebuggingSource(String name) {
        return debuggingSourcesMgr.getDebuggingSource(name);
    }

    /**
     * Resolved by the sources manager rather than by searching the stack.
     */
    public DebuggingSource getDebuggingSource(int uniqueReferenceId) {
        return debuggingSourcesMgr.getDebuggingSource(uniqueReferenceId);
    }

    public DebuggingSource getDebuggingSourceByVariableReferences(int variableReferences) {
        // A Stack streams from bottom to top, so the outermost source holding the key wins, and
        // get throws NoSuchElementException if none does. Example: with program frame 3 and its
        // copy frame 5 on the stack, key 3 is found in the program first.
        return sourcesStack.stream().filter(debuggingSource -> debuggingSource.getVariables().containsKey(variableReferences)).findFirst().get();
    }

    public boolean isInError() {
        return inError;
    }

    @Override
    public void run() {
        try {
            // Exceptions go to handleJarikoError, which reports them and runs onEnd; on success a
            // stdout line is sent and then onEnd runs.
            jarikoDebugeeContext.execute(this.commandLineProgram);
            sendLog("Program executed successfully", Category.stdout);
            onEnd.run();
        } catch (Exception e) {
            handleJarikoError(e);
        }
    }

    public List<StackFrame> getStackFrames() {
        // Clearing first drops the references of frames no longer on the stack, so getVariables
        // only answers ids gathered by this call.
        variables.clear();
        List<DebuggingSource> reversed = new ArrayList<>();
        // Index 0 of a Stack is its bottom, so this loop lists the most recently entered source
        // first.
        for (int i = sourcesStack.size() - 1; i >= 0; i--) {
            reversed.add(sourcesStack.get(i));
        }
        return reversed.stream().map(debuggingSource -> {
                    // A source that has not yet reached a statement has no current line and yields
                    // no frame.
                    if (debuggingSource.getSourceReference() != null) {
                        StackFrame stackFrame = new StackFrame();
                        stackFrame.setName(debuggingSource.getName());
                        stackFrame.setId(debuggingSource.getStackFrameId());
                        stackFrame.setLine(debuggingSource.getSourceReference().getRelativeLine());
                        stackFrame.setSource(debuggingSource.getSource());
                        // A copy frame's map also holds its parent's keys, so the same lists can
                        // be put twice; putAll just overwrites them.
                        variables.putAll(debuggingSource.getVariables());
                        return stackFrame;
                    }
                    return null;
                }).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public List<Variable> getVariables(int variablesReference) {
        // Returns null for a reference not gathered by the last getStackFrames call.
        return variables.get(variablesReference);
    }

    // ---------------
    // Log and errors
    // ---------------

    private void sendLog(String log, Category category) {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body();
        outputEvent.setBody(body);
        body.setCategory(category);
        body.setOutput(log);
        sendEvent(outputEvent);
    }

    private void sendLog(List<ErrorEvent> errorEvents) {
        // Several errors are wrapped in a group headed by the first error's message; three errors
        // send five events: start, three outputs, end. One error sends a single event, and an
        // empty list sends none.
        if (errorEvents.size() > 1) {
            sendEvent(createStartGroup(errorEvents.get(0)));
            errorEvents.forEach(errorEvent -> sendEvent(createOutputEventBody(errorEvent)));
            sendEvent(createEndGroup());
        } else {
            errorEvents.forEach(errorEvent -> sendEvent(createOutputEventBody(errorEvent)));
        }
    }

    private void sendEvent(OutputEvent outputEvent) {
        try {
            context.sendEvent(outputEvent);
        } catch (IOException e) {
            // Delivery failures are only logged, so reporting never throws back into the
            // interpreter's hooks.
            LOGGER.error("Cannot send log", e);
        }
    }

    private OutputEvent createStartGroup(ErrorEvent errorEvent) {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body();
        outputEvent.setBody(body);
        body.setCategory(Category.stderr);
        body.setGroup(Group.start);
        String errorMessage = JarikoUtils.clearErrorMessage(errorEvent.getError().getMessage());
        // The header is cut to its first 100 characters; the full text of that error still appears
        // as the group's first entry.
        if (errorMessage.length() > 100) {
            body.setOutput(errorMessage.substring(0, 100));
        } else {
            body.setOutput(errorMessage);
        }
        return outputEvent;
    }

    private OutputEvent createOutputEventBody(ErrorEvent errorEvent) {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body();
        outputEvent.setBody(body);
        body.setCategory(Category.stderr);
        body.setOutput(JarikoUtils.clearErrorMessage(errorEvent.getError().getMessage()));
        SourceReference sourceReference = errorEvent.getSourceReference();
        if (sourceReference != null) {
            body.setSource(debuggingSourcesMgr.getSourceSupplier().apply(sourceReference.getSourceId()));
            // The source is resolved from the reference's source id; one is added to the start
            // column, and the line is passed unchanged.
            body.setColumn(sourceReference.getPosition().getStart().getColumn() + 1);
            body.setLine(sourceReference.getPosition().getStart().getLine());
        }
        return outputEvent;
    }

    private OutputEvent createEndGroup() {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body();
        outputEvent.setBody(body);
        body.setCategory(Category.stderr);
        body.setGroup(Group.end);
        return outputEvent;
    }

    private void handleJarikoError(Throwable t) {
        LOGGER.error("Interpretation error", t);
        // The thrown message is used only when the error hook never fired; otherwise the collected
        // events, which carry positions, replace it.
        if (errorEvents.isEmpty()) {
            sendLog(t.getMessage(), Category.stderr);
        } else {
            sendLog(errorEvents);
        }
        // Runs on every failure path, including a failure raised inside the constructor.
        onEnd.run();
    }

}

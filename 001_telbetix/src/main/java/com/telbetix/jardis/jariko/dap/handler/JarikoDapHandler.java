/*
 * Debugs Jariko programs over DAP. Client requests arrive as the on* calls, and each program runs
 * as a JarikoDebuggee on one daemon executor thread. A statement hook installed by
 * controlFlowProgram sends a StoppedEvent when a breakpoint or a pending step applies. It then
 * blocks on debuggeThreadLocker until onNext, onStepIn, onContinue or cleanup wake it. There are
 * two entry paths: onLaunch builds the debuggee and onConfigurationDone starts it in dapRun
 * sessions, or onAttach records a job id and consume runs each matching AttachableProgram,
 * blocking until onEnd or cleanup notify. The expected order is init, startJardisSession, then
 * onAttach or onLaunch before onSetBreakpoints.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.core.dap.handler.Context;
import com.telbetix.jardis.core.dap.handler.DapHandler;
import com.telbetix.jardis.core.dap.handler.DapHandlersUtils;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.AttachResponse;
import com.telbetix.jardis.core.dap.model.Breakpoint;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsArguments;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsResponse;
import com.telbetix.jardis.core.dap.model.Category;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneArguments;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneResponse;
import com.telbetix.jardis.core.dap.model.ContinueArguments;
import com.telbetix.jardis.core.dap.model.ContinueResponse;
import com.telbetix.jardis.core.dap.model.DisconnectArguments;
import com.telbetix.jardis.core.dap.model.DisconnectResponse;
import com.telbetix.jardis.core.dap.model.EvaluateArguments;
import com.telbetix.jardis.core.dap.model.EvaluateResponse;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.InitializeResponse;
import com.telbetix.jardis.core.dap.model.LaunchRequestArguments;
import com.telbetix.jardis.core.dap.model.LaunchResponse;
import com.telbetix.jardis.core.dap.model.NextArguments;
import com.telbetix.jardis.core.dap.model.NextResponse;
import com.telbetix.jardis.core.dap.model.OutputEvent;
import com.telbetix.jardis.core.dap.model.Scope;
import com.telbetix.jardis.core.dap.model.ScopesArguments;
import com.telbetix.jardis.core.dap.model.ScopesResponse;
import com.telbetix.jardis.core.dap.model.SetBreakpointsArguments;
import com.telbetix.jardis.core.dap.model.SetBreakpointsResponse;
import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.SetVariableResponse;
import com.telbetix.jardis.core.dap.model.StackTraceArguments;
import com.telbetix.jardis.core.dap.model.StackTraceResponse;
import com.telbetix.jardis.core.dap.model.StepInArguments;
import com.telbetix.jardis.core.dap.model.StepInResponse;
import com.telbetix.jardis.core.dap.model.StoppedEvent;
import com.telbetix.jardis.core.dap.model.StoppedEventBody;
import com.telbetix.jardis.core.dap.model.TerminatedEvent;
import com.telbetix.jardis.core.dap.model.ThreadsResponse;
import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.jardis.core.dap.model.VariablesArguments;
import com.telbetix.jardis.core.dap.model.VariablesResponse;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.model.AttachableProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoDapHandler implements DapHandler  {

    /**
     * Set by init. Every other method reads it, so init must come first.
     */
    private Context context;
    /**
     * Built by onLaunch or by consume, and replaced for each attached program. The request
     * handlers that read frames or variables expect it to be present.
     */
    private JarikoDebuggee debuggee;
    /**
     * Last source reported by the statement hook, written on the debuggee thread. It stays null
     * until the first statement runs, and cleanup uses that null to tell whether anything can be
     * paused.
     */
    private DebuggingSource debuggingSource;
    /**
     * Written by onSetBreakpoints on the request thread and read by the hook on the debuggee
     * thread, hence the concurrent map. The key holds both the source type and the name, so a
     * program and a copy with the same name keep separate lists.
     */
    private final Map<SourceBreakpointKey, List<SourceReference>> breakpoints = new ConcurrentHashMap<>();
    /**
     * Returned by the hook's lookup for sources with no entry, so the contains check never meets
     * null.
     */
    private static final List<SourceReference> EMPTY_BREAKPOINTS = Collections.emptyList();
    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoDapHandler.class);
    /**
     * Monitor shared by the statement hook, which waits on it while stopped, and by handleStep and
     * cleanup, which notify it. Each handler has its own, so a step wakes only its own debuggee.
     */
    private final Object debuggeThreadLocker = new Object();
    /**
     * Filled by the thread factory when the executor creates its single thread, which happens on
     * the first execute. Until then onThreads reports id 0 and a null name.
     */
    private long threadId;
    private String threadName;
    /**
     * One thread, so programs run strictly one after another. The daemon flag keeps a paused or
     * running debuggee from holding the JVM open.
     */
    private final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                                                   @Override
                                                   public Thread newThread(@NotNull Runnable r) {
                                                       Thread t = Executors.defaultThreadFactory().newThread(r);
                                                       t.setDaemon(true);
                                                       threadId = t.getId();
                                                       threadName = "JarikoDapHandler-" + threadId;
                                                       return t;
                                                   }
                                               });
    private JardisSession jardisSession;

    /**
     * Written into the context's request attributes by the step handlers and read by the hook at
     * each statement.
     */
    private enum DebugAction {onNext, onStepIn, onContinue};
    private static final String DEBUG_ACTION_ATTRIBUTE = "debugAction";
    /**
     * The AtomicReference object itself also serves as the monitor: consume waits on it, and onEnd
     * and cleanup notify it.
     */
    private final AtomicReference<DebugAttachedState> debugAttachedState = new AtomicReference<>(new DebugAttachedState());
    /**
     * Created by onAttach or onLaunch. onSetBreakpoints dereferences it, so one of those must have
     * run first.
     */
    private DebuggingSourcesMgr debuggingSourcesMgr;

    @Override
    public void init(Context context) {
        LOGGER.info("context:{}", context);
        this.context = context;
    }

    @Override
    public void startJardisSession(JardisSession jardisSession) {
        // The start callback runs before validation, and the session is stored only after both
        // have run.
        LOGGER.info("startJardisSession - jardisSession:{}",jardisSession);
        JarikoUtils.getJarikoLanguageConfig(context).getJarikoHandlerCallbacks().getOnStartDapSession().apply(jardisSession);
        JarikoUtils.validateJardisSession(context, jardisSession);
        this.jardisSession = jardisSession;
    }

    @Override
    public InitializeResponse onInitialize(InitializeRequestArguments arguments) {
        LOGGER.info("onInitialize - arguments:{}", arguments);
        // Capabilities are built from the request together with the handler context.
        return DapHandlersUtils.createInitializeResponse(arguments, context);
    }

    @Override
    public boolean consume(Message message) {
        LOGGER.info("consume - message:{}", message);
        if (!(message instanceof AttachableProgram)) {
            return false;
        }
        AttachableProgram attachableProgram = (AttachableProgram) message;
        // A session that is not attached takes no program, and its session may not even exist.
        if (this.debugAttachedState.get().getAttachedState() == AttachedState.detached) {
            return false;
        }
        JarikoDebugeeContext jarikoDebugeeContext = attachableProgram.getContextSupplier().apply(jardisSession);
        LOGGER.info("verifying if message can be consumed - user jobId: {}, context jobId: {}",this.debugAttachedState.get().getJobId(), jarikoDebugeeContext.getJobId());
        // An empty attached job id accepts any job. Otherwise the ids must match exactly, e.g.
        // attached to "A" rejects a program whose context reports "B".
        if(!this.debugAttachedState.get().getJobId().isEmpty() && !this.debugAttachedState.get().getJobId().equals(jarikoDebugeeContext.getJobId())) {
            LOGGER.info("message {} cannot be consumed", message);
            return false;
        }
        LOGGER.info("message {} can be consumed", message);
        switch (this.debugAttachedState.get().getAttachedState()) {
            // Still handled because the state may have changed since the earlier check.
            case detached:
                return false;
            case debugged:
            case attached:
            default:
                // The debugged state is accepted here too, so one attach session can debug several
                // programs in turn.
                this.debugAttachedState.get().setAttachedState(AttachedState.debugging);
                // The monitor is held from building the debuggee until wait releases it. This
                // means onEnd's notify, which synchronizes on the same object, cannot run before
                // this thread is waiting.
                synchronized (debugAttachedState) {
                    debuggee = new JarikoDebuggee(attachableProgram.getName(), context, jardisSession, jarikoDebugeeContext, onEnd());
                    try {
                        // Attached programs always pause at their breakpoints and steps, since
                        // noDebug is false.
                        this.controlFlowProgram(false);
                        executor.execute(debuggee);
                        // Blocks the thread delivering the message until onEnd marks the state
                        // debugged or cleanup calls notifyAll. An interrupt is only logged, and
                        // true is still returned.
                        debugAttachedState.wait();
                    } catch(InterruptedException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                return true;
        }
    }

    @Override
    public AttachResponse onAttach(AttachRequestArguments arguments) {
        LOGGER.info("onAttach - arguments:{}", arguments);
        // Sets the state, job id and name that consume later checks against each incoming program.
        this.debugAttachedState.get().setAttachedState(AttachedState.attached);
        this.debugAttachedState.get().setJobId(arguments.getJobId());
        this.debugAttachedState.get().setName(arguments.getName());
        debuggingSourcesMgr = JarikoUtils.createDebuggingSrcMgr(context, jardisSession);
        return new AttachResponse();
    }

    @Override
    public LaunchResponse onLaunch(LaunchRequestArguments arguments) {
        LOGGER.info("onLaunch - arguments:{}", arguments);
        // A copy cannot be run, so no debuggee or sources manager is created for it and the client
        // gets a stderr message instead.
        if(!JarikoUtils.isCopy(arguments.getProgram())) {
            debuggingSourcesMgr = JarikoUtils.createDebuggingSrcMgr(context, jardisSession);
            JarikoDebugeeContext jarikoDebuggeeContext = JarikoUtils.getJarikoLanguageConfig(context).createLaunchedProgramContext(jardisSession);
            String programName = getProgramName(arguments.getProgram());
            debuggee = new JarikoDebuggee(programName, context, jardisSession, jarikoDebuggeeContext, onEnd());
            if (!debuggee.isInError()) {
                // Loading the program lets breakpoints in its copies be checked before it runs.
                debuggingSourcesMgr.getDebuggingSource(programName);
                // With noDebug the hook still sends StoppedEvents but never waits, so the program
                // runs to its end.
                this.controlFlowProgram(arguments.isNoDebug());
            }
        } else {
            OutputEvent outputEvent = new OutputEvent();
            OutputEvent.Body body = new OutputEvent.Body<>();
            body.setCategory(Category.stderr);
            body.setOutput("A copy cannot be run");
            outputEvent.setBody(body);
            try {
                context.sendEvent(outputEvent);
            } catch (IOException e) {
                LOGGER.error("Cannot send event",e);
            }
        }
        // The response is the same whether the program started, is in error or was refused as a
        // copy.
        return new LaunchResponse();
    }

    @Override
    public BreakpointLocationsResponse onBreakpointLocations(BreakpointLocationsArguments arguments) {
        LOGGER.info("onBreakpointLocations - arguments:{}", arguments);
        // Always empty. No breakpoint positions are offered in advance.
        return new BreakpointLocationsResponse();
    }

    @Override
    public SetBreakpointsResponse onSetBreakpoints(SetBreakpointsArguments arguments) {
        LOGGER.info("onSetBreakpoints - arguments: {}", arguments);
        SetBreakpointsResponse response = new SetBreakpointsResponse();
        // A debuggee in error has nothing to stop, so every requested breakpoint is dropped
        // without an answer.
        if (debuggee != null && debuggee.isInError()) {
            return new SetBreakpointsResponse();
        }
        // The list replaces the breakpoints of the source; an empty one clears them.
        DebuggingSource mDebuggingSource = this.debuggingSourcesMgr.getDebuggingSource(arguments.getSource());
        mDebuggingSource.getBreakpoints().clear();
        // The type decides which key the hook will find. A copy path registers under Copy,
        // anything else under Program.
        SourceReferenceType type = JarikoUtils.isCopy(arguments.getSource().getPath()) ? SourceReferenceType.Copy : SourceReferenceType.Program;
        // The entry is registered before lines are checked, so the hook finds it by the same type
        // and source name.
        breakpoints.put(new SourceBreakpointKey(type, mDebuggingSource.getName()), mDebuggingSource.getBreakpoints());
        arguments.getBreakpoints().stream().map( sourceBreakpoint -> {
            Breakpoint breakpoint = new Breakpoint();
            SourceReference sourceReference = new SourceReference(type, mDebuggingSource.getName(), sourceBreakpoint.getLine());
            breakpoint.setVerified(mDebuggingSource.canBreak(sourceReference));
            if (breakpoint.isVerified()) {
                mDebuggingSource.getBreakpoints().add(sourceReference);
            }
            breakpoint.setLine(sourceBreakpoint.getLine());
            return breakpoint;
        }).forEachOrdered(breakpoint -> response.getBody().addBreakpoint(breakpoint));
        return response;
    }

    @Override
    public ConfigurationDoneResponse onConfigurationDone(ConfigurationDoneArguments arguments) {
        LOGGER.info("onConfigurationDone - arguments:{}", arguments);
        // Only dapRun sessions start the launched debuggee here. Attached programs are started by
        // consume. A debuggee in error has already reported its errors and ended.
        if (this.jardisSession.getSessionType() == JardisSession.SessionType.dapRun && !debuggee.isInError()) {
            // Runs the debuggee on the executor thread, which also fixes threadId and threadName
            // if this is the first run.
            executor.execute(debuggee);
        }
        return new ConfigurationDoneResponse();
    }

    @Override
    public ThreadsResponse onThreads() {
        LOGGER.info("onThreads - onThreads");
        ThreadsResponse response = new ThreadsResponse();
        // A single DAP thread is reported: the executor's thread.
        com.telbetix.jardis.core.dap.model.Thread t = new com.telbetix.jardis.core.dap.model.Thread();
        t.setId(this.threadId);
        t.setName(this.threadName);
        response.getBody().addThread(t);
        return response;
    }

    @Override
    public StackTraceResponse onStacktrace(StackTraceArguments arguments) {
        LOGGER.info("onStacktrace - arguments:{}", arguments);
        StackTraceResponse stackTraceResponse = new StackTraceResponse();
        // Frames come straight from the debuggee, so this is meaningful only while it is paused in
        // the hook.
        stackTraceResponse.getBody().getStackFrames().addAll(debuggee.getStackFrames());
        return stackTraceResponse;
    }

    @Override
    public EvaluateResponse onEvaluate(EvaluateArguments arguments) {
        LOGGER.info("onEvaluate - arguments:{}", arguments);
        DebuggingSource debuggingSource = debuggee.getDebuggingSource(arguments.getFrameId());
        // "get src" (any letter case) returns the full source text of the frame's program. A frame
        // in a non-program source gets null.
        if(arguments.getExpression().equalsIgnoreCase("get src")) {
            if(debuggingSource instanceof DebuggingProgram) {
                EvaluateResponse response = new EvaluateResponse();
                DebuggingProgram debuggingProgram = (DebuggingProgram)debuggingSource;
                response.getBody().setResult(debuggingProgram.getCompilationUnit().getSource());
                return response;
            } else {
                return null;
            }
        }
        // Otherwise the expression is taken as a variable name. The first variable of the frame
        // whose name matches ignoring case supplies the value. For example, "counter" matches
        // COUNTER. No match returns null.
        Optional<Variable> optionalVar = debuggingSource.getVariables().get(arguments.getFrameId()).stream()
                .filter(variable -> variable.getName().equalsIgnoreCase(arguments.getExpression()))
                .findFirst();
        if (optionalVar.isPresent()) {
            EvaluateResponse response = new EvaluateResponse();
            response.getBody().setResult(optionalVar.get().getValue());
            return response;
        } else {
            return null;
        }
    }

    @Override
    public DisconnectResponse onDisconnect(DisconnectArguments arguments) {
        LOGGER.info("onDisconnect - arguments:{}", arguments);
        // Releases a paused debuggee and a blocked consume before answering.
        this.cleanup();
        return new DisconnectResponse();
    }

    @Override
    public NextResponse onNext(NextArguments arguments) {
        LOGGER.info("onNext - arguments:{}", arguments);
        // The action must be recorded before the wake-up, because the resumed hook reads it at the
        // next statement.
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onNext);
        handleStep();
        return new NextResponse();
    }

    @Override
    public StepInResponse onStepIn(StepInArguments arguments) {
        LOGGER.info("onStepIn - arguments:{}", arguments);
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onStepIn);
        handleStep();
        return new StepInResponse();
    }

    @Override
    public ContinueResponse onContinue(ContinueArguments arguments) {
        LOGGER.info("onContinue - arguments:{}", arguments);
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onContinue);
        handleStep();
        return new ContinueResponse();
    }

    @Override
    public ScopesResponse onScopes(ScopesArguments arguments) {
        LOGGER.info("onScopes - arguments:{}", arguments);
        Scope scope = new Scope();
        scope.setName(debuggee.getDebuggingSource(arguments.getFrameId()).getName());
        // The scope's variables reference is the source's stack frame id, which onVariables later
        // hands back to the debuggee.
        scope.setVariablesReference(debuggee.getDebuggingSource(arguments.getFrameId()).getStackFrameId());
        ScopesResponse scopesResponse = new ScopesResponse();
        scopesResponse.getBody().setScopes(Collections.singletonList(scope));
        return scopesResponse;
    }

    @Override
    public VariablesResponse onVariables(VariablesArguments arguments) {
        LOGGER.info("onVariables - arguments:{}", arguments);
        VariablesResponse variablesResponse = new VariablesResponse();
        variablesResponse.getBody().setVariables(debuggee.getVariables(arguments.getVariablesReference()));
        return variablesResponse;
    }

    @Override
    public SetVariableResponse onSetVariable(SetVariableArguments arguments) {
        LOGGER.info("onSetVariable - arguments:{}", arguments);
        SetVariableResponse setVariableResponse = new SetVariableResponse();
        DebuggingSource mDebuggingSource = debuggee.getDebuggingSourceByVariableReferences(arguments.getVariablesReference());
        // A null result leaves the value unset in the response.
        String newValue = mDebuggingSource.setVariable(arguments);
        if (newValue != null) {
            setVariableResponse.getBody().setValue(newValue);
        }
        return setVariableResponse;
    }

    /**
     * Wakes the debuggee if it is waiting in the hook. If it is not waiting, the notify is lost,
     * but the recorded action still applies at its next statement.
     */
    private void handleStep() {
        synchronized (debuggeThreadLocker) {
            debuggeThreadLocker.notify();
        }
    }

    private String getProgramName(String program) {
        // The launch path goes through extractProgramName to get the name used for the debuggee
        // and for loading its source.
        return JarikoUtils.extractProgramName(program);
    }

    /**
     * Installs the per-statement hook on the current debuggee. The hook runs on the executor
     * thread and reads breakpoints and the debug action that request threads update.
     */
    private void controlFlowProgram(boolean noDebug) {
        debuggee.onStatement((debuggingSource, line) -> {
            // The lookup uses the line's own source type, so a statement inside a copy is matched
            // against the copy's breakpoints.
            SourceBreakpointKey key = new SourceBreakpointKey(line.getSourceReferenceType(), debuggingSource.getName());
            List<SourceReference> sourceBreakpoints = breakpoints.getOrDefault(key, EMPTY_BREAKPOINTS);
            try {
                // Records the source so that cleanup can clear its breakpoints and release it.
                this.debuggingSource = debuggingSource;
                debuggingSource.setCurrentLine(line);
                DebugAction debugAction = (DebugAction)context.getRequestAttributes().get(DEBUG_ACTION_ATTRIBUTE);
                if(debugAction == null) {
                    // With no step request yet, the program runs until a breakpoint.
                    debugAction = DebugAction.onContinue;
                }
                // Only logged; it does not change the decision below.
                boolean reqContinue = context.getRequestAttributes().get("continue") != null;
                StoppedEventBody.Reason stopReason = null;
                LOGGER.debug("Executing line: {}, continue: {}, breakpoints: {}", line, reqContinue, debuggingSource.getBreakpoints().toString());
                // The monitor is held from the decision through wait. A handleStep triggered by
                // the StoppedEvent therefore blocks until wait releases the monitor, and the
                // wake-up cannot be lost.
                synchronized (debuggeThreadLocker) {
                    switch (debugAction) {
                        case onContinue:
                            // Stops only when the source's current reference is in the breakpoint
                            // list for this source.
                            if(sourceBreakpoints.contains(debuggingSource.getSourceReference())) {
                                stopReason = StoppedEventBody.Reason.breakpoint;
                            }
                            break;
                        case onNext:
                            // Next and step-in stop at every following statement, differing only
                            // in the reason sent. For example, after one onNext each statement
                            // stops until onContinue resets the action.
                            stopReason=(StoppedEventBody.Reason.step);
                            break;
                        case onStepIn:
                            stopReason=(StoppedEventBody.Reason.entry);
                            break;
                    }
                    if (stopReason != null) {
                        StoppedEvent stoppedEvent = new StoppedEvent();
                        stoppedEvent.getBody().setThreadId(threadId);
                        stoppedEvent.getBody().setReason(stopReason);
                        try {
                            LOGGER.debug("Send event: {}", stoppedEvent);
                            context.sendEvent(stoppedEvent);
                        } catch (IOException e) {
                            // A failed send aborts the running program through the hook.
                            throw new RuntimeException(e);
                        }
                        if(!noDebug) {
                            // Sleeps until handleStep or cleanup notify the monitor. The action in
                            // force at that point governs the following statements.
                            debuggeThreadLocker.wait();
                        }
                    }
                }
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Each debuggee receives this callback. When detached, it tells the client the session is
     * terminated. Otherwise it marks the program debugged and wakes consume, which returns while
     * the handler stays ready for the next program.
     */
    private Runnable onEnd() {
        return () -> {
            try {
                if (this.debugAttachedState.get().getAttachedState() == AttachedState.detached) {
                    context.sendEvent(new TerminatedEvent());
                } else {
                    // Synchronizing on the same monitor as consume is required for notify and lets
                    // the state change be seen before consume resumes.
                    synchronized (debugAttachedState) {
                        this.debugAttachedState.get().setAttachedState(AttachedState.debugged);
                        this.debugAttachedState.notify();
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Override
    public void cleanup() {
        // The null check skips this when no statement has run yet, since then nothing can be
        // paused.
        if(debuggingSource != null) {
            // Clean all breakpoints and continue the debuggee
            debuggingSource.getBreakpoints().clear();
            breakpoints.clear();
            // Reset to continue, and with every list emptied, the released debuggee runs to its
            // end without stopping again.
            context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onContinue);
            synchronized (debuggeThreadLocker) {
                debuggeThreadLocker.notify();
            }
        }
        synchronized (debugAttachedState) {
            // notifyAll releases consume even if the program has not ended.
            debugAttachedState.notifyAll();
        }
    }
}

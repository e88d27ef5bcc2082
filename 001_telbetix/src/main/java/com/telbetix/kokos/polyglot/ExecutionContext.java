/*
 * Holds the mutable state for one program or service call: the user, system interface,
 * JSON-runtime flag, Fun, output stream and the ProgramCaller used to dispatch nested calls. Only
 * the thread name and the caller are set at construction; every other field stays null until its
 * setter is called.
 */
package com.telbetix.kokos.polyglot;

import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.model.KokosUser;
import com.telbetix.rpgparser.interpreter.SystemInterface;

import java.io.OutputStream;

/**
 * 
 * Context for one execution (call of a program or a service)
 * 
 *
 */
public class ExecutionContext {
    /**
     * Name of the thread that built the context, captured once and used only by toString; it is
     * not updated if the context is later used on another thread.
     */
    private final String thread;
    private KokosUser user;
    private SystemInterface systemInterface;
    /**
     * Boxed, so it is null until setIsJsonRuntime is called.
     */
    private Boolean isJsonRuntime;
    private ProgramCaller caller;
    private Fun fun;
    private OutputStream outputStream;
    
    public ExecutionContext() {
        thread = Thread.currentThread().getName();
        // Each context gets its own ProgramCaller, and with it its own set of per-runtime callers,
        // unless setProgramCaller replaces it.
        caller = new ProgramCaller();
    }

    public KokosUser getUser() {
        return user;
    }

    public void setUser(KokosUser user) {
        this.user = user;
    }

    public SystemInterface getSystemInterface() {
        return systemInterface;
    }

    public void setSystemInterface(SystemInterface systemInterface) {
        this.systemInterface = systemInterface;
    }
        
    public Boolean getIsJsonRuntime() {
        return isJsonRuntime;
    }

    public void setIsJsonRuntime(Boolean isJsonRuntime) {
        this.isJsonRuntime = isJsonRuntime;
    }

    public ProgramCaller getProgramCaller() {
        return caller;
    }

    public void setProgramCaller(ProgramCaller caller) {
        this.caller = caller;
    }

    public Fun getFun() {
        return fun;
    }

    public void setFun(Fun fun) {
        this.fun = fun;
    }
    
        
    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public String toString() {
        return "ExecutionContext [thread=" + thread + "]";
    }
}

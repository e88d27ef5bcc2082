/*
 * Message describing a program that a debug session can attach to: a random UUID id, the name, the
 * thread that called the constructor, and a function that builds a JarikoDebugeeContext for a
 * given JardisSession.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;

import java.util.UUID;
import java.util.function.Function;

public class AttachableProgram implements Message {

    private final String id;

    private final String name;

    private final Thread currentThread;

    private final Function<JardisSession, JarikoDebugeeContext> contextSupplier;

    public AttachableProgram(String name, Function<JardisSession, JarikoDebugeeContext> contextSupplier) {
        // Each instance gets a new random id, so two programs with the same name stay distinct.
        this.id = UUID.randomUUID().toString();
        this.name = name;
        // Records the thread that ran the constructor, not the thread of whoever later calls
        // getCurrentThread.
        this.currentThread = Thread.currentThread();
        this.contextSupplier = contextSupplier;
    }

    public String getId() {
        return id;
    }

    public Function<JardisSession, JarikoDebugeeContext> getContextSupplier() {
        return contextSupplier;
    }

    public String getName() {
        return name;
    }

    public Thread getCurrentThread() {
        return currentThread;
    }

    @Override
    public String toString() {
        return "AttachableProgram{" +
                "id=" + id +
                ", name=" + name +
                ", currentThread=" + currentThread +
                ", contextSupplier=" + contextSupplier +
                '}';
    }
}

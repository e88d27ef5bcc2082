/*
 * Base for debugged sources: keeps the client-side Source and the name, plus one id drawn from the
 * supplier at construction, and returns that same id as both the stack frame id and the unique
 * reference id.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;

import java.util.function.Supplier;

/**
 * Wrapper object under debug
 */
public abstract class AbstractDebuggingSource implements DebuggingSource {

    private final Source source;

    private final String name;

    private final int uniqueReferenceId;

    /**
     * Kept so subclasses can draw further ids from the same sequence, as DebuggingProgram does for
     * its data-structure field references.
     */
    protected final Supplier<Integer> uniqueReferenceIdSupplier;

    public AbstractDebuggingSource(Source source, String name, Supplier<Integer> uniqueReferenceIdSupplier) {
        this.source = source;
        this.name = name;
        this.uniqueReferenceId = uniqueReferenceIdSupplier.get();
        this.uniqueReferenceIdSupplier = uniqueReferenceIdSupplier;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Source getSource() {
        return source;
    }

    @Override
    public int getStackFrameId() {
        return uniqueReferenceId;
    }

    @Override
    public int getUniqueReferenceId() {
        return uniqueReferenceId;
    }

    @Override
    public String toString() {
        return "AbstractDebuggingSource{" +
                "source=" + source +
                ", name=" + name +
                ", uniqueReferenceId=" + uniqueReferenceId +
                '}';
    }
}

/*
 * Creates a ProgramExecutor from a fully qualified class name through the class loader and its
 * no-arg constructor, wrapping lookup failures in RuntimeException.
 */
package com.telbetix.runtimeproto.core;

public class ProgramFactory {
    public ProgramExecutor getProgramExecutor(String packageClass) {
        try {
            return (ProgramExecutor) ProgramFactory.class.getClassLoader().loadClass(packageClass).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

}

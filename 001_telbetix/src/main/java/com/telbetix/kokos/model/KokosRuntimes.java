/*
 * Runtimes of registered programs; ProgramRegistryManager treats unnamed programs as RPGLE.
 */
package com.telbetix.kokos.model;

public enum KokosRuntimes {
    JAVA, JS, RPGLE, SPL
}

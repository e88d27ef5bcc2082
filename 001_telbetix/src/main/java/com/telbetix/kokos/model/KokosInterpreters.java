/*
 * The four interpreter kinds, with the same constants as KokosRuntimes.
 */
package com.telbetix.kokos.model;

public enum KokosInterpreters {
    JAVA, JS, RPGLE, SPL
}

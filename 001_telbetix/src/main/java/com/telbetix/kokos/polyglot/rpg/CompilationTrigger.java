package com.telbetix.kokos.polyglot.rpg;

/**
 * DEMAND: an RPG program is compiled to bin/ when its source is newer than its compiled form, and run from there.
 * NEVER: programs run from their sources.
 */
public enum CompilationTrigger {
    DEMAND, NEVER
}

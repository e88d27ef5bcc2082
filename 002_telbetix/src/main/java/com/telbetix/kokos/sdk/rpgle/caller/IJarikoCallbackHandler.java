/*
 * Declares the callbacks fired on entering a program and on entering each statement.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

public interface IJarikoCallbackHandler {
    void onEnterPgm(String name, ISymbolTable programStack);
    void onEnterStatement(int line, SourceReference sourceReference);
}

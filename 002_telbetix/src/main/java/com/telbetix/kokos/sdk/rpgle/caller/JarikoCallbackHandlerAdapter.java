/*
 * No-op implementation of both callbacks, so a subclass overrides only the events it needs.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

public class JarikoCallbackHandlerAdapter implements IJarikoCallbackHandler {

    @Override
    public void onEnterPgm(String name, ISymbolTable programStack) { }

    @Override
    public void onEnterStatement(int line, SourceReference sourceReference) { }
}

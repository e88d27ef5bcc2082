/*
 * Prints every response written through writeResponse to standard output, one line per call.
 */
package com.telbetix.kokos.polyglot.spl;

import com.telbetix.runtimeproto.core.ExecutionContext;

public class SplExecutionContext extends ExecutionContext {

    @Override
    public void writeResponse(String info) {
        System.out.println(info);
    }
}

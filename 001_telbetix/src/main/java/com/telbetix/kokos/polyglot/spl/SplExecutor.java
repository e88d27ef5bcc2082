/*
 * Executor hooks for SPL programs. Both call and submit log the request to the output file and
 * echo it through the given context. Each then resolves the named program's .spl file from the SPL
 * source paths configured for a newly created KokosUser and runs it under this class's name with
 * an empty parameter map. call runs the program on the current thread; submit runs it later on the
 * common async pool.
 */
package com.telbetix.kokos.polyglot.spl;

import com.telbetix.kokos.model.KokosUser;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.util.SourceManager;
import com.telbetix.runtimeproto.core.ExecutionContext;
import com.telbetix.runtimeproto.core.Program;
import com.telbetix.runtimeproto.core.ProgramExecutorAdapter;
import com.telbetix.runtimeproto.core.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SplExecutor extends ProgramExecutorAdapter {

    /**
     * Returns only after the program finishes; an IOException is logged at SEVERE and swallowed,
     * so the caller sees no failure.
     */
    @Override
    public void call(String newProgram, ExecutionContext executionContext) {
        Utils.writeInfoToOutputFile("Executed CALL\n");
        executionContext.writeResponse("EXECUTED CALL " + newProgram + "!!!");

        try {
            Program pCall = new Program();
            File programPath = SourceManager.get(KokosPolyglotConfiguration.getInstance().getSplSourcePaths(new KokosUser()), newProgram, ".spl");
            pCall.execute(SplExecutor.class.getName(), executionContext, programPath, new HashMap());
        } catch (IOException ex) {
            Logger.getLogger(SplExecutor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /* Runs the submitted program asynchronously */
    @Override
    public void submit(String newProgram, ExecutionContext executionContext) {
        Utils.writeInfoToOutputFile("Executed SUBMIT\n");
        executionContext.writeResponse("EXECUTED SUBMIT " + newProgram + "!!!");

        Program pCall = new Program();
        File programPath = SourceManager.get(KokosPolyglotConfiguration.getInstance().getSplSourcePaths(new KokosUser()), newProgram, ".spl");
        // The file is resolved before scheduling, on the caller's thread; the future is not kept,
        // so submit returns at once without waiting for the run.
        CompletableFuture.runAsync(() -> {
            try {
                pCall.execute(SplExecutor.class.getName(), executionContext, programPath, new HashMap());
            } catch (IOException ex) {
                Logger.getLogger(SplExecutor.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

}

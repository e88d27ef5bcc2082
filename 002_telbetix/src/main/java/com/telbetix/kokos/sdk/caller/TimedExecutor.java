package com.telbetix.kokos.sdk.caller;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a task on its own virtual thread and waits for it at most timeout milliseconds: past that
 * the task is interrupted and a TimeoutException thrown; a task's failure is rethrown as it came.
 */
public class TimedExecutor {
    private static final ExecutorService EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    public static void execute(Runnable task, int timeout) throws Exception {
        Future<?> future = EXECUTOR.submit(task);
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new TimeoutException("Execution timed out after " + timeout + " ms");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw e;
        }
    }
}

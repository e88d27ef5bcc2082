/*
 * Picks the tracking DAO for an execution context and schedules a program run through the fun
 * mechanism. getTrackingDAO keeps one DAO in a static field. Outside a batch with nothing cached,
 * it returns the shared fallback without caching it. The first batch call probes a
 * BatchTrackingDAO and caches either that DAO or the fallback, and every later call returns the
 * cached one. executeProgramAfterDelay builds a program fun from the parameters and wraps it in a
 * delayed-execution fun.
 */
package com.telbetix.kokos.sdk.util.batch;

import com.telbetix.kokos.sdk.dao.BatchTrackingDAO;
import com.telbetix.kokos.sdk.dao.FallbackTrackingDAO;
import com.telbetix.kokos.sdk.dao.TrackingDAO;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class BatchUtils {

    /**
     * Stays null until the first call made inside a batch; once set it is returned for batch and
     * non-batch contexts alike.
     */
    private static TrackingDAO trackingDAO;

    private static final FallbackTrackingDAO fallbackTrackingDAO = new FallbackTrackingDAO();

    public static TrackingDAO getTrackingDAO(ExecutionContext executionContext) {
        if (!isBatch(executionContext) && trackingDAO == null) {
            return fallbackTrackingDAO;
        } else {
            if (trackingDAO == null) {
                BatchTrackingDAO mongoDao = new BatchTrackingDAO();
                trackingDAO = mongoDao.probe(executionContext) ? mongoDao : fallbackTrackingDAO;
            }
            return trackingDAO;
        }
    }

    public static boolean isBatch(ExecutionContext context) {
        BatchContext batchContext = context.getBatchContext();
        // A job id that is null or empty means the context is not a batch.
        return batchContext.getBatchJobId() != null && !batchContext.getBatchJobId().isEmpty();
    }

    public static void executeProgramAfterDelay(String programName, LinkedHashMap<String, String> programParams, ExecutionContext context, int delay) throws Exception {
        AtomicReference<String> paramsString = new AtomicReference<>("");
        // The AtomicReference only serves as a mutable holder inside the lambda; entries are
        // appended in insertion order as name(value) plus a space, e.g. {a=1, b=2} gives "a(1)
        // b(2) ".
        programParams.forEach((paramName, paramValue) -> paramsString.set(paramsString.get() + paramName + "(" + paramValue + ") "));
        String funToFire = String.format(FunCatalogue.EXECUTE_PROGRAM_FUN.getFun(), programName, paramsString.get());
        // The finished program fun is nested as text inside the delayed fun, together with the
        // delay.
        String fun = String.format(FunCatalogue.EXECUTE_PROGRAM_AFTER_DELAY_FUN.getFun(), funToFire, delay);
        context.executeFun(Fun.fromString(fun), TelbetixFeedback.class);
    }

}

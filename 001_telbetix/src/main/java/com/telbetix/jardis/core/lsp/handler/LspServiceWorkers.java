/*
 * Runs submitted jobs on shared daemon thread pools and keeps a registry of the jobs still
 * running, grouped by a job id the caller chooses. submitJob wraps each job in a Completable, adds
 * it to its id's list and hands it to the chosen pool. When the job ends, the Completable's finish
 * callback takes it out of that list again. While a job runs, its Completable is held in a thread
 * local, so code called from the job can reach it through getCompletable. Stopping only sets a
 * flag, and the job itself must poll isStopped to end early.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class LspServiceWorkers {

    /**
     * Each constant is bound to one of the two static pools, and submitJob takes the pool from the
     * constant it is given.
     */
    public enum WorkerType {
        FixedPool(FIXED_POOL_WORKER),
        CachedPool(CACHED_POOL_WORKER);

        private final ExecutorService executorService;

        WorkerType(ExecutorService executorService) {
            this.executorService = executorService;
        }
    }

    /**
     * Wraps one submitted job with its id, its session, a stop flag and an attribute map that
     * other code uses to tag the running job.
     */
    public static final class Completable implements Runnable {

        private final String jobId;
        private final Runnable job;
        /**
         * Called after every run, even when the job throws; submitJob passes a callback that
         * removes this instance from its id's list.
         */
        private final Consumer<Completable> finished;
        private final JardisSession jardisSession;
        /**
         * Volatile, so a stop set from another thread is seen by the worker on its next isStopped
         * check.
         */
        private volatile boolean stopped;
        /**
         * A ConcurrentHashMap, so it rejects null keys and values.
         */
        private final Map<String, Object> attributes;

        private Completable(String jobId, Runnable job, JardisSession jardisSession, Consumer<Completable> finished) {
            attributes = new ConcurrentHashMap<>();
            Objects.requireNonNull(jobId);
            Objects.requireNonNull(job);
            Objects.requireNonNull(jardisSession);
            Objects.requireNonNull(finished);
            this.jobId = jobId;
            this.job = job;
            this.jardisSession = jardisSession;
            this.finished = finished;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void stop() {
            this.stopped = true;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }

        public JardisSession getJardisSession() {
            return jardisSession;
        }

        @Override
        public void run() {
            try {
                // Set before the job starts, so code inside job.run() finds this instance through
                // getCompletable.
                COMPLETABLE_THREAD_LOCAL.set(this);
                job.run();
            } finally {
                // Pool threads are reused, so without this remove the next job on the same thread
                // would still see this Completable. It runs before finished, so getCompletable
                // returns null inside the callback.
                COMPLETABLE_THREAD_LOCAL.remove();
                finished.accept(this);
            }
        }

    }

    /**
     * A key stays in the map once created. When a job finishes, it is only removed from its id's
     * list. The lists copy on write, so a search reads each one whole while jobs come and go.
     */
    private static final Map<String, List<Completable>> JOB_ID_TO_COMPLETABLES = new ConcurrentHashMap<>();
    private static final ThreadLocal<Completable> COMPLETABLE_THREAD_LOCAL = new ThreadLocal<>();

    public static Completable getCompletable() {
        return COMPLETABLE_THREAD_LOCAL.get();
    }

    private static final ExecutorService FIXED_POOL_WORKER = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
            (r) -> {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                // The class name is joined to the default thread name with no separator, giving a
                // name ending in FixedPoolWorker-pool-N-thread-M.
                String name = JardisUtils.class.getName() + "FixedPoolWorker-" + t.getName();
                t.setName(name);
                // Daemon threads do not keep the JVM alive once the other threads end.
                t.setDaemon(true);
                return t;
            });

    /**
     * Starts a new thread whenever no idle one is free, so a submitted job never waits in a queue;
     * idle threads end after sixty seconds.
     */
    private static final ExecutorService CACHED_POOL_WORKER = Executors.newCachedThreadPool((r) -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        String name = JardisUtils.class.getName() + "CachedPoolWorker-" + t.getName();
        t.setName(name);
        t.setDaemon(true);
        return t;
    });

    /**
     * Searches the jobs of every id, each list as it was when the search reached it.
     */
    public static Stream<Completable> getCompletables(Predicate<Completable> completablePredicate) {
        return JOB_ID_TO_COMPLETABLES.values().stream().flatMap(Collection::stream).filter(completablePredicate);
    }

    /**
     * Only CachedPool is accepted. Returns the pool's Future for the wrapped job. The session is
     * checked only when the Completable is built.
     */
    public static Future submitJob(WorkerType workerType, String jobId, JardisSession jardisSession, Runnable job,
                                   boolean allowParallelExecutionOfSameJobId, Consumer<Completable> jobIdStillInExecution) {
        Objects.requireNonNull(workerType);
        Objects.requireNonNull(jobId);
        Objects.requireNonNull(job);
        Objects.requireNonNull(jobIdStillInExecution);
        if (workerType.equals(WorkerType.FixedPool)) {
            throw new IllegalArgumentException(workerType + " not supported");
        }
        // computeIfAbsent makes concurrent callers with the same id share one list.
        final List<Completable> completablesForJobId = JOB_ID_TO_COMPLETABLES.computeIfAbsent(jobId, (key) -> new CopyOnWriteArrayList<>());
        // without parallel execution, every job still running under the same id is notified and stopped
        if (!completablesForJobId.isEmpty() && !allowParallelExecutionOfSameJobId) {
            // Runs on the caller's thread. Each old entry is passed to the callback, flagged and
            // removed, so for id "a" with one running job the list afterwards holds only the new
            // job. With parallel execution allowed it would hold two.
            completablesForJobId.removeIf((c) -> {
                jobIdStillInExecution.accept(c);
                c.stop();
                return true;
            });
        }
        // The finish callback removes the entry from the same per-id list captured here. The entry
        // is added before the job is submitted, so a job that ends at once still finds it.
        Completable completable = new Completable(jobId, job, jardisSession, (done -> completablesForJobId.remove(done)));
        completablesForJobId.add(completable);
        return workerType.executorService.submit(completable);
    }

    /**
     * shutdownNow interrupts running workers and drops queued jobs, whose finish callbacks then
     * never run. The static pools cannot be restarted, so later submits are rejected.
     */
    public static void shutdownWorkers() {
        FIXED_POOL_WORKER.shutdownNow();
        FIXED_POOL_WORKER.shutdown();
        CACHED_POOL_WORKER.shutdownNow();
        CACHED_POOL_WORKER.shutdown();
    }

    public static void stopAllCompletables(JardisSession jardisSession) {
        Objects.requireNonNull(jardisSession);
        // Sessions are matched by identity, and only the flag is set. The entries stay in their
        // lists until each job returns.
        getCompletables((c) -> c.getJardisSession() == jardisSession).forEach(Completable::stop);
    }

}

package com.calrelor.audvelapp.customs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs one operation over every element of a collection on a fixed pool of threads and returns
 * when all of them have finished.
 */
public class ParallelTask {

    public interface Operation<T> {
        public void perform(T pParameter);
    }

    /**
     * threads must be at least 1, or newFixedThreadPool throws. An exception in perform ends only
     * that element's task.
     */
    public static <T> void start(Iterable<T> collection, int threads, final Operation<T> operation) throws InterruptedException {
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        for (final T element : collection) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    operation.perform(element);
                }
            });
        }
        // shutdown lets the queued tasks finish but accepts no new ones. awaitTermination then
        // blocks the caller, in practice without a limit, until all are done. If the caller is
        // interrupted it throws, and the remaining tasks keep running.
        executor.shutdown();
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }
}

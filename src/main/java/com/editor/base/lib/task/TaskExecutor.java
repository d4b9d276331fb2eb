/*
 * Two shared executors. The outer one hands each task to a cached thread pool, so tasks run in
 * parallel and idle threads are reused. MainThreadExecutor queues tasks on a handler of the main
 * looper, so they run one at a time in posting order.
 */
package com.editor.base.lib.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on background threads; {@link MainThreadExecutor} posts results to the main thread.
 */
public class TaskExecutor implements Executor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();
    /**
     * A cached pool has no thread limit, so a burst of long tasks starts as many threads as there
     * are tasks.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        pool.execute(command);
    }

    public static class MainThreadExecutor implements Executor {

        private static final MainThreadExecutor INSTANCE = new MainThreadExecutor();
        /**
         * The handler is bound to the main looper when the class loads, whichever thread touches
         * the class first.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public static MainThreadExecutor getInstance() {
            return INSTANCE;
        }

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}

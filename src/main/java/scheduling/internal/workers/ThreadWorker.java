package scheduling.internal.workers;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import scheduling.TaskScheduler;
import scheduling.handles.TaskHandle;

/**
 * A worker that runs its tasks on one thread of its own.
 */
public class ThreadWorker extends TaskScheduler.Worker {

    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    public ThreadWorker() {
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    @Override
    public TaskHandle scheduleDelayed(Runnable runnable, long delay, TimeUnit unit) {
        final Future<?> future = executor.schedule(runnable, delay, unit);
        return new TaskHandle() {
            @Override
            public void dispose() {
                future.cancel(true);
            }
        };
    }

    /**
     * Stops the thread once the running task returns; tasks not started yet are dropped.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Stops the thread at once, interrupting a running task.
     */
    @Override
    public void dispose() {
        executor.shutdownNow();
    }
}

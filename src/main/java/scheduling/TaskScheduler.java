/*
 * Runs each scheduled task on a fresh worker from the subclass's createWorker. The task is wrapped
 * by SchedulerHooks.decorate and returned as a handle that disposes that worker once the task
 * finishes.
 */
package scheduling;

import java.util.concurrent.TimeUnit;

import scheduling.handles.TaskHandle;
import scheduling.hooks.SchedulerHooks;
import scheduling.internal.workers.ThreadWorker;

public abstract class TaskScheduler {

    static final long driftToleranceNanos;

    static {
        // Read once when the class loads. The system property is in minutes, default 15, and is
        // stored as nanoseconds.
        driftToleranceNanos = TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15L));
    }



    public abstract Worker createWorker();

    public TaskHandle scheduleNow(Runnable run) {
        return scheduleDelayed(run, 0L, TimeUnit.NANOSECONDS);
    }

    public TaskHandle scheduleDelayed(Runnable run, long delay, TimeUnit unit) {
        final Worker w = createWorker();

        final Runnable decoratedRun = SchedulerHooks.decorate(run);

        ScheduledRunnable sr = new ScheduledRunnable(decoratedRun, w);

        w.scheduleDelayed(sr, delay, unit);

        return sr;
    }

    //--------------------------------------------------------------
    // Worker base class
    //--------------------------------------------------------------

    public abstract static class Worker implements TaskHandle {

        public long now(TimeUnit unit) {
            // Converts wall-clock milliseconds to the requested unit, truncating when the unit is
            // coarser.
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        public TaskHandle scheduleNow(Runnable run) {
            return scheduleDelayed(run, 0L, TimeUnit.NANOSECONDS);
        }

        public abstract TaskHandle scheduleDelayed(Runnable runnable, long delay, TimeUnit unit);

    }

    static final class ScheduledRunnable implements TaskHandle, Runnable {

        final Runnable delegate;

        final Worker worker;

        Thread runnerThread;

        ScheduledRunnable(Runnable delegate, Worker worker) {
            this.delegate = delegate;
            this.worker = worker;
        }

        @Override
        public void run() {
            // Records the running thread so dispose can tell whether it is being called from
            // inside the task.
            runnerThread = Thread.currentThread();
            try {
                delegate.run();
            } finally {
                dispose();
                runnerThread = null;
            }
        }

        @Override
        public void dispose() {
            // On the running thread, which includes the finally in run since runnerThread is
            // cleared only afterwards, a ThreadWorker is shut down; in every other case the worker
            // is disposed.
            if (runnerThread == Thread.currentThread() && worker instanceof ThreadWorker) {
                ((ThreadWorker) worker).shutdown();
            } else {
                worker.dispose();
            }
        }
    }
}

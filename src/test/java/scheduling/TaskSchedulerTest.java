/*
 * Tests how TaskScheduler handles the lifecycle of its worker. It uses a ThreadWorker subclass
 * that releases a latch when shutdown or dispose has run. scheduleNow should run the task once and
 * then shut the worker down without disposing it. Disposing the handle returned by
 * scheduleDelayed, before the delay has passed, should dispose the worker and keep the task from
 * running.
 */
package scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import scheduling.internal.workers.ThreadWorker;

public class TaskSchedulerTest {

    /**
     * Each latch counts down once its call has run, after ThreadWorker's own shutdown or dispose,
     * so a test can wait for a call made on another thread.
     */
    static class RecordingWorker extends ThreadWorker {
        final CountDownLatch shutdown = new CountDownLatch(1);
        final CountDownLatch disposed = new CountDownLatch(1);

        @Override
        public void shutdown() {
            super.shutdown();
            shutdown.countDown();
        }

        @Override
        public void dispose() {
            super.dispose();
            disposed.countDown();
        }
    }

    @Test
    public void runsTheTaskOnceThenShutsItsWorkerDown() throws Exception {
        final RecordingWorker worker = new RecordingWorker();
        // The scheduler is handed this one worker, so the test can watch its lifecycle.
        TaskScheduler scheduler = new TaskScheduler() {
            @Override
            public Worker createWorker() {
                return worker;
            }
        };
        AtomicInteger runs = new AtomicInteger();
        scheduler.scheduleNow(runs::incrementAndGet);

        assertTrue(worker.shutdown.await(5, TimeUnit.SECONDS));
        assertEquals(1, runs.get());
        // A count still at 1 means dispose was never called; shutting the worker down does not
        // dispose it.
        assertEquals(1, worker.disposed.getCount());
    }

    @Test
    public void disposingTheHandleBeforeItRunsDisposesTheWorker() throws Exception {
        final RecordingWorker worker = new RecordingWorker();
        TaskScheduler scheduler = new TaskScheduler() {
            @Override
            public Worker createWorker() {
                return worker;
            }
        };
        AtomicInteger runs = new AtomicInteger();
        // The one-hour delay keeps the task from coming due before the handle is disposed.
        scheduler.scheduleDelayed(runs::incrementAndGet, 1, TimeUnit.HOURS).dispose();

        assertTrue(worker.disposed.await(5, TimeUnit.SECONDS));
        assertEquals(0, runs.get());
    }
}

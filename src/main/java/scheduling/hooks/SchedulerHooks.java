package scheduling.hooks;

/**
 * Hook applied to every task that a TaskScheduler schedules.
 */
public final class SchedulerHooks {

    private SchedulerHooks() {
    }

    /**
     * Returns the task to run in place of the given one; with no hook installed, the task itself.
     */
    public static Runnable decorate(Runnable run) {
        if (run == null) {
            throw new NullPointerException("run is null");
        }
        return run;
    }
}

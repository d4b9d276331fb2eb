package scheduling.handles;

/**
 * A scheduled task or worker that can be cancelled.
 */
public interface TaskHandle {

    void dispose();
}

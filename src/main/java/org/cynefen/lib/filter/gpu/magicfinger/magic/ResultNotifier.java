/*
 * Hands the manager's loadedMagics to the load task's callback when run, doing nothing when no
 * callback was given.
 */
package org.cynefen.lib.filter.gpu.magicfinger.magic;

class ResultNotifier implements Runnable {
    final LoadTask task;

    ResultNotifier(LoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.callback != null) {
            task.callback.onMagicsLoaded(task.manager.loadedMagics);
        }
    }
}

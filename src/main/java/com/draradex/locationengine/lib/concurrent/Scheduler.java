package com.draradex.locationengine.lib.concurrent;

/**
 * A TaskExecutor that can also run a task after a delay.
 */
public interface Scheduler extends TaskExecutor {

    /**
     * Schedules a runnable after the given delay and returns a reference for cancelling it.
     */
    public Object schedule(Runnable command, long delayMillis);
}

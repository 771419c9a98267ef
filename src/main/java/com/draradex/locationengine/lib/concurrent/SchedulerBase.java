package com.draradex.locationengine.lib.concurrent;

/**
 * Adapts a scheduleLocation() method to a basic Scheduler interface.
 */
public abstract class SchedulerBase implements Scheduler {
    /**
     * Adapter method to override scheduleLocation() rather than schedule().
     */
    @Override
    public final Object schedule(Runnable command, long delayMillis) {
        // The command must implement NetworkLocationCallback, or this cast throws
        // ClassCastException.
        return scheduleLocation((NetworkLocationCallback) command, delayMillis);
    }
    /**
     * Schedules a location callback after the given delay and returns a reference for cancelling it.
     */
    public abstract Object scheduleLocation(final NetworkLocationCallback command, long delayMillis);

    @Override
    public final Object submit(Runnable command) {
        // With zero delay, submitted tasks also go through scheduleLocation.
        return this.schedule(command, 0);
    }
}

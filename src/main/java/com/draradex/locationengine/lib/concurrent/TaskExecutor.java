package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.Resettable;

/**
 * Adapts a instantaneous execute(Runnable) for background thread execution.
 */
public interface TaskExecutor extends Resettable {

    /**
     * Cancels a task given the reference returned when it was submitted.
     */
    public void cancel(Object future);

    /**
     * Submits a runnable for execution and returns a reference for cancelling it.
     */
    public Object submit(Runnable command);
}

/*
 * Runs tasks on a Scheduler after a delay. executeAfter wraps and registers the command like
 * execute does but schedules it, and replace first cancels every registered task.
 */
package com.draradex.locationengine.lib.concurrent;

public class DelayedDurableThreadPool extends DurableThreadPool {
    public DelayedDurableThreadPool(String name, Scheduler scheduler) {
        super(name, scheduler);
    }

    //cancels all pending tasks and runs the command after one minute
    public final synchronized void replace(Runnable command) {
        cancelAll();
        executeAfter(command, 1000 * 60);
    }

    public final synchronized void executeAfter(final Runnable command, long delay) {
        // The cast holds because the constructor only accepts a Scheduler.
        final Scheduler scheduler = (Scheduler) this.executor;
        if (scheduler != null) {
            final DurableThreadPoolRunnable runnable = obtainRunnable();
            if (runnable != null) {
                runnable.task = command;
                runnable.future = scheduler.schedule(runnable, delay);
            }
        }
    }
}

package com.draradex.locationengine.lib.concurrent;

/**
 * A delayed pool whose runnables are also location callbacks, as SchedulerBase requires.
 */
public class ServiceThreadPool extends DelayedDurableThreadPool {

    public ServiceThreadPool(String name, SchedulerBase scheduler) {
        super(name, scheduler);
    }

    @Override
    protected DurableThreadPoolRunnable newRunnable() {
        return new NetworkLocationDurableThreadPoolRunnable(this);
    }
}

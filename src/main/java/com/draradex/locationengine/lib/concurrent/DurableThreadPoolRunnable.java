/*
 * Carries one task for a DurableThreadPool. run executes the task only if the pool still has this
 * wrapper registered, then hands the wrapper back for reuse.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.Resettable;
import com.draradex.logging.ErrorLogger;

/**
 * Wraps a Runnable so that a reference can be held and canceled.
 */
public class DurableThreadPoolRunnable implements Resettable, Runnable {

    DurableThreadPool pool;
    Runnable task;
    /**
     * The value the executor returned for this wrapper, which is passed back to its cancel.
     */
    Object future;

    public DurableThreadPoolRunnable(DurableThreadPool pool) {
        this.pool = pool;
    }

    @Override
    public final void reset() {
        this.pool = null;
        this.task = null;
        this.future = null;
    }

    @Override
    public final void run() {
        // Local copies, because reset may null the fields on another thread.
        final DurableThreadPool pool = this.pool;
        final Runnable task = this.task;
        if (pool != null
                && task != null) {
            try {
                if (pool.unregister(this)) {//runs only while still registered
                    try {
                        task.run();
                    } finally {
                        // The finally block returns the wrapper for reuse even when the task
                        // throws.
                        pool.recycle(this);//recycle for reuse
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ErrorLogger.logException("DurableThreadPoolRunnable", exc);
            }
        } else {
            StringBuilder buffer = new StringBuilder();
            if (pool != null) {
                buffer.append("runnable=").append(this.hashCode()).append("|threadPool=").append(pool.name);
            } else {
                buffer.append("runnable=").append(this.hashCode()).append("|threadPool=null");
            }
            if (task == null) {
                buffer.append("runnable=").append(this.hashCode()).append("|command=null");
            }
        }
    }
}

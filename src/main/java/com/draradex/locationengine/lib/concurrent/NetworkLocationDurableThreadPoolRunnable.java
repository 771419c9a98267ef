/*
 * A pool wrapper for NetworkLocationCallback tasks: onLocation forwards a fix to the wrapped
 * callback under the same registration rule as run, then recycles the wrapper.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.logging.ErrorLogger;

public final class NetworkLocationDurableThreadPoolRunnable extends DurableThreadPoolRunnable implements NetworkLocationCallback {

    public NetworkLocationDurableThreadPoolRunnable(DurableThreadPool pool) {
        super(pool);
    }

    @Override
    public final void onLocation(LocationFix loc) {
        final DurableThreadPool pool = this.pool;
        // The task must implement NetworkLocationCallback. The cast happens before the try, so any
        // other type throws to the caller.
        final NetworkLocationCallback task = (NetworkLocationCallback) this.task;
        if (pool != null
                && task != null) {
            try {
                // Unregistering here means that a later run of this wrapper by the executor finds
                // it gone and skips, so the callback fires at most once per registration.
                if (pool.unregister(this)) {
                    try {
                        task.onLocation(loc);
                    } finally {
                        pool.recycle(this);//recycle for reuse
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ErrorLogger.logException("NetworkLocationDurableThreadPoolRunnable", exc);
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

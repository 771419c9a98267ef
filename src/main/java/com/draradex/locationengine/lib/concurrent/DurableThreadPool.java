/*
 * Tracks tasks handed to a TaskExecutor so they can be cancelled together, and reuses the wrappers
 * that carry them. execute gets a registered wrapper from obtainRunnable, stores the command in
 * it, and keeps the executor's future for cancelling. When the wrapper runs, it unregisters
 * itself, runs the command and calls recycle. suspend cancels everything and makes obtainRunnable
 * return null until resume, so commands are dropped meanwhile. reset cancels everything, nulls
 * every field and resets the executor, after which every method does nothing.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.Resettable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a TaskExecutor, keeping a reference to each queued task so that it can be cancelled
 * and recycling the wrapping runnables for reuse. Suspending cancels all queued tasks.
 */
public class DurableThreadPool implements Resettable {

    /**
     * A null name marks a reset pool: obtainRunnable refuses to work, and ThreadPoolRegistry
     * replaces the pool.
     */
    String name;
    /**
     * Its submit result becomes the wrapper's future, which is later passed back to cancel.
     */
    TaskExecutor executor;
    /**
     * Holds only 0 (active) or 1 (suspended), and becomes null after reset.
     */
    AtomicInteger suspendCount = new AtomicInteger(0);
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Maps a wrapper's hashCode to the wrapper, from obtainRunnable until the wrapper either runs
     * (unregister) or is cancelled.
     */
    Map runnables = new ConcurrentHashMap();
    /**
     * Finished wrappers, with task and future cleared, waiting to be reused by obtainRunnable.
     */
    Queue recycled = new ConcurrentLinkedQueue();

    public DurableThreadPool(String name, TaskExecutor executor) {
        this.name = name;
        this.executor = executor;
    }

    /**
     * Name and suspendCount are nulled first, so obtainRunnable, suspend and resume stop working
     * before the maps are torn down.
     */
    public final void reset() {
        this.name = null;
        this.suspendCount = null;

        if (this.executorService != null) {
            this.executorService.shutdown();
            this.executorService = null;
        }

        final Map runnables = this.runnables;
        if (runnables != null) {
            Collection values = runnables.values();
            // Locks the same object as cancelAll, so the two clearing loops never interleave.
            synchronized (runnables) {
                DurableThreadPoolRunnable runnable = null;
                for (Iterator iterator = values.iterator(); iterator.hasNext();) {
                    runnable = (DurableThreadPoolRunnable) iterator.next();
                    // The task is cancelled before the wrapper is reset, because reset clears the
                    // future. A wrapper the executor still starts has a null pool, so its run
                    // skips the task.
                    if (runnable.future != null && this.executor != null) {
                        this.executor.cancel(runnable.future);
                    }
                    runnable.reset();
                    iterator.remove();
                }
            }
            this.runnables = null;
        }

        final Queue recycled = this.recycled;
        if (recycled != null) {
            synchronized (recycled) {
                for (Iterator iterator = recycled.iterator(); iterator.hasNext();) {
                    ((DurableThreadPoolRunnable) iterator.next()).reset();
                    iterator.remove();
                }
            }
            this.recycled = null;
        }

        // The executor is reset last, after every future has been cancelled through it.
        if (this.executor != null) {
            this.executor.reset();
            this.executor = null;
        }
    }

    /**
     * Callback used to create "runnable" objects if none are available.
     */
    protected DurableThreadPoolRunnable newRunnable() {
        // Subclasses override this to supply another DurableThreadPoolRunnable type; this version
        // binds a plain wrapper to this pool.
        return new DurableThreadPoolRunnable(this);
    }

    //takes a recycled runnable or creates one and registers it; null when suspended or reset
    protected final synchronized DurableThreadPoolRunnable obtainRunnable() {
        // Local copies keep the null checks valid if reset nulls the fields meanwhile.
        final AtomicInteger suspendCount = this.suspendCount;
        final Queue recycled = this.recycled;
        final Map runnables = this.runnables;
        final String name = this.name;
        if (suspendCount != null
                && recycled != null
                && runnables != null
                && name != null) {
            if (suspendCount.get() == 0) {
                DurableThreadPoolRunnable runnable = null;
                // A queued wrapper with a null pool has been reset, so it is dropped and a new one
                // is built.
                if (recycled.peek() != null
                        && (runnable = (DurableThreadPoolRunnable) recycled.remove()).pool == null) {
                    runnable = null;
                }
                if (runnable == null) {
                    runnable = newRunnable();
                }
                // unregister removes the wrapper by this same key.
                runnables.put(runnable.hashCode(), runnable);
                return runnable;
            }
        }
        //either not active or suspended then return null
        return null;
    }

    /**
     * Only the first call after registration returns true. This lets a wrapper run its task at
     * most once per registration, and makes one removed by cancelAll skip its task.
     */
    final boolean unregister(final DurableThreadPoolRunnable runnable) {
        final Map runnables = this.runnables;
        if (runnables != null) {
            return runnables.remove(runnable.hashCode()) != null;
        }
        return false;
    }

    /**
     * Clearing task and future stops the idle wrapper from holding references; after reset the
     * wrapper is simply not kept.
     */
    final void recycle(final DurableThreadPoolRunnable runnable) {
        final Queue recycled = this.recycled;
        if (recycled != null) {
            runnable.task = null;
            runnable.future = null;
            recycled.add(runnable);
        }
    }

    public final void resume() {
        final AtomicInteger suspendCount = this.suspendCount;
        if (suspendCount != null) {
            // Only moves 1 to 0; when the pool is active or reset, nothing changes.
            if (suspendCount.get() == 1) {
                suspendCount.set(0);
            }
        }
    }

    /**
     * The command is silently dropped when the executor is gone or obtainRunnable returns null
     * (suspended or reset).
     */
    public final synchronized void execute(final Runnable command) {
        final TaskExecutor executor = this.executor;
        if (executor != null) {
            final DurableThreadPoolRunnable runnable = obtainRunnable();
            if (runnable != null) {
                runnable.task = command;
                runnable.future = executor.submit(runnable);
            }
        }
    }

    /**
     * The state is a flag, not a nesting count: suspend, suspend, resume leaves the pool active.
     */
    public final void suspend() {
        final AtomicInteger suspendCount = this.suspendCount;
        if (suspendCount != null) {
            if (suspendCount.get() == 0) {//suspendCount only set to 0 in one place
                suspendCount.set(1);
                cancelAll();
            }
        }
    }

    /**
     * Leaves the suspend state unchanged, so new tasks are accepted afterward. Cancelled wrappers
     * are reset rather than recycled, so they are discarded, and nothing happens if the executor
     * is null.
     */
    public final void cancelAll() {
        final Map runnables = this.runnables;
        final TaskExecutor executor = this.executor;
        if (runnables != null && executor != null) {
            Collection values = runnables.values();
            synchronized (runnables) {
                DurableThreadPoolRunnable runnable = null;
                for (Iterator iterator = values.iterator(); iterator.hasNext();) {
                    runnable = (DurableThreadPoolRunnable) iterator.next();

                    if (runnable.future != null) {
                        executor.cancel(runnable.future);
                    }
                    runnable.reset();
                    iterator.remove();
                }
            }
        }
    }
}

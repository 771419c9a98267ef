/*
 * Keeps three name-keyed maps of pools (plain, serial and delayed), reached through the static
 * instance. Each getter scans its map under the map's lock and returns the pool with that name if
 * its name is still set. Otherwise it builds a new pool with an executor or scheduler from a
 * factory method and stores it under the name, replacing a reset pool. Subclasses must supply
 * createScheduler, while createExecutor and createDelayedScheduler have defaults.
 */
package com.draradex.locationengine.lib.concurrent;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates a synchronized registry of thread pools.
 * Subclasses provide the schedulers and executors used by the pools.
 */
public abstract class ThreadPoolRegistry {

    Map threadPools = new ConcurrentHashMap();
    Map serialPools = new ConcurrentHashMap();
    Map delayedPools = new ConcurrentHashMap();
    /**
     * Must be assigned before any MessageHandler is constructed, since that constructor calls
     * getThreadPool through it.
     */
    public static ThreadPoolRegistry instance;

    /**
     * Returns the active pool registered under the name, or creates and registers a new one.
     * @param name
     * @return A pool reference for the given name that has not been reset.
     */
    public final DurableThreadPool getThreadPool(String name) {
        final Map threadPools = this.threadPools;
        if (threadPools != null) {
            Set keys = threadPools.keySet();
            // Holding the map's lock makes the check and the create one step, so concurrent
            // callers with the same name get the same pool.
            synchronized (threadPools) {
                for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    // A null name throws NullPointerException, either here or in the
                    // ConcurrentHashMap put.
                    if (name.equals(key)) {
                        DurableThreadPool pool = (DurableThreadPool) threadPools.get(key);
                        if (pool != null) {
                            // DurableThreadPool.reset nulls the name. The break then falls through
                            // to build a replacement under the same key.
                            if (pool.name != null) {
                                return pool;
                            }
                            break;//pool was reset
                        }
                    }
                }
                //key not found otherwise
                DurableThreadPool pool = new DurableThreadPool(name, createExecutor(name));
                threadPools.put(name, pool);
                return pool;
            }
        }
        return null;//should not happen
    }

    /**
     * Uses the same lookup as getThreadPool over serialPools; a replacement ServiceThreadPool
     * takes its scheduler from createScheduler.
     */
    public final ServiceThreadPool getSerialPool(String name) {
        final Map serialPools = this.serialPools;
        if (serialPools != null) {
            Set keys = serialPools.keySet();
            synchronized (serialPools) {
                for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    if (name.equals(key)) {
                        ServiceThreadPool pool = (ServiceThreadPool) serialPools.get(key);
                        if (pool != null) {
                            if (pool.name != null) {
                                return pool;
                            }
                            break;//pool was reset
                        }
                    }
                }
                //key not found otherwise
                ServiceThreadPool pool = new ServiceThreadPool(name, createScheduler(name));
                serialPools.put(name, pool);
                return pool;
            }
        }
        return null;//should not happen
    }

    /**
     * Uses the same lookup over delayedPools; a replacement gets a Scheduler from
     * createDelayedScheduler.
     */
    public final DelayedDurableThreadPool getDelayedPool(String name) {
        final Map delayedPools = this.delayedPools;
        if (delayedPools != null) {
            Set keys = delayedPools.keySet();
            synchronized (delayedPools) {
                for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    if (name.equals(key)) {
                        DelayedDurableThreadPool pool = (DelayedDurableThreadPool) delayedPools.get(key);
                        if (pool != null) {
                            if (pool.name != null) {
                                return pool;
                            }
                            break;//pool was reset
                        }
                    }
                }
                //key not found otherwise
                DelayedDurableThreadPool pool = new DelayedDurableThreadPool(name, createDelayedScheduler(name));
                delayedPools.put(name, pool);
                return pool;
            }
        }
        return null;//should not happen
    }

    public abstract SchedulerBase createScheduler(String name);
    
    public TaskExecutor createExecutor(String name) {
    	// A new SimpleExecutor per call gives each plain pool its own single background thread.
    	return new SimpleExecutor();
    }
    
    public Scheduler createDelayedScheduler(String name) {
    	// A new ScheduledExecutor per call gives each delayed pool its own scheduling thread.
    	return new ScheduledExecutor();
	}
}

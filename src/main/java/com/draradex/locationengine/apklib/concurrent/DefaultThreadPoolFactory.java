/*
 * Supplies the registry's schedulers and executors from an Android Context, returning null for
 * every kind when no context was given. createScheduler returns a NetworkLocationRunnerService
 * whose broadcast action is built from the pool name. createExecutor returns a LooperThreadPool:
 * four named pools get a freshly started HandlerThread, and any other name uses the calling
 * thread's looper. createDelayedScheduler passes six mock pool names to the base registry and
 * gives every other name an alarm-driven ScheduledRunnerService.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;
import android.os.HandlerThread;

import com.draradex.locationengine.lib.concurrent.Scheduler;
import com.draradex.locationengine.lib.concurrent.SchedulerBase;
import com.draradex.locationengine.lib.concurrent.TaskExecutor;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.util.TimeUtils;

/**
 * Creates Android-backed schedulers and executors for named thread pools.
 */
public final class DefaultThreadPoolFactory extends ThreadPoolRegistry {
 
    /**
     * Passed into every scheduler and executor this factory creates; while it is null, all three
     * factory methods return null.
     */
    Context context;
    
    public DefaultThreadPoolFactory(Context context) {
        this.context = context;
   }

    @Override
    public SchedulerBase createScheduler(String name) {
        // The name is embedded in the action, so each pool name gets its own broadcast action and
        // receiver filter. For example, name "x" yields an action ending in
        // ".intent.action.xNetworkLocationRunnerService".
        return (context != null ? new NetworkLocationRunnerService(context, "com.draradex.locationengine.apklib.concurrent.DefaultDurableThreadPoolFactory.intent.action." + name + 
                "NetworkLocationRunnerService") : null);
    }
    
    @Override
    public TaskExecutor createExecutor(String name) {
        if (context != null) {
            if ("DefaultGeomCacheServicePurgeThreadPool".equals(name)) {
                // The millisecond suffix tells apart threads created by repeated calls for the
                // same name. start() must come before getLooper(), which returns null for a thread
                // that was never started.
                HandlerThread handlerThread = new HandlerThread("DefaultGeomCacheServicePurgeThreadPoolThread" + TimeUtils.getTimeMillis());
                handlerThread.start();
                return (new LooperThreadPool(context, handlerThread.getLooper(), name));
            }
            
            if ("DefaultRouteCacheServicePurgeThreadPool".equals(name)) {
                HandlerThread handlerThread = new HandlerThread("DefaultRouteCacheServicePurgeThreadPoolThread" + TimeUtils.getTimeMillis());
                handlerThread.start();
                return (new LooperThreadPool(context, handlerThread.getLooper(), name));
            }
            
            if ("trackerUpdateThreadPool".equals(name)) {
                HandlerThread handlerThread = new HandlerThread("trackerUpdateThreadPoolThread" + TimeUtils.getTimeMillis());
                handlerThread.start();
                return (new LooperThreadPool(context, handlerThread.getLooper(), name));
            }
            
            if ("ActivityRecognitionHandler".equals(name)) {
                HandlerThread handlerThread = new HandlerThread("activityRecognitionHandlerThread" + TimeUtils.getTimeMillis());
                handlerThread.start();
                return (new LooperThreadPool(context, handlerThread.getLooper(), name));
            }
          
            // Binds to Looper.myLooper() of the calling thread, so for any name not listed above
            // this call must come from a thread that has a prepared looper.
            return (new LooperThreadPool(context, name));
        }

        return null;
    }
    
    @Override
    public Scheduler createDelayedScheduler(String name) {
        if (context != null) {
            if ("mockLocationThreadPool".equals(name) ||
                "mockGroundTruthLocationThreadPool".equals(name) || 
                "mockNetworkLocationThreadPool".equals(name) || 
                "mockAccelThreadPool".equals(name) || 
                "mockGyroThreadPool".equals(name) || 
                "mockPressureThreadPool".equals(name)) {
             
                // The mock feeds keep the base registry's delayed scheduler instead of the
                // alarm-driven one below.
                return (super.createDelayedScheduler(name));
            }

            // A different suffix from createScheduler's, so a delayed scheduler and a network
            // location scheduler for the same name listen on distinct actions.
            return (new ScheduledRunnerService(context, "com.draradex.locationengine.apklib.concurrent.DefaultDurableThreadPoolFactory.intent.action." + name + "ScheduledRunnerService"));
        }

        return null;
    }
}

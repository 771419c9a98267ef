/*
 * Registers with the shared ActivityDataService for one activity result at a time, passes each
 * result to its own listeners, then drops the registration and registers again 5000 ms later.
 * onStart takes a wake-lock reference and posts message 0, and onMessage's case 0 adds the service
 * to the store's activity and timeout queues. A result or a timeout calls unregister and then
 * scheduleRefresh, which releases the reference and queues updateTask on the delayed pool.
 * updateTask takes the reference back and posts message 0 again. onStop and onReset end this
 * cycle.
 */
package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ManagedService;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.data.ActivityDataService;
import com.draradex.locationengine.lib.data.DataService;
import com.draradex.locationengine.lib.models.data.ActivityData;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ActivityService extends ManagedService implements ActivityDataService.ActivityListener, ActivityDataService.TimeoutListener
{
    public interface ActivityListener
    {
        void onActivityChanged(TreeSet<ActivityData> activities);
    }

    ActivityDataService dataStore;
    /**
     * Holds ActivityListener objects. Delivery holds this queue's monitor. onStop clears it and
     * onReset sets it to null.
     */
    public Queue       activityListeners = new ConcurrentLinkedQueue();

    Runnable         updateTask;
    DelayedDurableThreadPool threadPool = ThreadPoolRegistry.instance.getDelayedPool("activityDataUpdateThreadPool");
    DataService wakeLock;

    public static ActivityService instance;

    public ActivityService()
    {
        super("LocationEngineActivityService");

        updateTask = new Runnable()
        {
            @Override
            public final void run()
            {
                DataService wakeLock = ActivityService.this.wakeLock;

                if (wakeLock != null)
                {
                    wakeLock.addReference("LocationEngineActivityService");
                    post(0, null);
                }
            }
        };

        // Reuses the process-wide ActivityDataService.instance, creating and storing one if none
        // exists.
        dataStore = (ActivityDataService.instance != null) ? ActivityDataService.instance
                : (ActivityDataService.instance = new ActivityDataService());
        wakeLock    = DataService.getInstance();
    }

	@Override
    public final void onActivityRecognized(TreeSet activities)
    {
    	Queue listeners = activityListeners;

		if (listeners != null)
		{
			synchronized (listeners)
			{
				for (Object obj : listeners)
				{
					try
					{
        	ActivityListener listener = (ActivityListener)obj;

						listener.onActivityChanged(activities);
					}
					catch (Exception e)
					{
						e.printStackTrace();

						ErrorLogger.log("LocationEngineActivityService", e);
					}
				}
			}
		}

    	// Each result is one-shot: the service leaves the store's queues first, then releases its
    	// wake-lock reference while the 5000 ms re-registration waits.
    	unregister();
    	scheduleRefresh();
    }

	@Override
    public final void onActivityTimeout()
    {
		// A timeout takes the same path as a result, without delivery, so retries use the same
		// delay.
		unregister();
		scheduleRefresh();
    }

	@Override
	protected final void onReset()
	{
		// Every other method copies these fields into locals and checks them for null, so after a
		// reset they all do nothing.
		dataStore = null;

		Queue listeners = activityListeners;

		if (listeners != null)
		{
			listeners.clear();
			activityListeners = null;
		}

		updateTask = null;

		DelayedDurableThreadPool pool = threadPool;

		if (pool != null)
		{
			pool.reset();
			threadPool = null;
		}

		wakeLock = null;
	}

	@Override
	protected final void onMessage(int what, Object msg)
	{
		switch (what)
		{
			case 0:
			{
				ActivityDataService store = dataStore;

				if (store != null)
				{
					Queue activityListeners = store.activityListeners;

					if (activityListeners != null)
					{
						synchronized (activityListeners)
						{
							// request updates once this is the first activity listener
							if (ListUtils.addUnique(activityListeners, this) && (activityListeners.peek() == this))
							{
								// addUnique is false when the service is already queued, so a
								// repeat never restarts the store, and joining behind other
								// listeners does not start it.
								store.start();
							}
						}
					}

					Queue timeoutListeners = store.timeoutListeners;

					if (timeoutListeners != null)
					{
						synchronized (timeoutListeners)
						{
							ListUtils.addUnique(timeoutListeners, this);
						}
					}
				}

				break;
			}
		}
	}

	@Override
	protected final void onStart(Map args)
	{
		DataService wakeLock = this.wakeLock;
		DelayedDurableThreadPool pool = threadPool;

		if ((wakeLock != null) && (pool != null))
		{
			wakeLock.addReference("LocationEngineActivityService");

			pool.resume();
			post(0, null);
		}
	}

	@Override
	protected final void onStop(Map args)
	{
		Queue listeners = activityListeners;
		DelayedDurableThreadPool pool = threadPool;
		DataService wakeLock = this.wakeLock;

		// This runs only while all three fields are set, which means before onReset. Clearing its
		// own listeners means callers must add them again after a restart.
		if ((listeners != null) && (pool != null) && (wakeLock != null))
		{
			listeners.clear();
	    	unregister();
			pool.suspend();
	    	wakeLock.removeReference("LocationEngineActivityService");
		}
	}

    private void scheduleRefresh()
    {
    	// No reference is held during the 5000 ms gap: it is released here, and updateTask takes
    	// it again before posting message 0.
    	DelayedDurableThreadPool pool = threadPool;
    	Runnable task = updateTask;
    	DataService wakeLock = this.wakeLock;

    	if ((pool != null) && (task != null) && (wakeLock != null))
    	{
    		pool.executeAfter(task, 5000L);
    		wakeLock.removeReference("LocationEngineActivityService");
    	}
    }

    private void unregister()
    {
    	ActivityDataService store = dataStore;

    	if (store != null)
	    {
		    store.removeActivityListener(this);

		    Queue timeoutListeners = store.timeoutListeners;

		    if (timeoutListeners != null)
		    {
			    synchronized (timeoutListeners)
			    {
				    ListUtils.remove(timeoutListeners, this);
			    }
		    }
	    }
    }
}

/*
 * Serves as the hub that fans each location fix out to location and data listeners, and tells
 * lifecycle and timeout listeners about starts, stops and missing fixes. Adding the first location
 * listener calls start() and removing the last calls stop(). start(Map) adds a DataService
 * reference, calls the subclass's onStart and schedules a check to run after 60000 ms. Each fix
 * passed to notifyLocationUpdate calls cancelAll on that executor. When the check runs, it removes
 * every location listener and then notifies the timeout listeners. onReset empties and nulls all
 * state, so later calls return early.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.mockData.data.MockLocationDataService;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *
 * Location data service is hub for listeners interested in location data.
 *
 */
public abstract class LocationDataService extends MapProcessor {
	public interface TimeoutListener {
		void onTimeout();
	}
	public interface LifecycleListener {
		void onLifecycleChange();
	}
	public interface LocationFixListener {
		void onLocationUpdate(LocationFix location);
	}
	public interface DataListener {
		void onDataUpdate(LocationFix location);
	}

	public static LocationDataService instance;

	/**
	 * Creates a MockLocationDataService only when MockSensorSettings.useMockData is set; otherwise
	 * it returns whatever the public field holds, possibly null.
	 */
	public static LocationDataService getInstance() {
		if (instance != null) {
			return instance;
		}

		if (MockSensorSettings.useMockData) {
			instance = new MockLocationDataService();
		}
		return instance;
	}

	Queue locationListeners;
	Queue lifecycleListeners;
	Queue timeoutListeners;
	Queue dataListeners;

	DelayedDurableThreadPool timeoutExecutor;
	DataService wakeLockManager;
	Runnable timeoutChecker;

	/**
	 * Set by start(Map) and used to measure the delay to the first fix.
	 */
	long startTime;
	/**
	 * -1 means no fix yet since start. For example, with start at 1000 ms and the first fix at
	 * 3500 ms, this becomes 2500.
	 */
	long firstFixLatency;

	public LocationDataService() {
		locationListeners = new ConcurrentLinkedQueue();
		lifecycleListeners = new ConcurrentLinkedQueue();
		timeoutListeners = new ConcurrentLinkedQueue();
		dataListeners = new ConcurrentLinkedQueue();
		timeoutExecutor = ThreadPoolRegistry.instance.getDelayedPool("locationUpdateTimeoutThreadPool");
		timeoutChecker = new Runnable() {
			@Override
			public final void run() {
				Queue locationListeners = LocationDataService.this.locationListeners;
				Queue timeoutListeners = LocationDataService.this.timeoutListeners;

				if (locationListeners == null || timeoutListeners == null) {
					return;
				}

				synchronized (locationListeners) {
					// Removing the last listener calls stop(), so a timeout also stops the service
					// before the timeout listeners are told.
					for (Object l : locationListeners) {
						LocationFixListener listener = (LocationFixListener)l;
						removeLocationListener(listener);
					}
				}
				synchronized (timeoutListeners) {
					for (Object l : timeoutListeners) {
						try {
							// Each listener is called in its own try block, so an exception is
							// logged and the remaining listeners still run.
							TimeoutListener listener = (TimeoutListener)l;
							listener.onTimeout();
						} catch (Exception e) {
							e.printStackTrace();
							ErrorLogger.logException("LocationDataService", e);
						}
					}
				}
			}
		};

		wakeLockManager = DataService.getInstance();
	}

	public final void addTimeoutListener(TimeoutListener listener) {
		Queue timeoutListeners = this.timeoutListeners;
		if (timeoutListeners != null) {
			synchronized (timeoutListeners) {
				ListUtils.addIfAbsent(timeoutListeners, listener);
			}
		}
	}

	/**
	 * Returns early after onReset. It records the first-fix latency once, cancels the pending
	 * timeout check, then notifies all location listeners before any data listener.
	 */
	public final void notifyLocationUpdate(LocationFix location) {
		DelayedDurableThreadPool timeoutExecutor = this.timeoutExecutor;
		Queue locationListeners = this.locationListeners;
		Queue dataListeners = this.dataListeners;

		if (timeoutExecutor == null || locationListeners == null || dataListeners == null) {
			return;
		}

		if (firstFixLatency == -1L) {
			firstFixLatency = TimeUtils.getTimeMillis() - startTime;
		}
		timeoutExecutor.cancelAll();

		synchronized (locationListeners) {
			for (Object l : locationListeners) {
				try {
					LocationFixListener listener = (LocationFixListener)l;
					listener.onLocationUpdate(location);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.logException("LocationDataService", e);
				}
			}
		}

		synchronized (dataListeners) {
			for (Object l : dataListeners) {
				try {
					DataListener listener = (DataListener)l;
					listener.onDataUpdate(location);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.logException("LocationDataService", e);
				}
			}
		}
	}

	public abstract boolean isSourceEnabled(int sensorSource);

	@Override
	protected final void onReset() {
		if (locationListeners != null) {
			locationListeners.clear();
			locationListeners = null;
		}
		if (lifecycleListeners != null) {
			lifecycleListeners.clear();
			lifecycleListeners = null;
		}
		if (timeoutListeners != null) {
			timeoutListeners.clear();
			timeoutListeners = null;
		}
		if (dataListeners != null) {
			dataListeners.clear();
			dataListeners = null;
		}
		timeoutChecker = null;
		if (timeoutExecutor != null) {
			timeoutExecutor.reset();
			timeoutExecutor = null;
		}
		wakeLockManager = null;
		onRelease();
	}

	protected void onRelease() {
		// nop
	}

	/**
	 * Calls stop() when this removal leaves the queue empty (peek returns null).
	 */
	public final void removeLocationListener(LocationFixListener listener) {
		Queue locationListeners = this.locationListeners;
		if (locationListeners != null) {
			synchronized (locationListeners) {
				if (ListUtils.removeIfPresent(locationListeners, listener)) {
					// stop when the last listener is removed
					if (locationListeners.peek() == null) {
						stop();
					}
				}
			}
		}
	}

	public final void removeTimeoutListener(TimeoutListener listener) {
		Queue timeoutListeners = this.timeoutListeners;
		if (timeoutListeners != null) {
			synchronized (timeoutListeners) {
				ListUtils.removeIfPresent(timeoutListeners, listener);
			}
		}
	}

	/**
	 * Calls start() only when the new listener is at the head of the queue, meaning the queue was
	 * empty before. For example, adding A to an empty queue starts the service; adding B
	 * afterwards leaves A at the head and does not start it again.
	 */
	public final void addLocationListener(LocationFixListener listener) {
		Queue locationListeners = this.locationListeners;
		if (locationListeners != null) {
			synchronized (locationListeners) {
				if (ListUtils.addIfAbsent(locationListeners, listener)) {
					// start when the first listener is added
					if (locationListeners.peek() == listener) {
						start();
					}
				}
			}
		}
	}

	@Override @SuppressWarnings("unchecked")
	public final void start(Map context) {
		DataService wakeLockManager = this.wakeLockManager;
		DelayedDurableThreadPool executor = this.timeoutExecutor;
		Runnable timeoutChecker = this.timeoutChecker;
		Queue lifecycleListeners = this.lifecycleListeners;

		if (wakeLockManager == null || executor == null || timeoutChecker == null || lifecycleListeners == null) {
			return;
		}

		wakeLockManager.addReference("LocationDataService");

		onStart(context);
		startTime = TimeUtils.getTimeMillis();
		firstFixLatency = -1L;
		executor.resume();
		executor.executeAfter(timeoutChecker, 60000L);

		synchronized (lifecycleListeners) {
			for (Object l : lifecycleListeners) {
				try {
					LifecycleListener listener = (LifecycleListener)l;
					listener.onLifecycleChange();
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.logException("LocationDataService", e);
				}
			}
		}
	}

	@Override @SuppressWarnings("unchecked")
	public final void stop(Map context) {
		DelayedDurableThreadPool timeoutExecutor = this.timeoutExecutor;
		Queue locationListeners = this.locationListeners;
		Queue lifecycleListeners = this.lifecycleListeners;
		DataService wakeLockManager = this.wakeLockManager;

		if (timeoutExecutor == null || locationListeners == null || lifecycleListeners == null || wakeLockManager == null) {
			return;
		}

		onStop(context);
		timeoutExecutor.suspend();
		locationListeners.clear();

		synchronized (lifecycleListeners) {
			for (Object l : lifecycleListeners) {
				try {
					LifecycleListener listener = (LifecycleListener)l;
					listener.onLifecycleChange();
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.logException("LocationDataService", e);
				}
			}
		}

		wakeLockManager.removeReference("LocationDataService");
	}
}

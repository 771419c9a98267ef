package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.mockData.data.MockDataService;
import com.draradex.logging.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reference counted data service: collection starts when the first reference is added and stops when the last one is
 * removed.
 */
public abstract class DataService extends MapProcessor {

	/**
	 * Maps each requester id to a one-element int array holding its count. The array is changed in
	 * place, so a count can move without putting the entry again.
	 */
	Map referenceCounts = new ConcurrentHashMap();

	Queue listeners = new ConcurrentLinkedQueue();

	// ////////////////////////////////////////////////////////////////////////
	// Singleton definition.
	// ////////////////////////////////////////////////////////////////////////

	/** Reference to the singleton instance. */
	public static DataService instance;

	/**
	 * Gets the singleton instance for this class.
	 * 
	 * @return The singleton instance, or null when no implementation is available.
	 */
	public static DataService getInstance() {

		if (instance != null)
			return instance;

		// Only the mock implementation is created here. Without useMockData the result stays null
		// until instance is assigned elsewhere.
		if (MockSensorSettings.useMockData) {
			instance = new MockDataService();
		}

		return instance;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Methods
	// ////////////////////////////////////////////////////////////////////////

	@Override
	protected final void onReset() {

		// After reset both fields are null, so add, remove, start and stop all return early.
		if (referenceCounts != null) {
			referenceCounts.clear();
			referenceCounts = null;
		}
		if (listeners != null) {

			listeners.clear();
			listeners = null;
		}

		onRelease();
	}

	protected void onRelease() {

	}

	/**
	 * Removes a request for a reference to the data collector.
	 * 
	 * @param requesterId
	 */
	public final void removeReference(String requesterId) {

		Map counts = referenceCounts;
		if (counts == null)
			return;

		Set set = counts.keySet();

		// Locks the map itself, as addReference does, so the count update and the size check
		// happen as one step.
		synchronized (counts) {

			Iterator iterator = set.iterator();

			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				if (key.equals(requesterId)) {

					int[] count = (int[]) counts.get(key);
					// Clamped at zero, so extra removals never make the count negative.
					count[0] = Math.max(count[0] - 1, 0);

					if (count[0] == 0) {

						iterator.remove();
						break;
					}
				}
			}

			// Runs whenever the map ends up empty, even if requesterId was never present.
			if (counts.size() == 0) {

				stop();
			}
		}
	}

	/**
	 * Add a request for new reference to the data collector.
	 * 
	 * @param requesterId
	 *            the id of the object requesting the reference.
	 */
	public final void addReference(String requesterId) {

		Map counts = referenceCounts;
		if (counts == null)
			return;

		boolean found = false;

		Set set = counts.keySet();

		synchronized (counts) {

			Iterator iterator = set.iterator();

			while (iterator.hasNext()) {

				String key = (String) iterator.next();
				if (key.equals(requesterId)) {

					int[] count = (int[]) counts.get(key);
					count[0] = count[0] + 1;

					found = true;
					break;
				}
			}
			
			if (!found) {
				counts.put(requesterId, new int[] { 1 });

				// Collection starts only for the first requester. A second reference from a known
				// id only raises its count.
				if (counts.size() == 1) {
					start();
				}
			}
		}
	}

	/**
	 * Performs necessary steps required to start receiving Data.
	 */
	@Override
	public final void start(Map params) {

		Queue queue = listeners;
		if (queue == null)
			return;

		onStart(params);

		synchronized (queue) {

			Iterator iterator = queue.iterator();
			while (iterator.hasNext()) {
				try {

					iterator.next();

				} catch (Exception ex) {

					ex.printStackTrace();
					ErrorLogger.log("WakeLockDataService", ex);
				}
			}
		}
	}

	/**
	 * Performs necessary steps required to stop receiving Data.
	 */
	@Override
	public final void stop(Map params) {

		Map counts = referenceCounts;
		Queue queue = listeners;
		if (counts == null || queue == null)
			return;
		// Drops every requester's references, not just the last one.
		counts.clear();
		
		onStop(params);

		synchronized (queue) {

			Iterator iterator = queue.iterator();
			while (iterator.hasNext()) {
				try {
					iterator.next();

				}catch (Exception e) {
					Exception ex = e;
					ex.printStackTrace();
					ErrorLogger.log("WakeLockDataService", ex);
				}
			}
		}
	}

}

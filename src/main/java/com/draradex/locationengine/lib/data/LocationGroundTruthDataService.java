/*
 * Broadcasts each ground-truth location fix to every registered GroundTruthListener, logging any
 * exception a listener throws so the rest still receive the fix. onReset empties and nulls the
 * public listener queue, after which notifyGroundTruth does nothing, and then calls onRelease so
 * subclasses can release their own state.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.logging.ErrorLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *
 * Location ground truth data service broadcasts ground truth
 * locations to its registered listeners.
 *
 */
public abstract class LocationGroundTruthDataService extends MapProcessor {
	public interface GroundTruthListener {
		void onGroundTruth(LocationFix truth);
	}

	public static LocationGroundTruthDataService instance;

	public Queue groundTruthListeners;

	public LocationGroundTruthDataService() {
		groundTruthListeners = new ConcurrentLinkedQueue();
	}

	public final void notifyGroundTruth(LocationFix truth) {
		Queue groundTruthListeners = this.groundTruthListeners;
		if (groundTruthListeners == null) {
			return;
		}

		synchronized (groundTruthListeners) {
			for (Object l : groundTruthListeners) {
				try {
					GroundTruthListener listener = (GroundTruthListener)l;
					listener.onGroundTruth(truth);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.logException("LocationGroundTruthDataService", e);
				}
			}
		}
	}

	@Override
	protected final void onReset() {
		if (groundTruthListeners != null) {
			groundTruthListeners.clear();
			groundTruthListeners = null;
		}
		onRelease();
	}

	/**
	 * Hook called last by onReset; the base version does nothing.
	 */
	protected void onRelease() {
		// nop
	}
}

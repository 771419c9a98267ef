/*
 * Relays proximity changes from the float data service to a requesting feature. A
 * CHECK_PROXIMITY_CHANGE message with payload true joins the service's listener queue, starting
 * the service when this feature heads the queue, and records the sender as consumer. Later
 * messages of that event then reach onEventDisabled, where payload false clears the consumer. Each
 * onProximityChange call notifies the consumer without a payload.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.FloatDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.util.ListUtils;

import java.util.Queue;

/**
 * This class is an integration feature that reports proximity changes via the FloatDataService.
 */
public final class ProximityChangeDetection extends DetectionFeature implements FloatDataService.FloatDataListener {

	FloatDataService proximitySource;

	// //////////////////////////////////////////////////////////////////////////
	// Constructors.
	// //////////////////////////////////////////////////////////////////////////

	public ProximityChangeDetection() {

		proximitySource = FloatDataService.getInstance();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Methods.
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected final void onRelease() {

		if (proximitySource != null) {

			proximitySource.addListener(this);
			proximitySource = null;
		}
	}

	@Override
	protected final void onEventEnabled(DetectionFeature source, DetectionEvent event, Object data) {

		switch (event) {

		case CHECK_PROXIMITY_CHANGE:

			FloatDataService ds = proximitySource;
			if (ds != null && (Boolean) data) {

				// A null queue means the service was reset, so it is not started, but the consumer
				// is still set below.
				Queue queue = ds.listeners;
				if (queue != null) {
					synchronized (queue) {
						// start the source when this listener heads the queue
						if (ListUtils.add(queue, this) && queue.peek() == this) {
							// The service is started only when this feature ends up at the head of
							// the queue; a listener that joins behind others does not start it
							// again.
							ds.start();
						}
					}
				}
				// After this, dispatchEvent routes later CHECK_PROXIMITY_CHANGE messages to
				// onEventDisabled.
				setConsumer(source, event);
			}

			break;
		}
	}

	@Override
	protected final void onEventDisabled(DetectionFeature source, DetectionEvent event, Object data) {

		switch (event) {

		case CHECK_PROXIMITY_CHANGE:

			FloatDataService ds = proximitySource;
			if (ds != null && !((Boolean) data)) {

				// Whether the source stops is left to addListener.
				ds.addListener(this);
				setConsumer(null, null);
			}

			break;
		}
	}

	@Override
	public final void onProximityChange() {

		// notifyConsumer sends nothing when no consumer is set, so changes after a stop are
		// dropped.
		notifyConsumer();
	}

}

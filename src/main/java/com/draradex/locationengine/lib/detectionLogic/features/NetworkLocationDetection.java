/*
 * Runs one network location request at a time. A NETWORK_LOCATION_DETECTION or
 * WIFI_LOCATION_DETECTION message records the sender as consumer, registers for network timeouts
 * and schedules a timeout task. onNetworkLocationData checks each fix against limits for the
 * request type. The first fix within limits is sent to the consumer at once; after three fixes, or
 * on timeout, the best fix so far is sent if it fits, and otherwise the consumer gets
 * NETWORK_LOCATION_DETECTION_TIMEOUT. While a consumer is set, dispatchEvent routes new requests
 * to the empty onEventDisabled, so overlapping requests are dropped.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.models.data.LocationFix;

/**
 * This class is an integration feature that extract location information via the DataService + location detection.
 * 
 */
public final class NetworkLocationDetection extends DetectionFeature
		implements NetworkLocationDataService.NetworkFixListener, NetworkLocationDataService.NetworkTimeoutListener {

	/**
	 * Counts the fixes for the current request. Reaching 3 settles it, and a fix within limits or
	 * the timeout task jumps it straight to 3.
	 */
	int fixCount;
	NetworkLocationDataService networkLocationSource;
	Runnable timeoutTask;
	DelayedDurableThreadPool timeoutThreadPool;

	/**
	 * Best fix so far. It is null before any request and after reset, which makes
	 * onNetworkLocationData return early.
	 */
	LocationFix bestLocation;
	/**
	 * The request's payload. Only later fixes are scored.
	 */
	LocationFix previousLocation;

	// //////////////////////////////////////////////////////////////////////////
	// Constructors.
	// //////////////////////////////////////////////////////////////////////////

	public NetworkLocationDetection() {

		timeoutThreadPool = ThreadPoolRegistry.instance.getDelayedPool("networkLocationDetectTimeoutThreadPool");

		timeoutTask = new Runnable() {

			@Override
			public final void run() {

				stopListening(); // we don't care if it's listening or not, we're timing out
				// Forcing the count to 3 makes the null call below settle the request with the
				// best fix collected.
				fixCount = 3;
				onNetworkLocationData(null);
			}
		};

		networkLocationSource = NetworkLocationDataService.getInstance();
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// Methods.
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected final void onRelease() {

		bestLocation = null;
		previousLocation = null;
		
		if (networkLocationSource != null) {
			
			networkLocationSource.addLocationListener(this);
			networkLocationSource.removeNetworkTimeoutListener(this);
			networkLocationSource = null;
		}
		timeoutTask = null;
		
		if (timeoutThreadPool != null) {
			
			timeoutThreadPool.reset();
			timeoutThreadPool = null;
		}
	}

	@Override
	protected final void onEventEnabled(DetectionFeature source, DetectionEvent event, Object data) {

		switch (event) {

		case NETWORK_LOCATION_DETECTION: // falls through
		case WIFI_LOCATION_DETECTION:

			DelayedDurableThreadPool pool = timeoutThreadPool;
			if (pool == null)
				return; // we were reset

			// A null payload is allowed, and then any fix with a positive timestamp counts as
			// newer.
			previousLocation = (LocationFix) data;

			fixCount = 0;

			// The placeholder holds maximum speed and elapsedNanos values, so the first real fix
			// almost always passes the replace check.
			bestLocation = new LocationFix();
			bestLocation.speed = Double.MAX_VALUE;
			bestLocation.elapsedNanos = Long.MAX_VALUE;

			setConsumer(source, event);
			// Resumes the pool that an earlier stopListening suspended; that suspend cancelled its timeout.
			pool.resume();

			NetworkLocationDataService ds = networkLocationSource;
			pool = timeoutThreadPool;
			Runnable task = timeoutTask;
			if (ds != null && pool != null && task != null) {
				
				ds.removeLocationListener(this);
				ds.addNetworkTimeoutListener(this);
				// If this task runs before stopListening suspends the pool, it settles the request
				// with the best fix so far.
				pool.executeAfter(task, 180000L);
			}
			break;
		}
	}

	/**
	 * Empty: requests that arrive while a consumer is set are dropped.
	 */
	@Override
	protected final void onEventDisabled(DetectionFeature source, DetectionEvent event, Object data) {
	}

	@Override
	public final void onNetworkLocationData(LocationFix locData) {
		
		LocationFix currentLocation = bestLocation;
		DetectionFeature consumer = this.consumer;
		DetectionEvent consumerEvent = this.consumerEvent;
		
		// Calls that arrive with no request running, or after the result was sent, stop here
		// because the consumer is cleared on every outcome.
		if (currentLocation == null || consumer == null || consumerEvent == null)
			return;

		boolean isCoarse = consumerEvent == DetectionEvent.WIFI_LOCATION_DETECTION;

		// WIFI_LOCATION_DETECTION allows 450 and NETWORK_LOCATION_DETECTION allows 1350, with an
		// age limit of 20000 for both. For example, under WIFI_LOCATION_DETECTION a newer fix with
		// a speed field of 600 fails, so it only counts toward three.
		double maxAccuracy = isCoarse ? 450.0 : 1350.0;
		double maxAge = 20000.0;

		if (locData != null) {

			// With no previous location, the difference is the fix's own timestamp.
			long diff = locData.timestamp - (previousLocation != null ? previousLocation.timestamp : 0) ;
			if (diff > 0) { // only fixes newer than the previous location count

				double accuracy = locData.speed;
				long age = locData.elapsedNanos;

				if (accuracy <= maxAccuracy && age <= maxAge) {
					fixCount = 3;
					bestLocation = locData;
				} else {
					// An out-of-limits fix replaces the best one only if its speed is no higher
					// and its elapsedNanos is strictly lower.
					if (accuracy <= currentLocation.speed && age < currentLocation.elapsedNanos)
						bestLocation = locData;

					++fixCount;
				}
			} else
				++fixCount;

		}

		if (fixCount == 3) {

			currentLocation = bestLocation;
			stopListening();

			// A best fix without a positive timestamp ends the request as a timeout.
			if (currentLocation.timestamp > 0) {

				double accuracy = currentLocation.speed;
				long age = currentLocation.elapsedNanos;

				if (accuracy <= maxAccuracy && age <= maxAge) {

					// Cleared before sending, so late calls return early and the next request
					// reaches onEventEnabled again.
					setConsumer(null, null);
					sendToConsumer(consumer, consumerEvent, currentLocation);
				} else {
					onNetworkTimeout();
				}
			} else {
				onNetworkTimeout();
			}
		}
	}

	@Override
	public final void onNetworkTimeout() {

		DetectionFeature consumer = this.consumer;

		// A null consumer means the request already finished, so nothing is sent twice.
		if (consumer != null) {

			stopListening();
			setConsumer(null, null);
			sendToConsumer(consumer, DetectionEvent.NETWORK_LOCATION_DETECTION_TIMEOUT, null);
		}
	}


	final void stopListening() { // stops both timeout and listener at the same time.

		NetworkLocationDataService ds = this.networkLocationSource;
		DelayedDurableThreadPool pool = this.timeoutThreadPool;

		if (ds != null && pool != null) {

			ds.addLocationListener(this);
			ds.removeNetworkTimeoutListener(this);
			// Suspending the pool cancels the pending timeout. The next enable resumes the pool.
			pool.suspend();
		}
	}

}

/*
 * Runs one location request at a time. A LOCATION_DETECTION or COARSE_LOCATION_DETECTION message
 * records the sender as consumer, subscribes to the location data service and schedules a timeout
 * task. Each incoming fix is checked against limits for the request type: the first fix within
 * limits is sent to the consumer at once. After three fixes, or on timeout, the best fix so far is
 * sent if it fits the limits; otherwise the consumer gets LOCATION_DETECTION_TIMEOUT. While a
 * consumer is set, dispatchEvent routes new requests to the empty onEventDisabled, so overlapping
 * requests are dropped.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.models.data.LocationFix;

/**
 * This class is an integration feature that extract location information via the DataService + location detection.
 * 
 */
public final class GpsLocationDetection extends DetectionFeature
		implements LocationDataService.LocationFixListener, LocationDataService.TimeoutListener {

	/**
	 * Counts the fixes received for the current request, and reaching 3 settles it. A fix within
	 * limits sets the count straight to 3, and so does the timeout task.
	 */
	int fixCount;
	LocationDataService gpsLocationSource;
	Runnable timeoutTask;
	DelayedDurableThreadPool timeoutThreadPool;
	/**
	 * Best fix so far. It is null before the first request and after reset, which makes
	 * onLocationUpdate return early.
	 */
	LocationFix bestLocation;
	/**
	 * The request's payload. Only fixes with a later timestamp are scored.
	 */
	LocationFix previousLocation;

	// //////////////////////////////////////////////////////////////////////////
	// Constructors.
	// //////////////////////////////////////////////////////////////////////////

	public GpsLocationDetection() {

		timeoutThreadPool = ThreadPoolRegistry.instance.getDelayedPool("locationDetectTimeoutThreadPool");

		timeoutTask = new Runnable() {

			@Override
			public final void run() {

				stopListening(); // we don't care if it's listening or not, we're timing out
				// Forcing the count to 3 makes the null update settle the request with whatever
				// best fix was collected.
				fixCount = 3;
				onLocationUpdate(null);
			}
		};

		gpsLocationSource = LocationDataService.getInstance();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Methods.
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected final void onRelease() {

		if (gpsLocationSource != null) {
			gpsLocationSource.removeLocationListener(this);
			gpsLocationSource.removeTimeoutListener(this);
			gpsLocationSource = null;
		}

		bestLocation = null;
		previousLocation = null;
		timeoutTask = null;

		if (timeoutThreadPool != null) {
			timeoutThreadPool.reset();
			timeoutThreadPool = null;
		}
	}

	@Override
	public final void onLocationUpdate(LocationFix locData) {

		LocationFix currentLocation = bestLocation;
		DetectionFeature consumer = this.consumer;
		DetectionEvent consumerEvent = this.consumerEvent;
		// Updates that arrive with no request in progress, or after the result was sent, stop here
		// because the consumer was cleared.
		if (currentLocation == null || consumer == null || consumerEvent == null)
			return;

		boolean isCoarse = consumerEvent == DetectionEvent.LOCATION_DETECTION;

		// LOCATION_DETECTION allows 150 and 5000, and COARSE_LOCATION_DETECTION allows 1350 and
		// 20000. For example, under LOCATION_DETECTION a newer fix with a speed field of 120 and
		// elapsedNanos of 3000 passes both limits and is reported at once.
		double maxAccuracy = isCoarse ? 150.0 : 1350.0;
		double maxAge = isCoarse ? 5000.0 : 20000.0;


		if (locData != null) {

			// With no previous location, the difference is the fix's own timestamp, so any
			// positive timestamp counts as newer.
			long diff = locData.timestamp - (previousLocation != null ? previousLocation.timestamp : 0) ;
			if (diff > 0) { // only fixes newer than the previous location count


				double accuracy = locData.speed;
				long age = locData.elapsedNanos;

				if (accuracy <= maxAccuracy && age <= maxAge) {
					fixCount = 3;
					bestLocation = locData;
				} else {
					// A fix outside the limits still replaces the best one if its speed is no
					// higher and its elapsedNanos is strictly lower.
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

					// The consumer is cleared before sending, so later updates return early and
					// the next request reaches onEventEnabled again.
					setConsumer(null, null);
					sendToConsumer(consumer, consumerEvent, currentLocation);
				} else {
					onTimeout();
				}

			} else {
				onTimeout();
			}
		}
	}

	@Override
	public final void onTimeout() {

		DetectionFeature consumer = this.consumer;

		// A null consumer means the request already finished, so a late timeout sends nothing.
		if (consumer != null) {
			stopListening(); // we don't care if it's listening or not, we're
						// timing out
			setConsumer(null, null);
			sendToConsumer(consumer, DetectionEvent.LOCATION_DETECTION_TIMEOUT, null);
		}

	}


	@Override
	protected final void onEventEnabled(DetectionFeature source, DetectionEvent event, Object data) {

		switch (event) {

		case LOCATION_DETECTION: // falls through
		case COARSE_LOCATION_DETECTION:

			DelayedDurableThreadPool pool = timeoutThreadPool;
			if (pool == null)
				return; // we were reset

			// The payload may be null, in which case every fix with a positive timestamp counts as
			// newer.
			previousLocation = (LocationFix) data;

			fixCount = 0;

			// The placeholder holds maximum speed and elapsedNanos values, so the first real fix
			// almost always passes the replace check.
			bestLocation = new LocationFix();
			bestLocation.speed = Double.MAX_VALUE;
			bestLocation.elapsedNanos = Long.MAX_VALUE;

			setConsumer(source, event);
			// Undoes the suspend left by an earlier stopListening, which also cancelled its timeout.
			pool.resume();

			LocationDataService ds = gpsLocationSource;
			pool = timeoutThreadPool;
			Runnable task = timeoutTask;
			if (ds != null && pool != null && task != null) {
				ds.addLocationListener(this);
				ds.addTimeoutListener(this);
				// If the task runs before stopListening suspends the pool, it settles the request
				// with the best fix collected so far.
				pool.executeAfter(task, 180000L);
			}
			break;
		}
	}

	/**
	 * Empty: requests that arrive while a detection holds a consumer are dropped here.
	 */
	@Override
	protected final void onEventDisabled(DetectionFeature source, DetectionEvent event, Object data) {
	}

	/**
	 * Suspending the pool cancels the pending timeoutTask. onEventEnabled resumes the pool.
	 */
	final void stopListening() { // stops both timeout and listener at the same time.

		LocationDataService ds = this.gpsLocationSource;
		DelayedDurableThreadPool pool = this.timeoutThreadPool;

		if (ds != null && pool != null) {

			ds.removeLocationListener(GpsLocationDetection.this);
			ds.removeTimeoutListener(GpsLocationDetection.this);
			pool.suspend();
		}
	}

}

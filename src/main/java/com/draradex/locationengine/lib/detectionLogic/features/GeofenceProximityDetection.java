/*
 * Answers GEOFENCE_PROXIMITY requests by looking up geofences near a location and posting the
 * result back to the requesting feature. The location is the message payload when one is given,
 * otherwise the data service's lastLocation. The reply goes straight to the sender through
 * postMessage instead of through the consumer fields. Because this feature never sets a consumer
 * itself, dispatchEvent routes every request to onEventEnabled.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.GeofenceDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.models.data.LocationFix;

/**
 * This class is an integration feature that looks up geofence proximity for a location via the GeofenceDataService.
 */
public final class GeofenceProximityDetection extends DetectionFeature {

	/**
	 * Set to null by onRelease, and onEventEnabled checks it, so a reset feature ignores requests.
	 */
	GeofenceDataService dataSource;

	// //////////////////////////////////////////////////////////////////////////
	// Constructors.
	// //////////////////////////////////////////////////////////////////////////

	public GeofenceProximityDetection() {
		
		dataSource = GeofenceDataService.getInstance();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Methods.
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected final void onRelease() {

		dataSource = null;
	}

	@Override
	protected final void onEventEnabled(DetectionFeature source, DetectionEvent event, Object data) {

		switch (event) {

		case GEOFENCE_PROXIMITY:

			GeofenceDataService ds = dataSource;
			if (ds != null) {
				// A non-null payload must be a LocationFix. A null payload falls back to the
				// service's last known location.
				LocationFix lastLocation = data != null ? (LocationFix) data : ds.lastLocation;
				
				new StringBuilder("locationData=").append(lastLocation.timestamp)
				.append(", ").append(LocationFix.providerName(lastLocation.provider))
				.append(", ").append(lastLocation.latitude)
				.append(", ").append(lastLocation.longitude)
				.append(", ").append(lastLocation.altitude)
				.append(", ").append(lastLocation.accuracy)
				.append(", ").append(lastLocation.bearing)
				.append(", ").append(lastLocation.speed)
				.append(", ").append(lastLocation.elapsedNanos);
				// The reply carries the same event back, with this feature as sender and
				// findNearby's result as payload.
				source.postMessage(this, event, ds.findNearby(lastLocation));
			}
			
			break;
		}
	}

	/**
	 * Empty, because dispatchEvent only routes here when some other object has set a consumer on
	 * this feature.
	 */
	@Override
	protected final void onEventDisabled(DetectionFeature source, DetectionEvent event, Object data) {
	}

}

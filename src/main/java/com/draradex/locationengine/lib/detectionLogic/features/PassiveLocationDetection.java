/*
 * Forwards each location fix received from the passive location service to the current consumer. A
 * PASSIVE_LOCATION_DETECTION message with payload true, arriving while no consumer is set, records
 * the sender as consumer. From then on dispatchEvent routes that event to onEventDisabled, where
 * payload false clears the consumer. The payload must be a Boolean, because a null one fails on
 * unboxing.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.PassiveLocationService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.models.data.LocationFix;

/**
 * This class is an integration feature that extract location information via the DataService + location detection.
 * 
 */
public final class PassiveLocationDetection extends DetectionFeature implements PassiveLocationService.LocationDataListener {

	PassiveLocationService passiveLocationSource;

	// //////////////////////////////////////////////////////////////////////////
	// Constructors.
	// //////////////////////////////////////////////////////////////////////////

	public PassiveLocationDetection() {

		passiveLocationSource = PassiveLocationService.getInstance();
	}

	@Override
	public final void onLocationData(LocationFix data) {

		// With no consumer set, notifyConsumerWith sends nothing, so fixes that arrive between
		// requests are dropped.
		notifyConsumerWith(data);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Methods.
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected final void onRelease() {

		if (passiveLocationSource != null) {
			passiveLocationSource.addListener(this);
			passiveLocationSource = null;
		}
	}

	@Override
	protected final void onEventEnabled(DetectionFeature source, DetectionEvent event, Object data) {

		switch (event) {
		
		case PASSIVE_LOCATION_DETECTION:

			
			PassiveLocationService ds = passiveLocationSource;
			if(ds != null && (Boolean) data) { //start

				ds.removeListener(this);
				
				// From here on dispatchEvent routes this feature's messages to onEventDisabled
				// until the consumer is cleared.
				setConsumer(source, event);
			}			
			break;
		}
	}

	@Override
	protected final void onEventDisabled(DetectionFeature source, DetectionEvent event, Object data) {

		switch (event) {
		
		case PASSIVE_LOCATION_DETECTION:

			PassiveLocationService ds = passiveLocationSource;
			if(ds != null && !((Boolean) data)) { //stop

				ds.addListener(this);
				
				// Clearing the consumer sends the next start message back to onEventEnabled.
				setConsumer(null, null);
			}			
			break;
		}
	}

}

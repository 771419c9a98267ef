/*
 * Ends a tracking session. On TRACKER_START it registers itself as a route listener of the shared
 * TrackerService, starts the service and records the consumer. Each route update is forwarded to
 * that consumer as TRACKER_UPDATE and is fused into lastTrackerLocation. When an update stays
 * close to the fused location but arrives at least 600000 ms after it, the detector posts
 * TRACKER_END to itself; that handler unregisters the listener, stops the service and passes the
 * end on.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.locationEngine.serviceStates.TrackerService;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.models.data.UrbanCanyonLocation;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.maputils.TileMath;

import java.util.Queue;

final public class TrackerTerminationDetector extends DetectionFeature implements TrackerService.RouteListener
{
	TrackerService serviceStateTracker;
	/**
	 * Fused tracker position, which starts as the first update object and is then mutated in
	 * place; its timestamp is never updated, so it marks when the current fusion run began.
	 */
	UrbanCanyonLocation lastTrackerLocation;
	
	public TrackerTerminationDetector()
	{
		this.serviceStateTracker = TrackerService.getInstance();
	}
	
	@Override
	protected void onRelease()
	{
		// Stops the shared service and drops it, so later start and end events are skipped.
		TrackerService serviceStateTracker = this.serviceStateTracker;
		
		if (serviceStateTracker != null)
		{
			serviceStateTracker.stop(null);

			this.serviceStateTracker = null;				
		}
		
		this.lastTrackerLocation = null;
	}

	
	@Override
	protected void onEventEnabled(DetectionFeature feature, DetectionEvent event, Object content)
	{
		TrackerService serviceStateTracker;
		
		switch (event)
		{		
			case TRACKER_START:
				
				if ((serviceStateTracker = this.serviceStateTracker) != null)
				{
					this.lastTrackerLocation = null;
					
					Queue listeners = serviceStateTracker.routeListeners;
					
					if (listeners != null)
					{
						// The listener queue belongs to TrackerService, so it is locked while this
						// detector adds itself.
						synchronized (listeners)
						{
							ListUtils.add(listeners, this);
						}
					}
				
					serviceStateTracker.start(null);

					setConsumer(feature, event);	
				}
				
				break;
				
			default:
				
				break;
		}
	}

	@Override
	protected void onEventDisabled(DetectionFeature feature, DetectionEvent event, Object content)
	{
		TrackerService serviceStateTracker;
		
		switch (event)
		{
		    case TRACKER_END:

		    	if ((serviceStateTracker = this.serviceStateTracker) != null)
				{	
					Queue listeners = serviceStateTracker.routeListeners;
					
					if (listeners != null)
					{
						synchronized (listeners)
						{
							ListUtils.remove(listeners, this);
						}
					}
					
					serviceStateTracker.stop(null);

					// With the consumer cleared, any later onRouteUpdate call is ignored.
					setConsumer(null, null);
					
					feature.postMessage(feature, event, null);
				}

		    	break;
			
				
			default:
				
				break;
		}
		
	}
	
	@Override
	public void onRouteUpdate(UrbanCanyonLocation scan)
	{
		DetectionFeature consumer;
		
		// Updates that arrive while no consumer is set are neither forwarded nor fused.
		if ((consumer = this.consumer) != null)
		{
			consumer.postMessage(this, DetectionEvent.TRACKER_UPDATE, scan);
			
			{
				LocationFix lastLocationFix;
				
				double latitude1;
				double longitude1;
				double variance1;
				
				double latitude2;
				double longitude2;
				double variance2;
				
				double variance;
				
				double latitude;
				double longitude;
			
				if ((lastLocationFix = this.lastTrackerLocation) == null)
				{
					this.lastTrackerLocation = scan;
				}
				else
				{
					latitude1 = lastLocationFix.latitude;
					longitude1 = lastLocationFix.longitude;
					variance1 = lastLocationFix.speed;
					
					latitude2 = scan.latitude;
					longitude2 = scan.longitude;
					variance2 = scan.speed;
					
					/* a jump beyond the combined uncertainty restarts fusion from the new location */
					
					if (TileMath.haversineDistance(latitude1, longitude1, latitude2, longitude2) / Math.sqrt(variance1 * variance1 + variance2 * variance2)  >= 2)
					{
						this.lastTrackerLocation = null;
						
						this.lastTrackerLocation = scan;
					}
					else
					{
						// Because the fused timestamp stays at the start of the run, staying
						// within range for 600000 ms since fusion began ends tracking.
						if (scan.timestamp - lastLocationFix.timestamp >= 600000)
						{
							postMessage(this, DetectionEvent.TRACKER_END, null);
							
							return;
						}
						
						// Combined uncertainty; for 30 and 40 this is sqrt(1440000/2500) = 24,
						// giving weights 576/900 = 0.64 and 576/1600 = 0.36.
						variance = Math.sqrt(((variance1 * variance1) * (variance2 * variance2)) / (variance1 * variance1 + variance2 * variance2));
						
						/* weight each position by the inverse square of its uncertainty */
						
						latitude = latitude1 * ((variance * variance) / (variance1 * variance1)) + latitude2 * ((variance * variance) / (variance2 * variance2));
						longitude = longitude1 * ((variance * variance) / (variance1 * variance1)) + longitude2 * ((variance * variance) / (variance2 * variance2));
						
						lastLocationFix.latitude = latitude;
						lastLocationFix.longitude = longitude;
						lastLocationFix.speed = variance;
					}
				}
			}
		}
	}
}

/*
 * Watches for the end of a stationary period that another feature starts with STATIONARY_START,
 * and reports STATIONARY_END back to that feature. While waiting, startListening subscribes the
 * proximity, passive location and wifi scan detectors, plus either the wakeup motion detector or a
 * delayed check task. Each trigger first calls stopListening and then either asks
 * significantMotionDetector for an explicit motion check or judges the passive fix itself. A
 * positive check, a motion timeout or a fix too far from the fused position ends the period;
 * otherwise listening resumes. lastCheckTime, the fused position and the last wifi scan are kept
 * between events and reset on each start.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.DataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.detectionLogic.features.PassiveLocationDetection;
import com.draradex.locationengine.lib.detectionLogic.features.ProximityChangeDetection;
import com.draradex.locationengine.lib.detectionLogic.features.SignificantMotionDetector;
import com.draradex.locationengine.lib.detectionLogic.features.WifiScanDetector;
import com.draradex.locationengine.lib.models.data.ExtraData;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.LocationFixUtils;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.maputils.TileMath;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final public class StationaryTerminationDetector extends DetectionFeature
{	
	/**
	 * Holds the entries of the most recent wifi scan, which are compared with the next scan; the
	 * WIFI_SCAN_WAKEUP branch locks on it while replacing its contents, and it is null after
	 * release.
	 */
	Queue wifiScans = new ConcurrentLinkedQueue();

	PassiveLocationDetection passiveLocationDetector;
	ProximityChangeDetection proximityDetector;
	
	/**
	 * wakeupDetector only receives CHECK_SIGNIFICANT_MOTION_WAKEUP subscriptions, while
	 * significantMotionDetector only receives explicit CHECK_SIGNIFICANT_MOTION requests.
	 */
	SignificantMotionDetector wakeupDetector;
	SignificantMotionDetector significantMotionDetector;
	
	/**
	 * Shared delayed pool, resumed on start and suspended on end; it runs stationaryCheckTask only
	 * when the motion service is unavailable.
	 */
	DelayedDurableThreadPool stationaryEndExecutor;

	Runnable stationaryCheckTask;
	
	SignificantMotionDataService motionService;
	WifiScanDataService wifiScanService;
	/**
	 * Used as a reference counter under the tag "DetectTerminationStationary": the check task adds
	 * a reference, and STATIONARY_END or a negative motion check removes one.
	 */
	DataService wakeLock;
	
	WifiScanDetector wifiScanDetector;
	
	/**
	 * lastPassiveLocation is the last accepted passive fix; fusedLocation starts as the first
	 * accepted fix object, and later fixes overwrite its latitude, longitude and speed in place.
	 */
	LocationFix lastPassiveLocation;
	LocationFix fusedLocation;
	
	/**
	 * Time in milliseconds of the last trigger that got past the throttle; it is zero after a
	 * start, so the first trigger always passes the 32000 ms test.
	 */
	long lastCheckTime;
	
	public StationaryTerminationDetector()
	{
		this.stationaryEndExecutor = ThreadPoolRegistry.instance.getDelayedPool("stationaryEndDetectThreadPool");	
		
		// Runs on the delayed pool when no wakeup detector is available. After release, wakeLock is
		// null and the task does nothing.
		this.stationaryCheckTask = new Runnable()
		{
			@Override
			public void run()
			{
				DataService wakeLock = StationaryTerminationDetector.this.wakeLock;
				
				if (wakeLock != null)
				{
					// The reference is taken before the check is posted, so it is held while the
					// motion check runs.
					wakeLock.addReference("DetectTerminationStationary");
				
					StationaryTerminationDetector.this.postMessage(StationaryTerminationDetector.this, DetectionEvent.CHECK_STATIONARY_END, null);
				}
			}
		};
		
		this.passiveLocationDetector = new PassiveLocationDetection();
		this.proximityDetector = new ProximityChangeDetection();
		
		this.significantMotionDetector = new SignificantMotionDetector();
		this.wakeupDetector = new SignificantMotionDetector();

		
		this.wifiScanDetector = new WifiScanDetector();

		this.motionService = SignificantMotionDataService.getInstance();		
		this.wakeLock = DataService.getInstance();
		
		this.wifiScanService = WifiScanDataService.getInstance();
	}
	
	/**
	 * After this every detector, service and task field is null, so startListening and
	 * stopListening return early and the event branches that test those fields do nothing.
	 */
	@Override
	protected void onRelease()
	{
		ProximityChangeDetection detector;
		Queue wifiScans;
		PassiveLocationDetection locationDetector;
		
		this.lastPassiveLocation = null;
		this.fusedLocation = null;
		
		if ((locationDetector = this.passiveLocationDetector) != null)
		{
			locationDetector.reset();
			
			this.passiveLocationDetector = null;
		}
		
		if ((detector = this.proximityDetector) != null)
		{
			detector.reset();
			
			this.proximityDetector = null;
		}
		
		if ((wifiScans = this.wifiScans) != null)
		{
			wifiScans.clear();
			
			this.wifiScans = null;
		}
		
		this.stationaryCheckTask = null;
		
		// The delayed pool is shared by name with the other detectors, so it is only dropped.
		this.stationaryEndExecutor = null;
		
		SignificantMotionDetector motionDetector = this.significantMotionDetector;
		
		if (motionDetector != null)
		{
			motionDetector.reset();
			
			this.significantMotionDetector = null;
		}
		
		SignificantMotionDetector wakeupDetector = this.wakeupDetector;
		
		if (wakeupDetector != null)
		{
			wakeupDetector.reset();
			
			this.wakeupDetector = null;
		}
				
		this.motionService = null;		
		this.wakeLock = null;		
		
		this.wifiScanService = null;
		
		WifiScanDetector scanDetector = this.wifiScanDetector;
		
		if (scanDetector != null)
		{
			scanDetector.reset();
			
			this.wifiScanDetector = null;
		}
	}

	@Override
	protected void onEventEnabled(DetectionFeature feature, DetectionEvent event, Object content)
	{
		switch (event)
		{		
			case STATIONARY_START:
				{
					Queue wifiScans;
					DelayedDurableThreadPool executor;
					
					if ((wifiScans = this.wifiScans) != null && (executor = this.stationaryEndExecutor) != null)
					{
						// Clearing the throttle and the fused state means a new stationary period
						// never compares against fixes or scans from the previous one.
						this.lastCheckTime = 0;
						
						wifiScans.clear();
						
						this.fusedLocation = this.lastPassiveLocation = null;

						// The recorded consumer is the feature that receives the final
						// STATIONARY_END.
						setConsumer(feature, event);
						
						// The pool is suspended when the previous period ended, so it must be
						// resumed before startListening schedules the task.
						executor.resume();
						
						startListening();
					}
				}
				
				break;
			
			default:
				
				break;
		}
	}

	@Override
	protected void onEventDisabled(DetectionFeature feature, DetectionEvent event, Object content)
	{
		SignificantMotionDetector detector;
		
		switch (event)
		{
			// Both triggers share one 32000 ms throttle with the passive and wifi branches; for
			// example, with lastCheckTime 100000, a trigger at 120000 gives 20000 and is dropped.
			case CHECK_PROXIMITY_CHANGE:
			case CHECK_SIGNIFICANT_MOTION_WAKEUP:
				
				if ((detector = this.significantMotionDetector) != null)
				{
					long time;
					
					if ((time = TimeUtils.getTimeMillis()) - this.lastCheckTime > 32000)
					{
						this.lastCheckTime = time;
				
						// Listening stops before the explicit check so that no further triggers
						// arrive while it runs.
						stopListening();

						detector.postMessage(this, DetectionEvent.CHECK_SIGNIFICANT_MOTION, true);
					}
					else
					{
						new StringBuilder().append(event).append(" throttled");
					}
				}
				
				break;
			
			// Posted by the delayed task; it is not throttled and always asks for an explicit
			// motion check.
			case CHECK_STATIONARY_END:
				
				if ((detector = this.significantMotionDetector) != null)
				{
					stopListening();
					
					detector.postMessage(this, DetectionEvent.CHECK_SIGNIFICANT_MOTION, true);
				}
				
				break;
				
			// Reply from significantMotionDetector, where a true Boolean content means motion was
			// seen; the check subscription is turned off first in both cases.
			case CHECK_SIGNIFICANT_MOTION:
				
				{
					DataService wakeLock;
					
					if ((detector = this.significantMotionDetector) != null && (wakeLock = this.wakeLock) != null)
					{
						detector.postMessage(this, DetectionEvent.CHECK_SIGNIFICANT_MOTION, false);
						
						if ((Boolean)content)
						{
							postMessage(this, DetectionEvent.STATIONARY_END, null);
						}
						else
						{
							// With no motion, listening resumes and one reference is dropped under
							// the same tag.
							startListening();
							
							wakeLock.removeReference("DetectTerminationStationary");
						}
					}
				}
				
				break;
				
			case SIGNIFICANT_MOTION_TIMEOUT:
				
				postMessage(this, DetectionEvent.STATIONARY_END, null);

				break;
				
			// Passive fixes pass the shared throttle and must be the first fix or distinct from
			// the last accepted one by LocationFixUtils.isDistinctFix with 32000; after that the
			// filter below decides whether the fix is fused.
			case PASSIVE_LOCATION_DETECTION:
				
				{
					long time;
					
					if ((time = TimeUtils.getTimeMillis()) - this.lastCheckTime > 32000)
					{
						this.lastCheckTime = time;
						
						LocationFix fix;								
						LocationFix lastFix;
						
						long dt;
						double accuracy;
						
						long age;
								
						fix = (LocationFix)content;
						
						if ((lastFix = this.lastPassiveLocation) == null || LocationFixUtils.isDistinctFix(lastFix, fix, 32000))
						{
							// Without a previous fix, dt is the fix timestamp itself, so the dt >
							// 0 test only rejects non-positive timestamps.
							dt = fix.timestamp - (lastFix != null ? lastFix.timestamp : 0);
							// The fix's speed field is used as its uncertainty here and in the
							// fusion below; a fix is kept only if that value is at most 450 and
							// elapsedNanos is at most 20000.
							accuracy = fix.speed;
							age = fix.elapsedNanos;
							
							if (dt > 0 && accuracy <= 450.0 && age <= 20000L)
							{
								stopListening();
								
								{
									double latitude1;
									double longitude1;
									double variance1;
									
									double latitude2;
									double longitude2;
									double variance2;
									
									double variance;
									
									double latitude;
									double longitude;

									// The first accepted fix becomes the fused estimate as is,
									// with no comparison.
									if (this.fusedLocation == null)
									{
										this.fusedLocation = fix;
									}
									else				
									{
										latitude1 = this.fusedLocation.latitude;
										longitude1 = this.fusedLocation.longitude;
										variance1 = this.fusedLocation.speed; 
										
										latitude2 = fix.latitude;
										longitude2 = fix.longitude;
										variance2 = fix.speed;
										
										/* positions too far apart for their uncertainty mean the device has moved */
										
										if (TileMath.haversineDistance(latitude1, longitude1, latitude2, longitude2) / Math.sqrt(variance1 * variance1 + variance2 * variance2) >= 1)
										{
											postMessage(this, DetectionEvent.STATIONARY_END, null);
											
											// Listening has already been stopped, so returning
											// leaves it off and does not store the fix while
											// STATIONARY_END is handled.
											return;
										}

										// Combined uncertainty sqrt(s1²·s2²/(s1²+s2²)); for 20 and
										// 15 this is sqrt(90000/625) = 12, giving weights 144/400
										// = 0.36 and 144/225 = 0.64, which add to 1.
										variance = Math.sqrt(((variance1 * variance1) * (variance2 * variance2)) / (variance1 * variance1 + variance2 * variance2));
										
										/* weight each position by the inverse square of its uncertainty */
										
										latitude = latitude1 * ((variance * variance) / (variance1 * variance1)) + latitude2 * ((variance * variance) / (variance2 * variance2));
										longitude = longitude1 * ((variance * variance) / (variance1 * variance1)) + longitude2 * ((variance * variance) / (variance2 * variance2));
										
										this.fusedLocation.latitude = latitude;
										this.fusedLocation.longitude = longitude;
										this.fusedLocation.speed = variance;
									}
								}
	
								this.lastPassiveLocation = fix;
								
								// Listening resumes only after an accepted fix; a filtered fix
								// leaves the subscriptions as they were.
								startListening();
							}
							else
							{
								new StringBuilder("filtered passive location:elapsedTime=").append(dt).append(",accuracy=").append(accuracy).append(",age=").append(age);
							}
						}
					}
					else
					{
						new StringBuilder().append(event).append(" throttled");
					}
				}
				
				break;
			
			case WIFI_SCAN_WAKEUP:
				
				{
					Queue wifiScans;
					SignificantMotionDetector motionDetector;
					
					wifiScans = this.wifiScans;
					motionDetector = this.significantMotionDetector;
					
					if (wifiScans != null && motionDetector != null)
					{
						long time;
						
						if ((time = TimeUtils.getTimeMillis()) - this.lastCheckTime > 32000)
						{
							this.lastCheckTime = time;
							
							List points;
							int count;
							
							// Content is a list of ExtraData entries from the new scan.
							points = (List)content;
							
							count = points.size();
									
							{
								int hits;
								
								hits = 0;
								
								// time is reused here to count the previous scan entries.
								time = 0;
											
								/* count previous scan entries seen again in the new scan, then replace them */
								
								synchronized(wifiScans)
								{
									int index;
									
									String tag1;
									String tag2;
									
									Iterator scans = wifiScans.iterator();
			
									while (scans.hasNext())
									{	
										ExtraData scan;
										ExtraData scan2;
								
										scan = (ExtraData)scans.next();
										
										if (count > 0)
										{
											// An entry is keyed by its value, or by its name when
											// the value is null or blank; entries with neither key
											// never count as hits.
											if ((tag1 = scan.value) == null || tag1.trim().length() == 0)
											{
												tag1 = scan.name;
											}
											
											if (tag1 != null && tag1.trim().length() > 0)
											{
												for (index = 0; index < count; index++)
												{
													scan2 = (ExtraData)points.get(index); 
													
													if ((tag2 = scan2.value) == null || tag2.trim().length() == 0)
													{
														tag2 = scan2.name;
													}
													
													if (tag1.equals(tag2))
													{
														hits++;
														
														break;
													}
												}
											}
										}
										

										// Every old entry is removed, whether or not it matched,
										// and the new scan is then added, so the queue only ever
										// holds the latest scan.
										scans.remove();
										
										time++;
									}
									
									for (index = 0; index < count; index++)
									{
										wifiScans.add((ExtraData)points.get(index));
									}
								}

								// A check is requested when there was no previous scan, or when at
								// most half of the old entries reappear; for example, 2 of 4 gives
								// 0.5 and triggers it, while 3 of 4 gives 0.75 and does not.
								if (time == 0 || (hits * 1.0) / time <= 0.5)
								{
									stopListening();
										
									motionDetector.postMessage(this, DetectionEvent.CHECK_SIGNIFICANT_MOTION, true);
								}
							}
						}
						else
						{
							new StringBuilder().append(event).append(" throttled");
						}	
					}
				}
				
				break;
				
			
			// Ends the period in this order: stop the subscriptions, suspend the pool, clear the
			// consumer, pass the event on through feature, then drop one reference.
			case STATIONARY_END:
				
				{
					DelayedDurableThreadPool executor;
					DataService wakeLock;
	
					if ((executor = this.stationaryEndExecutor) != null && (wakeLock = this.wakeLock) != null)
					{
						stopListening();
						
						executor.suspend();
	
						setConsumer(null, null);	
					
						feature.postMessage(feature, event, content);
										
						wakeLock.removeReference("DetectTerminationStationary");
					}
				}
				
				break;
				
			default:
				
				break;
		}
	}
	
	/**
	 * Does nothing once any field is null, which is the case after release.
	 */
	private void startListening()
	{
		SignificantMotionDataService motionService;
		SignificantMotionDetector wakeupDetector;
		DelayedDurableThreadPool executor;
		Runnable task;
		ProximityChangeDetection proximityDetector;
		PassiveLocationDetection detector;
		WifiScanDetector wifiScanDetector;
		
		motionService = this.motionService;
		wakeupDetector = this.wakeupDetector;
		executor = this.stationaryEndExecutor;
		task = this.stationaryCheckTask;
		proximityDetector = this.proximityDetector;
		detector = this.passiveLocationDetector;
		wifiScanDetector = this.wifiScanDetector;
		
		if (motionService == null || wakeupDetector == null || executor == null || task == null || proximityDetector == null || detector == null || wifiScanDetector == null)
		{
			return;
		}
		
		/* use the wakeup detector when available, otherwise schedule the delayed check */
		
		if (motionService.isAvailable())
		{
			wakeupDetector.postMessage(this, DetectionEvent.CHECK_SIGNIFICANT_MOTION_WAKEUP, true);
		}
		else
		{
			// Without a wakeup sensor, the delayed task later posts CHECK_STATIONARY_END, which
			// takes the place of the wakeup trigger.
			executor.replace(task);
		}
		
		proximityDetector.postMessage(this, DetectionEvent.CHECK_PROXIMITY_CHANGE, true);
		
		detector.postMessage(this, DetectionEvent.PASSIVE_LOCATION_DETECTION, true);
		
		wifiScanDetector.postMessage(this, DetectionEvent.WIFI_SCAN_WAKEUP, true);
	}
	
	/**
	 * Mirror of startListening: it sends false to each subscription and cancels pending delayed
	 * tasks when the motion service is unavailable.
	 */
	private void stopListening()
	{
		SignificantMotionDataService motionService;
		SignificantMotionDetector wakeupDetector;
		DelayedDurableThreadPool executor;
		ProximityChangeDetection proximityDetector;
		PassiveLocationDetection detector;
		
		WifiScanDetector wifiScanDetector;
		
		motionService = this.motionService;
		wakeupDetector = this.wakeupDetector;
		executor = this.stationaryEndExecutor;
		proximityDetector = this.proximityDetector;
		detector = this.passiveLocationDetector;
		wifiScanDetector = this.wifiScanDetector;
		
		if (motionService == null || wakeupDetector == null || executor == null || proximityDetector == null || detector == null || wifiScanDetector == null)
		{
			return;
		}
		
		if (motionService.isAvailable())
		{
			wakeupDetector.postMessage(this, DetectionEvent.CHECK_SIGNIFICANT_MOTION_WAKEUP, false);		
		}
		else
		{
			executor.cancelAll();
		}
		
		proximityDetector.postMessage(this, DetectionEvent.CHECK_PROXIMITY_CHANGE, false);
		
		detector.postMessage(this, DetectionEvent.PASSIVE_LOCATION_DETECTION, false);
		
		wifiScanDetector.postMessage(this, DetectionEvent.WIFI_SCAN_WAKEUP, false);
	}
}

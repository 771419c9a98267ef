/*
 * Runs a two-state machine that alternates between tracking and stationary detection.
 * TRACKER_START and STATIONARY_START go to their terminators, and TRACKER_END and STATIONARY_END
 * call setState and post the other state's start event. Tracker updates are cast to
 * UrbanCanyonLocation and passed to the engine's passive listeners. Any exception while handling
 * an event returns the controller to TRACKER_STATE and posts TRACKER_START, and a released
 * controller, whose state is null, ignores all events.
 */
package com.draradex.locationengine.lib.detectionLogic.sensorCore;

import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.detectionLogic.termination.StationaryTerminationDetector;
import com.draradex.locationengine.lib.detectionLogic.termination.TrackerTerminationDetector;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;
import com.draradex.locationengine.lib.models.data.UrbanCanyonLocation;

/**
 * This stack dispatches tracker location updates and uses stationary detection
 * and tracker termination as terminators.
 *
 */
public final class InVehicleSensorController extends SensorCoreController {

    /**
     * Terminator for the stationary state.
     */
    StationaryTerminationDetector stationaryTerminator = new StationaryTerminationDetector();
    
    /**
     * Terminator for the tracker state.
     */
    TrackerTerminationDetector trackerTerminator = new TrackerTerminationDetector();
    
    /**
     * Public constructor.
     * 
     * @param engine       The location engine instance.
     */
    public InVehicleSensorController(final LocationEngine engine) {
        // The controller begins in TRACKER_STATE, and TRACKER_START is the message that starts it.
        super("InVehicleLocationProviderSensorCoreController", engine,
              SensorState.TRACKER_STATE, DetectionEvent.TRACKER_START);
    }
    
    /**
     * Release owned resources.
     */
    @Override
    protected final void releaseResources() {
        // Each terminator is reset and its field set to null, so dispatchEvent's null checks stop
        // forwarding events to it after release.
        final StationaryTerminationDetector stationaryTerminator = this.stationaryTerminator;
        if ( stationaryTerminator != null ) {
            stationaryTerminator.reset();
            this.stationaryTerminator = null;
        }
        final TrackerTerminationDetector trackerTerminator = this.trackerTerminator;
        if ( trackerTerminator != null ) {
            trackerTerminator.reset();
            this.trackerTerminator = null;
        }
    }
    
    /**
     * Dispatch an incoming event message.
     * 
     * @param source  The source detection component.
     * @param type    The message type.
     * @param message Optional message content.
     */
    @Override
    protected final void dispatchEvent(final DetectionFeature source,
                                       final DetectionEvent type, final Object message) 
    {
        // A null state means the base class has already released this controller, so the event is
        // dropped.
        final SensorState state = this.state;
        if (state != null) {
            try {
                switch (type) {
                
                case STATIONARY_START: {
                    final DetectionFeature terminator = this.stationaryTerminator;
                    if (terminator != null) {
                        // The stationary terminator receives the event with this controller as
                        // source and no payload.
                        terminator.postMessage(this, type, null);
                    }
                    break;
                }
                   
                case STATIONARY_END: {
                    // Ending stationary always resumes tracking; setState ignores a change to the
                    // same state.
                    setState(SensorState.TRACKER_STATE);
                    postMessage(this, DetectionEvent.TRACKER_START, null);
                    break;
                }
                
                case TRACKER_START: {
                    final DetectionFeature terminator = this.trackerTerminator;
                    if (terminator != null) {
                        // Only the tracker terminator receives TRACKER_START, which is how a
                        // tracking session begins.
                        terminator.postMessage(this, type, null);
                    }
                    break;
                }
                
                case TRACKER_UPDATE: {
                    // The message must be an UrbanCanyonLocation; any other type throws
                    // ClassCastException, which the catch below turns into a tracking restart.
                    dispatchLocation((UrbanCanyonLocation) message);
                    break;
                }
                
                case TRACKER_END: {
                    //
                    // terminate the event by issuing a stationary start
                    //
                    setState(SensorState.STATIONARY_STATE);
                    // Tracking ends by moving to stationary detection, and STATIONARY_END later
                    // leads back into tracking.
                    postMessage(this, DetectionEvent.STATIONARY_START, null);
                    break;
                }
                
                default:
                    break;
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
                // Recovery always restarts tracking, whatever state the exception interrupted.
                setState(SensorState.TRACKER_STATE);
                postMessage(this, DetectionEvent.TRACKER_START, null);
            }
        }
    }
}

package com.draradex.locationengine.lib.detectionLogic.sensorCore;

import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.detectionLogic.termination.ActivityTermination;
import com.draradex.locationengine.lib.detectionLogic.termination.StationaryTerminationDetector;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;

import java.util.TreeSet;

/**
 * This stack listens for activity transitions and uses them as input to its
 * terminators for determining end of activity.  It also uses stationary
 * detection for ending the activity.
 *
 */
public final class ActivitySensorController extends SensorCoreController {
    /**
     * Terminator for the activity state.
     */
    ActivityTermination activityTerminator = new ActivityTermination();
    
    /**
     * Terminator for the stationary state.
     */
    StationaryTerminationDetector stationaryTerminator = new StationaryTerminationDetector();
    
    /**
     * Public constructor.
     * 
     * @param engine The location engine instance.
     */
    public ActivitySensorController(final LocationEngine engine) {
        // The controller starts in ACTIVITY_STATE, and ACTIVITY_START is the event that starts it.
        super("ActivitySensorCoreController", engine, SensorState.ACTIVITY_STATE,
              DetectionEvent.ACTIVITY_START);
    }
    
    /**
     * Release owned resources.
     */
    @Override
   protected final void releaseResources() {
        // Each terminator is reset and then cleared. dispatchEvent skips cleared terminators, so
        // later start events reach nothing.
        final ActivityTermination activityTerminator = this.activityTerminator;
        if ( activityTerminator != null ) {
            activityTerminator.reset();
            this.activityTerminator = null;
        }
        final StationaryTerminationDetector stationaryTerminator = this.stationaryTerminator;
        if ( stationaryTerminator != null ) {
            stationaryTerminator.reset();
            this.stationaryTerminator = null;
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
        final SensorState state = this.state;
        // After release the state is null, so every event is ignored.
        if (state != null) {
            try {
                // Cycle: ACTIVITY_START runs the activity terminator. ACTIVITY_END moves to
                // STATIONARY_STATE and posts STATIONARY_START, which runs the stationary
                // terminator. STATIONARY_END returns to ACTIVITY_STATE and posts ACTIVITY_START.
                switch (type) {
                
                case STATIONARY_START: {
                    final DetectionFeature terminator = this.stationaryTerminator;
                    if (terminator != null) {
                        terminator.postMessage(this, type, null);
                    }
                    break;
                }
                
                case STATIONARY_END: {
                    // The state is set before the start event is posted, so it already matches the
                    // terminator that runs next.
                    setState(SensorState.ACTIVITY_STATE);
                    postMessage(this, DetectionEvent.ACTIVITY_START, null);
                    break;
                }
                
                case ACTIVITY_START: {
                    final DetectionFeature terminator = this.activityTerminator;
                    if (terminator != null) {
                        terminator.postMessage(this, type, null);
                    }
                    break;
                }
                
                // The message must be a TreeSet. Anything else throws ClassCastException and lands
                // in the catch below.
                case ACTIVITY_DATA_UPDATE: {
                    //
                    //  update the engine
                    //
                    final TreeSet activities = (TreeSet) message;
                    final LocationEngine engine = this.engine;
                    if (engine != null) {
                        engine.notifyActivityUpdate(activities);
                    }
                    break;
                }
                
                case ACTIVITY_END: {
                    //
                    //  issue a stationary start to terminate the event
                    //
                    setState(SensorState.STATIONARY_STATE);
                    postMessage(this, DetectionEvent.STATIONARY_START, null);
                    break;
                }
                
                default:
                    break;
                }
            }
            catch (final Exception e) {
                // Any failure, including a bad message cast, puts the controller back in
                // ACTIVITY_STATE and restarts the activity cycle.
                e.printStackTrace();
                setState(SensorState.ACTIVITY_STATE);
                postMessage(this, DetectionEvent.ACTIVITY_START, null);
            }
        }    
    }
}

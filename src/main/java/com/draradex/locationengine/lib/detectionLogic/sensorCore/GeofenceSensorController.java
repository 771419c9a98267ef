/*
 * Runs a state machine that cycles among geofence, geofence-orbit and stationary states. Each
 * start event goes to the terminator for that state, and each end event calls setState and posts
 * the next start event, so control loops through the terminators. Ingress and egress locations go
 * to the engine's passive listeners and also update the list of entered geofence keys stored in
 * the engine property "ingressGeofenceKeys". Any exception while handling an event returns the
 * controller to GEOFENCE_STATE and posts GEOFENCE_START. After release the base class sets state
 * to null, and dispatchEvent then ignores every event.
 */
package com.draradex.locationengine.lib.detectionLogic.sensorCore;

import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.detectionLogic.termination.GeofenceOrbitTermination;
import com.draradex.locationengine.lib.detectionLogic.termination.GeofenceTermination;
import com.draradex.locationengine.lib.detectionLogic.termination.StationaryTerminationDetector;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;
import com.draradex.locationengine.lib.locationEngine.support.PropertyStore;
import com.draradex.locationengine.lib.models.data.BufferedLocation;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.models.data.GeofenceId;
import com.draradex.locationengine.lib.util.PairListParser;
import com.draradex.locationengine.lib.util.PairListSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

/**
 * This stack listens for geofence ingress and egress transitions and uses them as input to its
 * terminators for managing the state of the controller.  It uses stationary detection as well.  
 *
 */
public final class GeofenceSensorController extends SensorCoreController {
    /**
     * Terminator for the geofence state.
     */
    GeofenceTermination geofenceTerminator = new GeofenceTermination();
    
    /**
     * Terminator for the geofence orbit state.
     */
    GeofenceOrbitTermination orbitTerminator = new GeofenceOrbitTermination();
    
    /**
     * Terminator for the stationary state.
     */
    StationaryTerminationDetector stationaryTerminator = new StationaryTerminationDetector();
    
    /**
     * Public constructor.
     * 
     * @param engine The location engine instance.
     */
    public GeofenceSensorController(final LocationEngine engine) {
        // The controller begins in GEOFENCE_STATE and uses GEOFENCE_START as its start message.
        super("GeofenceSensorCoreController", engine, SensorState.GEOFENCE_STATE,
              DetectionEvent.GEOFENCE_START);
    }
    
    /**
     * Release owned resources.
     */
    @Override
    protected final void releaseResources() {
        // Each terminator is reset and then its field is set to null, so the null checks in
        // dispatchEvent stop forwarding events to it.
        final GeofenceTermination geofenceTerminator = this.geofenceTerminator;
        if ( geofenceTerminator != null ) {
            geofenceTerminator.reset();
            this.geofenceTerminator = null;
        }
        final GeofenceOrbitTermination orbitTerminator = this.orbitTerminator;
        if ( orbitTerminator != null ) {
            orbitTerminator.reset();
            this.orbitTerminator = null;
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
        // A null state means the controller was released, and in that case no event is handled.
        final SensorState state = this.state;
        if (state != null) {
            // Bad message payloads, such as a non-BufferedLocation on the location events, throw
            // inside this try and reach the catch below, which restarts the geofence cycle.
            try {
                switch (type) {
                case STATIONARY_START: {
                    final DetectionFeature terminator = this.stationaryTerminator;
                    if (terminator != null) {
                        // The stationary terminator gets the event with this controller as source
                        // and no payload.
                        terminator.postMessage(this, type, null);
                    }
                    break;
                }
                 
                case STATIONARY_END: {
                    // Leaving stationary brings the controller back to the geofence state.
                    // setState ignores a change to the same state or one made after release.
                    setState(SensorState.GEOFENCE_STATE);
                    postMessage(this, DetectionEvent.GEOFENCE_START, null);
                    break;
                }
                
                case GEOFENCE_START: {
                    final DetectionFeature terminator = this.geofenceTerminator;
                    if (terminator != null) {
                        terminator.postMessage(this, type, null);
                    }
                    break;
                }
                
                case GEOFENCE_INGRESS_LOCATION: {
                    final BufferedLocation buffer = 
                        (BufferedLocation) message;
                    // Listeners receive the location before the stored ingress keys are updated.
                    dispatchLocation(buffer);
                    addIngressGeofences(buffer);
                    break;
                }
               
                case GEOFENCE_EGRESS_LOCATION: {
                    final BufferedLocation buffer = 
                        (BufferedLocation) message;
                    dispatchLocation(buffer);
                    // An egress location removes the breached geofences' keys after the listeners
                    // are told.
                    removeIngressGeofences(buffer);
                    break;
                }
                
                case GEOFENCE_PASSIVE_LOCATION: {
                    final BufferedLocation buffer = 
                        (BufferedLocation) message;
                    // Passive locations only reach the listeners; they leave the stored keys
                    // unchanged.
                    dispatchLocation(buffer);
                    break;
                }
                
                case GEOFENCE_END: {
                    // A plain geofence end hands control to stationary detection.
                    setState(SensorState.STATIONARY_STATE);
                    postMessage(this, DetectionEvent.STATIONARY_START, null);
                    break;
                }
                
                case GEOFENCE_END_ORBIT: {
                    // An orbit end moves the controller to the orbit state instead of stationary,
                    // and the posted start goes to the orbit terminator.
                    setState(SensorState.GEOFENCE_ORBIT_STATE);
                    postMessage(this, DetectionEvent.GEOFENCE_ORBIT_START, null);
                    break;
                }
                
                case GEOFENCE_ORBIT_START: {
                    final DetectionFeature terminator = this.orbitTerminator;
                    if (terminator != null) {
                        terminator.postMessage(this, type, null);
                    }
                    break;
                }
                
                case GEOFENCE_ORBIT_END_STATIONARY: {
                    //
                    //  issue a stationary start to terminate the event
                    //
                    setState(SensorState.STATIONARY_STATE);
                    // From orbit, going stationary leads into the same stationary start as a plain
                    // geofence end.
                    postMessage(this, DetectionEvent.STATIONARY_START, null);
                    break;
                }
                
                case GEOFENCE_ORBIT_END: {
                    setState(SensorState.GEOFENCE_STATE);
                    // A finished orbit with no stationary result goes back to the geofence
                    // terminator.
                    postMessage(this, DetectionEvent.GEOFENCE_START, null);
                    break;
                }
                
                default:
                    break;
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
                // Recovery always resets to the geofence state, whatever the state was when the
                // exception occurred.
                setState(SensorState.GEOFENCE_STATE);
                postMessage(this, DetectionEvent.GEOFENCE_START, null);
            }
        }
    }
    
    /**
     * Remove geofence ID's from the engine properties.
     * 
     * @param buffer The buffered location object
     */
    private void removeIngressGeofences(final BufferedLocation buffer) 
    {
        final LocationEngine engine = this.engine;
        // Nothing is stored unless both the engine and its property store are present.
        final PropertyStore properties = engine != null ? engine.engineSupport : null;
        if ((engine != null) && (properties != null)) {
            final Queue<GeofenceBreach> queue = buffer.queue;
            // An empty or missing breach queue leaves the stored keys untouched.
            if ((queue != null) && (queue.peek() != null)) {
                int count = 0;
                String pairString = properties.getProperty("ingressGeofenceKeys");
                List pairs = 
                    (pairString != null) ? PairListParser.parse(pairString) : null;
                if (pairs != null) {
                    count = pairs.size();
                }
                if (count > 0) {
                    int removed = 0;
                    // Each breach removes at most one matching stored key because of the break.
                    // For example, stored keys A, B, C with breaches B, D remove B, find no match
                    // for D, and store A, C with removed equal to 1.
                    for (final GeofenceBreach breach : queue) {
                        final GeofenceId id = breach.geofence.getKey();
                        final Iterator iterator = pairs.iterator();
                        while (iterator.hasNext()) {
                            final GeofenceId tmp = (GeofenceId) iterator.next();
                            if (id.equals(tmp)) {
                                iterator.remove();
                                ++removed;
                                break;
                            }
                        }
                    }
                    // The property is rewritten only when at least one key was removed.
                    if (removed > 0) {
                        pairString = PairListSerializer.toPairString(pairs);
                        properties.setProperty("ingressGeofenceKeys", pairString);
                    }
                }            
            }
        }
    }
    
    /**
     * Add geofence ID's to the engine properties.
     * 
     * @param buffer The buffered location object
     */
    private void addIngressGeofences(final BufferedLocation buffer) 
    {
        final LocationEngine engine = this.engine;
        // Keys are recorded only when the engine and its property store both exist.
        final PropertyStore properties = engine != null ? engine.engineSupport : null;
        if ((engine != null) && (properties != null)) {
            final Queue<GeofenceBreach> queue = buffer.queue;
            if ((queue != null) && (queue.peek() != null)) {
                String pairString = properties.getProperty("ingressGeofenceKeys");
                List pairs = 
                    (pairString != null) ? PairListParser.parse(pairString) : null;
                // With no stored keys yet, the list starts empty so that every breached key is
                // added.
                if (pairs == null) {
                    pairs = new ArrayList<>();
                }
                int added = 0;
                for (final GeofenceBreach breach : queue) {
                    final GeofenceId id = breach.geofence.getKey();
                    int count = 0;
                    // The list size is read again for each breach, so keys added for earlier
                    // breaches count as duplicates. For example, stored A with breaches A, B, B
                    // gives A then B, with added equal to 1.
                    for (int i = 0, n = pairs.size(); i < n; ++i) {
                        final GeofenceId tmp = (GeofenceId) pairs.get(i);
                        if (id.equals(tmp)) {
                            ++count;
                            break;
                        }
                    }
                    // count serves as a found flag, 0 or 1, so a key already in the list is never
                    // stored twice.
                    if (count == 0) {
                        ++added;
                        pairs.add(id);
                    }
                }
                // The property is rewritten only when at least one new key was added.
                if (added > 0) {
                    pairString = PairListSerializer.toPairString(pairs);
                    properties.setProperty("ingressGeofenceKeys", pairString);
                }            
            }
        }
    }
}

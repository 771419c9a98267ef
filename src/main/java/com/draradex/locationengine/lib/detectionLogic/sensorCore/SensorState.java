package com.draradex.locationengine.lib.detectionLogic.sensorCore;

/**
 * The possible sensor states.
 *
 */
public enum SensorState {
    /**
     * Waiting for activity to end.
     */
    ACTIVITY_STATE,
    
    /**
     * In a geofence orbit.
     */
    GEOFENCE_ORBIT_STATE,
    
    /**
     * In a geofence.
     */
    GEOFENCE_STATE,
    
    /**
     * Waiting for stationary to end.
     */
    STATIONARY_STATE,
    
    /**
     * Tracking in a vehicle.
     */
    TRACKER_STATE,    
}

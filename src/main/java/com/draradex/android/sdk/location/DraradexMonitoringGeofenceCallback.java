package com.draradex.android.sdk.location;

/**
 * Answers monitoringGeofence: whether the geofence with the given id is monitored.
 */
public interface DraradexMonitoringGeofenceCallback {

    void onMonitoringGeofenceCallback(String id, Boolean monitoring);
}

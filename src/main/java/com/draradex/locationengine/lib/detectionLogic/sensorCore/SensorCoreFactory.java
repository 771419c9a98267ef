package com.draradex.locationengine.lib.detectionLogic.sensorCore;

import com.draradex.locationengine.lib.locationEngine.LocationEngine;

/**
 * Abstraction for instantiating sensor core controller instances.
 * 
 *
 */
public interface SensorCoreFactory {
    /**
     * Factory method which must create instances.
     * 
     * @param engine  The engine handle.
     * @return The instance.
     */
    SensorCoreController create(final LocationEngine engine);
}

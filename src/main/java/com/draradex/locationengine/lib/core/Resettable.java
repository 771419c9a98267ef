/*
 * A single reset operation, shared by GeofenceManager and MapProcessor.
 */
package com.draradex.locationengine.lib.core;

public interface Resettable {
    public abstract void reset();
}

package com.draradex.locationengine.lib.detectionLogic.sensorCore;

import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.logging.ErrorLogger;

import java.util.Iterator;
import java.util.Queue;

/**
 * Base class for all sensor core controllers.
 * 
 *
 */
public abstract class SensorCoreController extends DetectionFeature
{
    /**
     * The controller name.
     */
    String controllerName;
    
    /**
     * The current state of this sensor stack.
     */
    SensorState state;
    
    /**
     * The location engine instance.
     */
    LocationEngine engine;
    
    /**
     * The message which should be posted to trigger the start of this sensor controller.
     */
    public DetectionEvent startMessage;
    
    /**
     * Public constructor.
     * 
     * @param controllerName The name.
     * @param engine         The location engine.
     * @param state          The initial state.
     * @param startMessage   The start message.
     */
    public SensorCoreController(final String controllerName,
                                final LocationEngine engine,
                                final SensorState state,
                                final DetectionEvent startMessage)
    {
        this.controllerName = controllerName;
        this.engine = engine;
        // The initial state must be non-null. setState never changes a null state, and
        // dispatchEvent ignores every event while it is null.
        this.state = state;
        this.startMessage = startMessage;
    }
    
    /**
     * Dispatch the location to the engine.
     * 
     * @param location The location.
     */
    protected final void dispatchLocation(final LocationFix location) {
        final LocationEngine engine = this.engine;
        if (engine != null) {            
            final Queue<LocationEngine.DataUpdateCallback> listeners = engine.passiveListeners;
            if (listeners != null) {
                // Listeners are called while the engine's queue is locked. A callback that waits
                // on another thread needing the same lock would stall dispatch.
                synchronized (listeners) {
                    if (listeners.peek() != null) {
                        final Iterator<LocationEngine.DataUpdateCallback> iterator =
                            listeners.iterator();
                        while (iterator.hasNext()) {
                            try {
                                final LocationEngine.DataUpdateCallback listener = 
                                    iterator.next();
                                // Each listener receives itself as the first argument.
                                listener.onDataUpdate(listener, location);
                            }
                            catch (final Exception e) {
                                // A failing listener is logged, and the remaining listeners are
                                // still called.
                                e.printStackTrace();
                                ErrorLogger.log("LocationEngine", e);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Overridden to release resources.
     */
    @Override
    protected final void onRelease() {
        // The fields are cleared before releaseResources runs, so subclass overrides must not rely
        // on engine, state or controllerName.
        this.controllerName = null;
        this.engine = null;
        this.state = null;
        this.startMessage = null;
        releaseResources();
    }
    
    /**
     * Override this to release resources.
     */
    protected void releaseResources() {
    }
    
    /**
     * Enable and disable are final no-ops here. Controllers react only through dispatchEvent.
     */
    @Override
    protected final void onEventEnabled(final DetectionFeature source, final DetectionEvent type,
        final Object message)
    {
    }
    
    @Override
    protected final void onEventDisabled(final DetectionFeature source, final DetectionEvent type,
        final Object message)
    {
    }    
       
    /**
     * Set the state of this sensor core.
     * 
     * @param state The new state.
     */
    protected final void setState(final SensorState state) {
        final SensorState old = this.state;
        final String name = this.controllerName;
        // The state changes only while the current state and the name are set and the new state
        // differs. After release, calls are ignored.
        if ((old != null) && (name != null) && (old != state)) {
            this.state = state;
        }
    }
}

package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.mockData.data.MockBatteryDataService;
import com.draradex.logging.ErrorLogger;
import com.draradex.logging.LogHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Service with battery charging data.
 */
public abstract class BatteryDataService extends MapProcessor {

    /**
     * flag indicating whether the user is charging their phone
     */
    Boolean charging;

    /**
     * single instance
     */
    static BatteryDataService instance;

    /**
     * listeners
     */
    Queue listeners = new ConcurrentLinkedQueue<>();

    /**
     * pending charge state
     */
    Boolean pendingState;

    /**
     * Returns a singleton instance, a mock one when mock data is used.
     */
    public static BatteryDataService getInstance() {

        // Once set, the same instance is returned on every call.
        if (instance != null) {

            return instance;
        }

        if (MockSensorSettings.useMockData) {
            /*
             * mock processor
             */

            return setInstance(new MockBatteryDataService());
        }

        // This is null unless mock data is on or setInstance was called.
        return null;
    }

    /**
     * Sets the singleton instance and installs a log handler bound to it.
     */
    public static BatteryDataService setInstance(BatteryDataService instance) {

        BatteryDataService.instance = instance;

        // Every call replaces the global LogHandler with one bound to the new instance.
        LogHandler.instance = new BatteryLogHandler(instance);

        return BatteryDataService.instance;
    }

    /**
     * Returns the current state of whether the phone is being charged.
     */
    protected abstract boolean isCharging();

    /**
     * Called at the end of {@link #onReset()}. Does nothing by default.
     */
    protected void onRelease() {
    }

    /**
     * Sets whether the phone is being charged.
     */
    public final void setCharging(boolean charging) {

        // After onReset, listeners is null, so charging is left unchanged too.
        final Queue listeners = this.listeners;
        if (listeners == null) {

            return;
        }

        /*
         * only broadcast change if something has changed
         */

        if (this.charging == null || this.charging != charging) {

            /*
             * charging is null until the first value is set
             */

            this.charging = charging;

            synchronized (listeners) {

                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {

                    try {

                        // A listener that throws is logged and the loop continues.
                        iterator.next();

                    } catch (Exception ex) {

                        ex.printStackTrace();
                        ErrorLogger.log("BatteryDataService", ex);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onReset() {

        pendingState = null;
        // charging goes back to null, so the next recorded value counts as a change.
        charging = null;

        if (listeners != null) {

            listeners.clear();
            listeners = null;
        }

        // Subclass cleanup runs last, after the shared state is cleared.
        onRelease();
    }

    /**
     * Sets the current charging state, then calls {@link #onStart(Map)}.
     */
    @Override
    public final void start(Map parameters) {

        // The current charging state is recorded before onStart runs, so onStart can read it.
        setCharging(isCharging());

        onStart(parameters);
    }

    /**
     * Log handler bound to a battery data service.
     */
    static final class BatteryLogHandler extends LogHandler {

        BatteryDataService service;

        BatteryLogHandler(BatteryDataService service) {

            this.service = service;
        }
    }

}

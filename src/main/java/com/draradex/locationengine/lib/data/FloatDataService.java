/*
 * Keeps one nullable Float value and a concurrent queue of FloatDataListener objects behind a
 * shared instance, which getInstance fills with a MockFloatDataService only when
 * MockSensorSettings.useMockData is set and otherwise leaves null. start and onReset both clear
 * the value. onReset also clears and drops the queue, then calls the onRelease hook.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.mockData.data.MockFloatDataService;
import com.draradex.locationengine.lib.util.ListUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class FloatDataService extends MapProcessor {
    public static FloatDataService instance;

    public static FloatDataService getInstance() {
        if (instance != null) {
            return instance;
        }

        if (MockSensorSettings.useMockData) {
            instance = new MockFloatDataService();
            return instance;
        }

        return null;
    }

    public Float value;

    public Queue listeners = new ConcurrentLinkedQueue();

    @Override
    protected final void onReset() {
        value = null;

        if (listeners != null) {

            listeners.clear();
            this.listeners = null;
        }

        onRelease();
    }

    protected void onRelease() {

    }

    public final void addListener(FloatDataListener listener) {
        Queue listeners = this.listeners;

        if (listeners != null) {
            synchronized (listeners) {
                // Takes the listener out of the queue and calls stop only when that leaves it
                // empty; e.g. with queue [A], passing A makes peek return null and stop runs,
                // while with [A, B] nothing stops.
                if (ListUtils.remove(listeners, listener) && listeners.peek() == null) {
                    stop();
                }
            }
        }
    }

    @Override
    public final void start() {
        this.value = null;

        onStart(null);
    }

    public interface FloatDataListener {
        void onProximityChange();
    }
}

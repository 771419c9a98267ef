/*
 * Fans accelerometer and gyroscope samples out to SensorSampleListener objects and tells
 * SensorLifecycleListener objects when the service starts or stops, behind a shared instance that
 * is a MockSensorDataService when mock data is on and null otherwise. Subclasses supply the
 * hardware checks and call the protected broadcast methods. hasAccelerometer and hasGyroscope ask
 * the subclass once and cache the answer in a Boolean. stop(Map) calls onStop, empties the
 * sample-listener queue and then notifies lifecycle listeners. onReset forgets the cached answers,
 * clears and nulls every queue and calls onRelease, after which start, stop and the broadcasts all
 * return early.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.mockData.data.MockSensorDataService;
import com.draradex.locationengine.lib.models.data.SensorSample;
import com.draradex.locationengine.lib.models.data.SingleSample;
import com.draradex.logging.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SensorDataService extends MapProcessor {
    public static SensorDataService instance;

    public static SensorDataService getInstance() {
        if (instance != null) {
            return instance;
        }

        if (MockSensorSettings.useMockData) {
            instance = new MockSensorDataService();
            return instance;
        }

        return null;
    }

    Queue rawListeners = new ConcurrentLinkedQueue();

    public Queue sensorListeners = new ConcurrentLinkedQueue();

    /**
     * null means not yet asked; hasAccelerometer fills it on the first call and onReset puts it
     * back to null, so the next call asks the subclass again.
     */
    Boolean sensorAvailable;

    Boolean gyroscopeAvailable;

    Queue lifecycleListeners = new ConcurrentLinkedQueue();

    public Boolean pressureAvailable;

    protected abstract boolean isAccelerometerAvailable();

    /**
     * isAccelerometerAvailable and isGyroscopeAvailable are called only from the has methods, at
     * most once each between resets.
     */
    protected abstract boolean isGyroscopeAvailable();

    protected abstract boolean isPressureAvailable();

    public final boolean hasAccelerometer() {
        if (sensorAvailable == null) {
            sensorAvailable = isAccelerometerAvailable();
        }

        return sensorAvailable;
    }

    /**
     * Same caching as hasAccelerometer, kept in gyroscopeAvailable.
     */
    public final boolean hasGyroscope() {
        if (gyroscopeAvailable == null) {
            gyroscopeAvailable = isGyroscopeAvailable();
        }

        return gyroscopeAvailable;
    }

    @Override
    protected final void onReset() {
        sensorAvailable = null;
        gyroscopeAvailable = null;
        pressureAvailable = null;

        if (rawListeners != null) {

            rawListeners.clear();
            this.rawListeners = null;
        }

        if (sensorListeners != null) {

            sensorListeners.clear();
            this.sensorListeners = null;
        }
        if (lifecycleListeners != null) {

            lifecycleListeners.clear();
            lifecycleListeners = null;
        }
        onRelease();

    }

    protected void onRelease() {

    }

    /**
     * After reset lifecycleListeners is null, so start does nothing. Lifecycle listeners get onSensorLifecycleChange
     * on both start and stop.
     */
    @Override
    public final void start(Map context) {
        Queue lifecycleListeners = this.lifecycleListeners;

        if (lifecycleListeners != null) {
            onStart(context);

            // Lifecycle listeners hear about the start only after onStart has returned, each under
            // the queue's monitor in its own try.
            synchronized (lifecycleListeners) {
                for (SensorLifecycleListener lifecycleListener : (Queue<SensorLifecycleListener>) lifecycleListeners) {
                    try {
                        lifecycleListener.onSensorLifecycleChange();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.log("SensorDataService", e);
                    }
                }
            }
        }
    }

    @Override
    public final void stop(Map context) {
        Queue sensorListeners = this.sensorListeners;
        Queue lifecycleListeners = this.lifecycleListeners;

        // Needs both queues, so after onReset it returns without calling onStop.
        if (sensorListeners == null || lifecycleListeners == null) {
            return;
        }

        onStop(context);
        // Sample listeners are dropped after onStop and before the lifecycle callbacks, so they
        // must register again after a restart; lifecycle listeners stay registered.
        sensorListeners.clear();

        synchronized (lifecycleListeners) {
            for (SensorLifecycleListener lifecycleListener : (Queue<SensorLifecycleListener>) lifecycleListeners) {
                try {
                    lifecycleListener.onSensorLifecycleChange();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("SensorDataService", e);
                }
            }
        }
    }

    protected void broadcastAccelData(SensorSample sample) {
        new StringBuilder("broadcasting accel data = ").append(sample.valueX).append(", ").append(sample.valueY)
            .append(", ").append(sample.valueZ).append(", ").append(sample.timestamp);

        Queue sensorListeners = this.sensorListeners;
        Queue rawListeners = this.rawListeners;

        // Both queues must be present even though only sensorListeners receive the sample; with
        // rawListeners null the accelerometer sample reaches no one.
        if (sensorListeners == null || rawListeners == null) {
            return;
        }

        synchronized (sensorListeners) {
            // Each listener is called under the queue's monitor in its own try, so one that throws
            // is logged and the loop goes on to the next.
            for (SensorSampleListener sensorListener : (Queue<SensorSampleListener>) sensorListeners) {
                try {
                    sensorListener.onAccelSample(sample);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("SensorDataService", e);
                }
            }
        }

        // raw listeners are only walked through, not notified
        synchronized (rawListeners) {
            Iterator iterator = rawListeners.iterator();

            while (iterator.hasNext()) {
                try {
                    iterator.next();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("SensorDataService", e);
                }
            }
        }
    }

    protected void broadcastGyroData(SensorSample sample) {
        new StringBuilder("broadcasting gyro data = ").append(sample.valueX).append(", ").append(sample.valueY)
            .append(", ").append(sample.valueZ).append(", ").append(sample.timestamp);

        Queue sensorListeners = this.sensorListeners;
        Queue rawListeners = this.rawListeners;

        if (sensorListeners == null || rawListeners == null) {
            return;
        }

        synchronized (sensorListeners) {
            for (SensorSampleListener sensorListener : (Queue<SensorSampleListener>) sensorListeners) {
                try {
                    sensorListener.onGyroSample(sample);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("SensorDataService", e);
                    // we want to notify all other listeners even if one of them threw an exception
                }
            }
        }

        // raw listeners are only walked through, not notified
        synchronized (rawListeners) {
            Iterator iterator = rawListeners.iterator();

            while (iterator.hasNext()) {
                try {
                    iterator.next();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("SensorDataService", e);
                }
            }
        }
    }

    protected void broadcastPressure(SingleSample pressure) {
        Queue sensorListeners = this.sensorListeners;
        Queue rawListeners = this.rawListeners;

        // Same early return as the other broadcasts when either queue is null.
        if (sensorListeners == null || rawListeners == null) {
            return;
        }

        // pressure is not passed on to any listener
        synchronized (sensorListeners) {
            for (SensorSampleListener sensorListener : (Queue<SensorSampleListener>) sensorListeners) {
                try {
                    new StringBuilder("broadcasting to ").append(sensorListener.getClass().getName());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("SensorDataService", e);
                    // we want to notify all other listeners even if one of them threw an exception
                }
            }
        }

        synchronized (rawListeners) {
            Iterator iterator = rawListeners.iterator();

            while (iterator.hasNext()) {
                try {
                    iterator.next();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("SensorDataService", e);
                }
            }
        }
    }

    /**
     * Both callbacks run on the thread that called the broadcast method while it holds the
     * sensorListeners monitor, so a slow callback delays every listener after it.
     */
    public interface SensorSampleListener {
        void onAccelSample(SensorSample sample);

        void onGyroSample(SensorSample sample);
    }

    public interface SensorLifecycleListener {
        void onSensorLifecycleChange();
    }
}

/*
 * Decides from 15-sample accelerometer windows whether the device is moving and reports each
 * decision to SignificantMotionListener objects, with a timeout that ends a session when no window
 * completes in time. onStart and onStop switch on the context entry type. significantMotion holds
 * a DataService reference, clears the window, turns the sensor on and schedules timeoutRunnable,
 * while significantMotionWakeUp only turns the wake-up sensor on or off. removeMotionListener
 * starts the significantMotion session when the first listener goes in and addMotionListener stops
 * it when the last one leaves; the timeout does that removal for every listener before notifying
 * timeout listeners. onReset nulls all state, after which the listener methods, onStart, onStop
 * and onAccelData return early.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.machineLearning.FeatureExtractor;
import com.draradex.locationengine.lib.mockData.data.MockSignificantMotionDataService;
import com.draradex.locationengine.lib.models.data.SensorSample;
import com.draradex.locationengine.lib.models.data.SensorSampleList;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.logging.ErrorLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SignificantMotionDataService extends MapProcessor {
    public static SignificantMotionDataService instance;

    public static SignificantMotionDataService getInstance() {
        if (instance != null) {
            return instance;
        }

        if (MockSensorSettings.useMockData) {
            instance = new MockSignificantMotionDataService();
            return instance;
        }

        return null;
    }

    /**
     * Caches isWakeUpSupported, not isSignificantMotionSupported, for isAvailable; onReset sets it
     * back to null so the subclass is asked again.
     */
    Boolean available;

    SensorSampleList accelWindow = new SensorSampleList();

    Queue motionListeners = new ConcurrentLinkedQueue();

    Queue timeoutListeners = new ConcurrentLinkedQueue();

    public Queue wakeUpListeners = new ConcurrentLinkedQueue();

    Runnable timeoutRunnable;

    DelayedDurableThreadPool timeoutThreadPool = ThreadPoolRegistry.instance
        .getDelayedPool("significantMotionTimeoutThreadPool");

    DataService wakeLock;

    public Boolean sensorOn;

    public SignificantMotionDataService() {
        super();

        // on timeout, drop every motion listener and notify the timeout listeners
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Queue motionListeners = SignificantMotionDataService.this.motionListeners;
                Queue timeoutListeners = SignificantMotionDataService.this.timeoutListeners;

                // After onReset either queue is null and the timeout does nothing.
                if (motionListeners == null || timeoutListeners == null) {
                    return;
                }

                synchronized (motionListeners) {
                    for (SignificantMotionListener motionListener : (Queue<SignificantMotionListener>) motionListeners) {
                        // addMotionListener re-enters this monitor and removes the listener while
                        // the weakly consistent iterator keeps walking; removing the last one
                        // triggers stop with type significantMotion.
                        SignificantMotionDataService.this.addMotionListener(motionListener);
                    }
                }

                synchronized (timeoutListeners) {
                    for (SignificantMotionTimeoutListener timeoutListener : (Queue<SignificantMotionTimeoutListener>) timeoutListeners) {
                        try {
                            timeoutListener.onSignificantMotionTimeout();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.log("SignificantMotionDataService", e);
                        }
                    }
                }
            }
        };

        // If DataService.getInstance returns null here, onStart and onStop return early for both
        // types.
        wakeLock = DataService.getInstance();
    }

    public final boolean isAvailable() {
        if (available == null) {
            available = isWakeUpSupported();
        }

        return available;
    }

    protected abstract boolean isSignificantMotionSupported();

    protected abstract boolean isWakeUpSupported();

    @Override
    protected final void onReset() {
        sensorOn = null;
        available = null;

        accelWindow = null;

        if (motionListeners != null) {
            motionListeners.clear();
            this.motionListeners = null;
        }

        if (timeoutListeners != null) {
            timeoutListeners.clear();
            this.timeoutListeners = null;
        }

        if (wakeUpListeners != null) {
            wakeUpListeners.clear();
            this.wakeUpListeners = null;
        }

        timeoutRunnable = null;

        if (timeoutThreadPool != null) {
            timeoutThreadPool.reset();
            this.timeoutThreadPool = null;
        }

        wakeLock = null;

        onRelease();
    }

    protected void onRelease() {

    }

    /**
     * A null context, or a type that matches neither value, does nothing.
     */
    @Override
    protected final void onStart(Map context) {
        DataService wakeLock = this.wakeLock;
        SensorSampleList accelWindow = this.accelWindow;
        DelayedDurableThreadPool timeoutThreadPool = this.timeoutThreadPool;
        Runnable timeoutRunnable = this.timeoutRunnable;

        if (wakeLock == null || accelWindow == null || timeoutThreadPool == null || timeoutRunnable == null) {
            return;
        }

        String type = context == null ? null : (String)context.get("type");

        // A wake-up request is dropped when isAvailable is false, before any sensor call.
        if ("significantMotionWakeUp".equals(type) && !isAvailable()) {
            return;
        }

        if ("significantMotion".equals(type)) {
            // Each significantMotion start adds a reference under this tag that only a
            // significantMotion onStop removes.
            wakeLock.addReference("SignificantMotionDataService");

            // Discards a partial window left from an earlier session, so the first decision uses
            // only fresh samples.
            accelWindow.samples.clear();

            enableSensor();

            timeoutThreadPool.resume();
            // Schedules the timeout 20000 after the pool resumes; the first completed window
            // cancels it in broadcastMotion, and nothing reschedules it before the next
            // significantMotion start.
            timeoutThreadPool.executeAfter(timeoutRunnable, 20000);
        }
        else if ("significantMotionWakeUp".equals(type)) {
            enableWakeUpSensor();
        }
    }

    protected abstract void enableSensor();

    protected abstract void enableWakeUpSensor();

    @Override
    protected final void onStop(Map context) {
        DataService wakeLock = this.wakeLock;
        DelayedDurableThreadPool timeoutThreadPool = this.timeoutThreadPool;
        Queue motionListeners = this.motionListeners;

        if (timeoutThreadPool == null || motionListeners == null || wakeLock == null) {
            return;
        }

        String type = context == null ? null : (String)context.get("type");

        // Reverses the significantMotion start: sensor off, pool suspended, listeners cleared
        // directly so addMotionListener and stop are not re-entered, reference released.
        if ("significantMotion".equals(type)) {
            disableSensor();

            timeoutThreadPool.suspend();
            motionListeners.clear();
            wakeLock.removeReference("SignificantMotionDataService");
        }
        else if ("significantMotionWakeUp".equals(type)) {
            disableWakeUpSensor();
        }
    }

    protected abstract void disableSensor();

    protected abstract void disableWakeUpSensor();

    public final void addMotionListener(SignificantMotionListener motionListener) {
        Queue motionListeners = this.motionListeners;

        if (motionListeners != null) {
            synchronized (motionListeners) {

                // Removing the last motion listener stops only the significantMotion session; e.g.
                // with [A], passing A builds a one-entry context with type significantMotion and
                // calls stop, while with [A, B] nothing stops.
                if (ListUtils.remove(motionListeners, motionListener) && motionListeners.peek() == null) {
                    HashMap context = new HashMap(1);
                    context.put("type", "significantMotion");

                    stop(context);
                }
            }
        }
    }

    public final void addWakeUpListener(WakeUpListener wakeUpListener) {
        Queue wakeUpListeners = this.wakeUpListeners;

        if (wakeUpListeners != null) {
            synchronized (wakeUpListeners) {

                // Same pattern for wake-up listeners, stopping with type significantMotionWakeUp,
                // which onStop answers with disableWakeUpSensor alone.
                if (ListUtils.remove(wakeUpListeners, wakeUpListener) && wakeUpListeners.peek() == null) {
                    HashMap context = new HashMap(1);
                    context.put("type", "significantMotionWakeUp");

                    stop(context);
                }
            }
        }
    }

    public final void removeTimeoutListener(SignificantMotionTimeoutListener timeoutListener) {
        Queue timeoutListeners = this.timeoutListeners;

        if (timeoutListeners != null) {
            synchronized (timeoutListeners) {
                ListUtils.remove(timeoutListeners, timeoutListener);
            }
        }
    }

    public final void removeMotionListener(SignificantMotionListener motionListener) {
        Queue motionListeners = this.motionListeners;

        if (motionListeners != null) {
            synchronized (motionListeners) {

                // Starts the significantMotion session only when the new listener is at the head,
                // as when the queue was empty before the call.
                if (ListUtils.add(motionListeners, motionListener) && motionListeners.peek() == motionListener) {
                    HashMap context = new HashMap(1);
                    context.put("type", "significantMotion");

                    start(context);
                }
            }
        }
    }

    public final void addTimeoutListener(SignificantMotionTimeoutListener timeoutListener) {
        Queue timeoutListeners = this.timeoutListeners;

        if (timeoutListeners != null) {
            synchronized (timeoutListeners) {
                ListUtils.add(timeoutListeners, timeoutListener);
            }
        }
    }

    public void onAccelData(SensorSample accelData) {
        SensorSampleList accelWindow = this.accelWindow;

        if (accelWindow != null) {
            // The window is cleared each time it reaches 15, so every decision uses only the
            // samples added since the previous one.
            accelWindow.addSample(accelData);

            // once 15 samples are collected, decide whether the device moved significantly
            if (accelWindow.samples.size() == 15) {
                FeatureExtractor extractor;
                double absAccelX;
                double absAccelY;
                double absAccelZ;

                extractor = new FeatureExtractor(accelWindow);

                absAccelX = extractor.getFeature(13);
                absAccelY = extractor.getFeature(14);
                absAccelZ = extractor.getFeature(15);

                // Any one of the three features above 0.7 marks motion; e.g. 0.2, 0.9, 0.1 gives
                // true, while 0.7, 0.7, 0.7 gives false because the test is strict.
                broadcastMotion(accelWindow, absAccelX > .7 || absAccelY > .7 || absAccelZ > .7);

                // The same list object was handed to listeners, so clearing it here empties what
                // they got; a listener that needs the samples later must copy them during
                // onMotionUpdate.
                accelWindow.samples.clear();
            }
        }
    }

    private void broadcastMotion(SensorSampleList accelWindow, boolean active) {
        DelayedDurableThreadPool timeoutThreadPool = this.timeoutThreadPool;
        Queue motionListeners = this.motionListeners;

        if (timeoutThreadPool != null && motionListeners != null) {
            // Every completed window cancels the pending timeout, whether it reports motion or
            // not.
            timeoutThreadPool.cancelAll();

            synchronized (motionListeners) {
                for (SignificantMotionListener motionListener : (Queue<SignificantMotionListener>) motionListeners) {
                    try {
                        motionListener.onMotionUpdate(accelWindow, active);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.log("SignificantMotionDataService", e);
                    }
                }
            }
        }
    }

    public interface SignificantMotionListener {
        void onMotionUpdate(SensorSampleList window, boolean active);
    }

    public interface SignificantMotionTimeoutListener {
        void onSignificantMotionTimeout();
    }

    public interface WakeUpListener {
        void onWakeUp();
    }
}

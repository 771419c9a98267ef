package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.DurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.core.ActivityRecognizer;
import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.core.Resettable;
import com.draradex.locationengine.lib.models.data.SensorSample;
import com.draradex.locationengine.lib.models.data.SensorSampleList;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service running activity recognition on accelerometer and gyroscope samples.
 */
public final class ActivityDataService extends MapProcessor implements SensorDataService.SensorSampleListener {

    /**
     * accelerometer data
     */
    SensorSampleList accelBuffer;

    /**
     * flag indicating that accelerometer data has arrived
     */
    boolean accelReceived;

    /**
     * single instance
     */
    public static ActivityDataService instance;

    /**
     * activity recognizer
     */
    ActivityRecognizer recognizer;

    /**
     * gyroscope data
     */
    SensorSampleList gyroBuffer;

    /**
     * flag indicating that gyroscope data has arrived
     */
    boolean gyroReceived;

    /**
     * reusable activity recognition tasks
     */
    Queue taskPool = new ConcurrentLinkedQueue<>();

    /**
     * thread pool used for activity recognition tasks
     */
    DurableThreadPool updatePool;

    /**
     * thread pool calling activity listener timeouts
     */
    DelayedDurableThreadPool timeoutPool;

    /**
     * activity listeners
     */
    public Queue activityListeners = new ConcurrentLinkedQueue<>();

    /**
     * timeout listeners
     */
    public Queue timeoutListeners = new ConcurrentLinkedQueue<>();

    /**
     * task removing the activity listeners and notifying the timeout listeners
     */
    Runnable timeoutTask = new Runnable() {

        @Override
        public final void run() {

            // Fields are read into locals because onReset nulls them. A run that comes after a
            // reset returns here.
            final Queue activities = activityListeners;
            final Queue timeouts = timeoutListeners;
            if (activities == null || timeouts == null) {
                return;
            }

            /*
             * Remove all the activity listeners first;
             */
            synchronized (activities) {

                // ConcurrentLinkedQueue iterators tolerate removal during the loop.
                // removeActivityListener takes this same lock again, which Java allows. Removing
                // the last listener calls stop(), so the service stops before the timeout
                // listeners are told.
                for (ActivityListener listener : (Queue<ActivityListener>) activities) {

                    removeActivityListener(listener);
                }
            }
            /*
             * then notify the timeout listeners
             */
            synchronized (timeouts) {

                // Timeout listeners stay registered and are notified in queue order.
                Iterator iterator = timeouts.iterator();
                while (iterator.hasNext()) {
                    // A listener that throws is logged and skipped, so the rest are still
                    // notified.
                    try {
                        TimeoutListener listener = (TimeoutListener) iterator.next();

                        listener.onActivityTimeout();
                    } catch (Exception ex) {

                        ex.printStackTrace();
                        ErrorLogger.log("ActivityDataService", ex);
                    }
                }
            }
        }
    };

    /**
     * the time after which activity data must be available
     */
    long nextSampleTime;

    /**
     * holds the data service
     */
    DataService wakeLock;

    /**
     * holds the sensor data service
     */
    SensorDataService sensors;

    /**
     * default constructor
     */
    public ActivityDataService() {

        // Both pools come from the shared registry by name. onReset resets and drops them, and
        // after that onStart returns early.
        updatePool = ThreadPoolRegistry.instance.
                getThreadPool("activityUpdateThreadPool");

        timeoutPool = ThreadPoolRegistry.instance.
                getDelayedPool("activityUpdateTimeoutThreadPool");

        recognizer = ActivityRecognizer.getInstance();
        sensors = SensorDataService.getInstance();
        wakeLock = DataService.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAccelSample(SensorSample data) {

        // The buffer is null before onStart and after onReset, so samples that arrive then are
        // dropped.
        final SensorSampleList samples = accelBuffer;
        if (samples == null) {

            return;
        }

        samples.addSample(data);

        // Only the first sample past nextSampleTime schedules a recognition. Later ones are just
        // buffered until scheduleRecognition clears the flag.
        if (data.timestamp > nextSampleTime && !accelReceived) {

            accelReceived = true;
            scheduleRecognition();
        }
    }

    /**
     * Releases the pools, buffers, tasks and listeners.
     */
    @Override
    protected final void onReset() {

        // Each field is nulled so that late callbacks and tasks hit their null guards and return.
        recognizer = null;

        if (updatePool != null) {

            updatePool.reset();
            updatePool = null;
        }

        accelBuffer = null;
        gyroBuffer = null;

        if (taskPool != null) {

            // reset() clears each pooled task's service reference. A task still running on the
            // update pool is not in this queue. When it finishes it finds taskPool null and is not
            // pooled again.
            synchronized (taskPool) {

                Iterator iterator = taskPool.iterator();
                while (iterator.hasNext()) {

                    RecognitionTask task = (RecognitionTask) iterator.next();
                    task.reset();

                    iterator.remove();
                }
            }

            taskPool = null;
        }

        if (activityListeners != null) {

            activityListeners.clear();
            activityListeners = null;
        }

        if (timeoutListeners != null) {

            timeoutListeners.clear();
            timeoutListeners = null;
        }

        // With timeoutTask null, onStart returns early.
        timeoutTask = null;

        if (timeoutPool != null) {

            timeoutPool.reset();
            timeoutPool = null;
        }

        sensors = null;
        wakeLock = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onGyroSample(SensorSample data) {

        final SensorSampleList samples = gyroBuffer;
        if (samples == null) {

            return;
        }

        samples.addSample(data);

        // Same rule as onAccelSample. When a gyroscope exists, both flags must be set before a
        // window is scheduled.
        if (data.timestamp > nextSampleTime && !gyroReceived) {

            gyroReceived = true;
            scheduleRecognition();
        }
    }

    /**
     * Called on thread start.
     *
     * @param parameters map parameters to use
     */
    @Override
    protected final void onStart(Map parameters) {

        SensorDataService sensors = this.sensors;

        final DataService wakeLock = this.wakeLock;
        final DurableThreadPool updatePool = this.updatePool;
        final DelayedDurableThreadPool timeoutPool = this.timeoutPool;
        final Runnable timeoutTask = this.timeoutTask;

        if (sensors == null || wakeLock == null || updatePool == null || timeoutPool == null
                || timeoutTask == null) {

            return;
        }

        // Without an accelerometer nothing starts: no reference is added, no pool is resumed and
        // no timeout is scheduled.
        final boolean hasAccelerometer = sensors.hasAccelerometer();
        if (!hasAccelerometer) {

            return;
        }

        wakeLock.addReference("ActivityDataService");

        /*
         * Initializing in case the Activity recognizer is not initialized already
         */

        ActivityRecognizer recognizer = this.recognizer;

        if (sensors != null && recognizer != null) {

            // The gyroscope is used only when both sensors are present.
            recognizer.useGyro = sensors.hasAccelerometer() && sensors.hasGyroscope();

            final AtomicInteger readyState = recognizer.readyState;
            final ActivityRecognizer.ActivityHandler handler = recognizer.handler;

            // The handler is posted to only while readyState is 0.
            if (readyState != null && handler != null && readyState.get() == 0) {

                handler.post(0, null);
            }

            // The first window ends getWindowMs() + 200 ms from now. For example, at time T with
            // a window length of 1000, the first window covers T+200 to T+1200.
            nextSampleTime = TimeUtils.getTimeMillis() + recognizer.getWindowMs() + 200;
        }

        /*
         * New buffers, then register for sensor samples
         */

        sensors = this.sensors;
        if (sensors != null) {

            accelBuffer = new SensorSampleList();

            if (sensors.hasGyroscope()) {

                gyroBuffer = new SensorSampleList();
            }

            // The flags are cleared so that the first sample past nextSampleTime triggers a
            // recognition.
            accelReceived = false;
            gyroReceived = false;

            final Queue sensorListeners = sensors.sensorListeners;
            if (sensorListeners != null) {

                synchronized (sensorListeners) {

                    // the first listener starts the sensor service
                    if (ListUtils.add(sensorListeners, this) && sensorListeners.peek() == this) {

                        // The sensor service starts only when this is the head of the queue after
                        // the add, that is, when the queue held no earlier listener.
                        sensors.start();
                    }
                }
            }
        }

        /*
         * Activity pools resumed, timeouts set up
         */

        updatePool.resume();
        // The pools are resumed before the timeout is scheduled on timeoutPool.
        timeoutPool.resume();

        // If no activity is dispatched within 20000 ms, timeoutTask drops all activity listeners
        // and notifies the timeout listeners. dispatchActivity cancels this timeout.
        timeoutPool.executeAfter(timeoutTask, 20000);
    }

    /**
     * Called on thread stop.
     *
     * @param parameters map parameters to use
     */
    @Override
    protected final void onStop(Map parameters) {

        final SensorDataService sensors = this.sensors;
        final DurableThreadPool updatePool = this.updatePool;
        final DelayedDurableThreadPool timeoutPool = this.timeoutPool;
        final Queue activities = activityListeners;
        final DataService wakeLock = this.wakeLock;

        if (sensors == null || updatePool == null || timeoutPool == null || activities == null
                || wakeLock == null) {

            return;
        }

        /*
         * remove sensor data listener, the last one stops the sensor service
         */

        final Queue sensorListeners = sensors.sensorListeners;
        if (sensorListeners != null) {

            synchronized (sensorListeners) {

                // The sensor service stops only when this removal leaves the queue empty.
                if (ListUtils.remove(sensorListeners, this) && sensorListeners.peek() == null) {

                    sensors.stop();
                }
            }
        }

        /*
         * Activity pools suspended, timeouts stopped.
         */

        updatePool.suspend();
        // Timeout listeners are kept across stop. Only the activity listeners are cleared below.
        timeoutPool.suspend();

        /*
         * Clear all listeners;
         */

        activities.clear();

        // This balances the addReference made in onStart.
        wakeLock.removeReference("ActivityDataService");
    }

    /**
     * Removes an activity recognition listener; stops the service when none is left.
     *
     * @param listener listener to remove
     */
    public final void removeActivityListener(ActivityDataService.ActivityListener listener) {

        final Queue listeners = activityListeners;
        if (listeners != null) {

            synchronized (listeners) {

                // Removal and the emptiness check share one lock, so of two concurrent removals
                // only one sees the queue empty and calls stop().
                if (ListUtils.remove(listeners, listener) && listeners.peek() == null) {

                    stop();
                }
            }
        }
    }

    /**
     * Dispatches the new state to all registered listeners.
     *
     * @param activity the activity state identified
     */
    protected final void dispatchActivity(TreeSet activity) {

        DelayedDurableThreadPool timeoutPool = this.timeoutPool;
        Queue activityListeners = this.activityListeners;
        if (timeoutPool == null || activityListeners == null) {

            // After onReset, activities are no longer dispatched.
            return;
        }

        /*
         *  Activity is available, no more timeouts needed.
         */

        timeoutPool.cancelAll();

        /*
         * broadcast the new parameters
         */

        synchronized (activityListeners) {

            // This runs on the update pool thread that finished the RecognitionTask. A listener
            // that throws is logged and the others are still notified.
            Iterator iterator = activityListeners.iterator();
            while (iterator.hasNext()) {

                try {
                    ((ActivityListener) iterator.next()).onActivityRecognized(activity);

                } catch (Exception ex) {

                    ex.printStackTrace();
                    ErrorLogger.log("ActivityDataService", ex);
                }
            }
        }
    }

    /**
     * Schedules an activity detection task if both accelerometer and gyroscope
     * values (if necessary) have arrived.
     */
    private void scheduleRecognition() {

        final SensorDataService sensors = this.sensors;
        final ActivityRecognizer recognizer = this.recognizer;
        final SensorSampleList accelBuffer = this.accelBuffer;
        final Queue taskPool = this.taskPool;
        final DurableThreadPool updatePool = this.updatePool;

        if (sensors == null || recognizer == null || accelBuffer == null || taskPool == null
                || updatePool == null) {

            // Any missing part, as after onReset, means no window is scheduled.
            return;
        }

        // This serializes the accelerometer and gyroscope callbacks, so one window is scheduled
        // per pair of flags.
        synchronized (this) {

            /*
             * gyroscope samples must also be here, if they are needed for recognition
             */
            if (accelReceived && (!sensors.hasGyroscope() || gyroReceived)) {

                final SensorSampleList gyroBuffer = this.gyroBuffer;

                /*
                 * Remove all data older than the recognition window.
                 */

                long oldestTime = nextSampleTime - recognizer.getWindowMs();

                // Samples older than the window start are dropped. For example, with
                // nextSampleTime 5000 and a window length of 1000, samples before 4000 are removed.
                accelBuffer.removeBefore(oldestTime);

                if (gyroBuffer != null) {

                    gyroBuffer.removeBefore(oldestTime);
                }

                StringBuilder message = new StringBuilder();

                message.append("accelSize=").append(accelBuffer.samples.size());

                if (gyroBuffer != null) {

                    message.append(", gyroSize=").append(gyroBuffer.samples.size());
                }

                /*
                 * A task is taken from the pool or created if one is not available.
                 */
                RecognitionTask task;
                // Only this locked block takes tasks from the pool, while finished tasks only add
                // to it. So remove() cannot find the queue empty after peek() saw a task.
                if (taskPool.peek() != null) {

                    task = (RecognitionTask) taskPool.remove();
                } else {

                    task = new RecognitionTask(this);
                }

                // Each task gets the samples up to the window end.
                task.accelSamples = accelBuffer.filterUntil(nextSampleTime);
                task.gyroSamples = (gyroBuffer != null) ? gyroBuffer.filterUntil(nextSampleTime)
                        : null;

                /*
                 * Recognition runs on the update pool.
                 */
                updatePool.execute(task);

                /*
                 * Next recognition one second later.
                 */
                nextSampleTime += 1000;

                /*
                 * The flags indicating that accelerometer and gyroscope data has arrived are
                 * reset.
                 */
                accelReceived = false;
                // nextSampleTime advanced by a fixed 1000 ms, not to the current time. After a gap
                // in samples, each new accelerometer (and gyroscope) pair schedules another window
                // until nextSampleTime catches up. When the window length exceeds 1000, consecutive
                // windows overlap.
                gyroReceived = false;
            }
        }
    }

    /**
     * Classifier output listener.
     */
    public interface ActivityListener {

        /**
         * Called when the activity state is recognized.
         */
        void onActivityRecognized(TreeSet recognizedActivity);
    }

    /**
     * Classifier timeout listener.
     */
    public interface TimeoutListener {

        /**
         * Called when activity state has not been recognized after the specified timeout.
         */
        void onActivityTimeout();
    }

    /**
     * Single activity recognition task using particular sensor data, run on
     * the update pool and reused afterwards.
     */
    static final class RecognitionTask implements Resettable, Runnable {

        /**
         * Holds the reference to the owner
         */
        ActivityDataService service;

        /**
         * accelerometer samples to recognize
         */
        SensorSampleList accelSamples;

        /**
         * gyroscope samples to recognize, may be null
         */
        SensorSampleList gyroSamples;

        /**
         * default constructor
         */
        RecognitionTask(ActivityDataService service) {

            /*
             * must only be set at the time of creation, use reset() to clear
             */

            this.service = service;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void reset() {

            // With service null, run() does nothing and the task is never pooled again.
            service = null;
            accelSamples = null;
            gyroSamples = null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void run() {

            final ActivityDataService service = this.service;

            ActivityRecognizer recognizer = (service != null) ? service.recognizer : null;

            SensorSampleList accelSamples = this.accelSamples;

            // If the service was reset or no samples were set, the task is neither run nor
            // returned to the pool.
            if (service != null && recognizer != null && accelSamples != null) {

                long started = TimeUtils.getTimeMillis();

                TreeSet activity = recognizer.recognize(accelSamples, gyroSamples);

                // A null result dispatches nothing, but the task is still returned to the pool.
                if (activity != null) {

                    long ended = TimeUtils.getTimeMillis();

                    service.dispatchActivity(activity);
                }

                /*
                 * return this task to the pool
                 */
                final Queue taskPool = (service != null) ? service.taskPool : null;
                // taskPool is null after onReset, so tasks that finish after a reset are dropped.
                if (taskPool != null) {

                    // Sample references are cleared so that a pooled task does not keep old
                    // samples alive.
                    this.accelSamples = null;
                    this.gyroSamples = null;

                    taskPool.add(this);
                }
            }
        }
    }
}

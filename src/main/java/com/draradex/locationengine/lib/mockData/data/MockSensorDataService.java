/*
 * Replays recorded accelerometer, gyroscope and pressure samples from the shared playback state.
 * Each stream has its own delayed thread pool and its own self-rescheduling task. onStart drops
 * samples already behind the playback clock and runs every task at once. Each run broadcasts the
 * sample under its cursor, advances, and queues itself for the next sample's playback time. The
 * availability checks report a stream only when its recorded list has samples. onStop suspends the
 * three pools together, and onRelease resets them and clears every field.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.mockData.MockPlaybackState;
import com.draradex.locationengine.lib.models.data.SingleSample;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Map;

public final class MockSensorDataService extends SensorDataService {

    /**
     * Captured from MockPlaybackState.current in the constructor; its accel, gyro and pressure
     * indexes are the three cursors.
     */
    MockPlaybackState mockState;
    DelayedDurableThreadPool accelThreadPool;
    DelayedDurableThreadPool gyroThreadPool;
    DelayedDurableThreadPool pressureThreadPool;
    Runnable accelTask;
    Runnable gyroTask;
    Runnable pressureTask;

    public MockSensorDataService() {
        mockState = MockPlaybackState.current;
        ThreadPoolRegistry threadPoolReg = ThreadPoolRegistry.instance;
        // Each stream takes its pool from the registry under a separate name.
        accelThreadPool = threadPoolReg.getDelayedPool("mockAccelThreadPool");
        gyroThreadPool = threadPoolReg.getDelayedPool("mockGyroThreadPool");
        pressureThreadPool = threadPoolReg.getDelayedPool("mockPressureThreadPool");
        accelTask = new Runnable() {

            @Override
            public void run() {
                try {
                    // Locals are taken once per run; after onRelease clears the fields, the task
                    // neither sends nor reschedules.
                    MockPlaybackState state = mockState;
                    DelayedDurableThreadPool threadPool = accelThreadPool;
                    if (state != null && threadPool != null) {
                        if (state.accelIndex.get() < state.accelData.samples.size()) {
                            // The sample is fetched through getSampleOffset with the cursor and
                            // timeOffset, then the cursor moves on so the next run sees the
                            // following sample.
                            broadcastAccelData(state.accelData.getSampleOffset(state.accelIndex.get(), state.timeOffset));
                            state.advanceAccelIndex();
                        }
                        if (state.accelIndex.get() < state.accelData.samples.size()) {
                            // The next delay is the sample's timestamp minus offset minus now,
                            // e.g. 6020 - 5000 - 1000 = 20 ms; once the list is exhausted the task
                            // is not requeued.
                            threadPool.executeAfter(this, state.accelData.getSample(state.accelIndex.get()).timestamp - state.timeOffset - TimeUtils.getTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("MockSensorDataService", e);
                }
            }

        };
        gyroTask = new Runnable() {

            @Override
            public void run() {
                try {
                    MockPlaybackState state = mockState;
                    DelayedDurableThreadPool threadPool = gyroThreadPool;
                    if (state != null && threadPool != null) {
                        if (state.gyroIndex.get() < state.gyroData.samples.size()) {
                            // Gyroscope playback follows the accelerometer pattern with its own
                            // cursor and pool.
                            broadcastGyroData(state.gyroData.getSampleOffset(state.gyroIndex.get(), state.timeOffset));
                            state.advanceGyroIndex();
                        }
                        if (state.gyroIndex.get() < state.gyroData.samples.size()) {
                            threadPool.executeAfter(this, state.gyroData.getSample(state.gyroIndex.get()).timestamp - state.timeOffset - TimeUtils.getTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("MockSensorDataService", e);
                }
            }

        };
        pressureTask = new Runnable() {
            @Override
            public void run() {
                try {
                    MockPlaybackState state = mockState;
                    DelayedDurableThreadPool threadPool = pressureThreadPool;
                    if (state != null && threadPool != null) {
                        if (state.pressureIndex.get() < state.pressureData.samples.size()) {
                            // Builds a new SingleSample from the stored one and shifts that
                            // object's timestamp, e.g. 6500 with offset 5000 becomes 1500.
                            SingleSample sample = new SingleSample((SingleSample) state.pressureData.samples.get(state.pressureIndex.get()));
                            sample.timestamp -= state.timeOffset;
                            broadcastPressure(sample);
                            state.advancePressureIndex();
                        }
                        if (state.pressureIndex.get() < state.pressureData.samples.size()) {
                            threadPool.executeAfter(this, state.pressureData.getSample(state.pressureIndex.get()).timestamp - state.timeOffset - TimeUtils.getTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("MockSensorDataService", e);
                }
            }
        };
    }

    @Override
    protected void onStart(Map settings) {
        MockPlaybackState state = mockState;
        DelayedDurableThreadPool accelThreadPool = this.accelThreadPool, gyroThreadPool = this.gyroThreadPool, pressureThreadPool = this.pressureThreadPool;
        Runnable accelTask = this.accelTask, gyroTask = this.gyroTask, pressureTask = this.pressureTask;
        // All three pools and tasks must remain; any null, as after onRelease, skips starting
        // every stream.
        if (state == null || accelThreadPool == null || gyroThreadPool == null || pressureThreadPool == null || accelTask == null || gyroTask == null || pressureTask == null) {
            return;
        }

        // skip samples that are already past, then start each playback immediately
        long delay = TimeUtils.getTimeMillis() + state.timeOffset - 20L;
        // The cutoff is now plus offset minus 20 ms: with now 1000 and offset 5000, samples
        // stamped below 5980 are skipped.
        while (state.accelIndex.get() < state.accelData.samples.size() && state.accelData.getSample(state.accelIndex.get()).timestamp < delay) {
            state.advanceAccelIndex();
        }
        // The pool is resumed and the task queued even when the list is exhausted; that run then
        // finds no sample and stops.
        accelThreadPool.resume();
        // A zero delay runs the task right away, and it sends the first remaining sample
        // immediately, even if that sample's slot is still ahead.
        accelThreadPool.executeAfter(accelTask, 0);
        // The cutoff is recomputed for each stream because time passes while the previous stream
        // is started.
        delay = TimeUtils.getTimeMillis() + state.timeOffset - 20L;
        while (state.gyroIndex.get() < state.gyroData.samples.size() && state.gyroData.getSample(state.gyroIndex.get()).timestamp < delay) {
            state.advanceGyroIndex();
        }
        gyroThreadPool.resume();
        gyroThreadPool.executeAfter(gyroTask, 0);
        delay = TimeUtils.getTimeMillis() + state.timeOffset - 20L;
        while (state.pressureIndex.get() < state.pressureData.samples.size() && state.pressureData.getSample(state.pressureIndex.get()).timestamp < delay) {
            state.advancePressureIndex();
        }
        pressureThreadPool.resume();
        pressureThreadPool.executeAfter(pressureTask, 0);
    }

    @Override
    protected void onStop(Map settings) {
        // All three pools are suspended together; after onRelease they are null and nothing is
        // suspended.
        if (accelThreadPool != null && gyroThreadPool != null && pressureThreadPool != null) {
            accelThreadPool.suspend();
            gyroThreadPool.suspend();
            pressureThreadPool.suspend();
        }
    }

    @Override
    protected boolean isAccelerometerAvailable() {
        if (mockState != null) {
            // A stream counts as available only when its list exists and holds at least one
            // sample; after onRelease this returns false.
            if (mockState.accelData != null && mockState.accelData.samples.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isGyroscopeAvailable() {
        if (mockState != null) {
            // Same rule as the accelerometer check, applied to gyroData.
            if (mockState.gyroData != null && mockState.gyroData.samples.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isPressureAvailable() {
        if (mockState != null) {
            if (mockState.pressureData != null && mockState.pressureData.samples.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onRelease() {
        mockState = null;
        accelTask = null;
        gyroTask = null;
        pressureTask = null;
        // Each pool is reset before its reference is dropped, and the null checks let a second
        // onRelease pass without touching any pool.
        if (accelThreadPool != null) {
            accelThreadPool.reset();
            accelThreadPool = null;
        }
        if (gyroThreadPool != null) {
            gyroThreadPool.reset();
            gyroThreadPool = null;
        }
        if (pressureThreadPool != null) {
            pressureThreadPool.reset();
            pressureThreadPool = null;
        }
    }
}

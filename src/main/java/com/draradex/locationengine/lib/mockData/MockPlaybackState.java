/*
 * Holds one shared recording for playback: five recorded streams, a time offset and one cursor per
 * stream. Mock service constructors copy the static current reference, so it must be set before
 * those services are built.
 */
package com.draradex.locationengine.lib.mockData;

import com.draradex.locationengine.lib.models.data.SensorSampleList;
import com.draradex.locationengine.lib.models.data.SingleSampleList;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// class for managing playback state
public final class MockPlaybackState {

    public static MockPlaybackState current = null;

    /**
     * Subtracted from a recorded timestamp to get its wall-clock playback time, e.g. recorded 6500
     * with offset 5000 plays at 1500.
     */
    public long timeOffset;

    public List locationData;
    public SensorSampleList accelData;
    public SensorSampleList gyroData;
    public SingleSampleList pressureData;
    public List networkData;

    /**
     * No cursor is created here; each must be assigned before its advance method runs.
     * locationIndex and groundTruthIndex both walk locationData.
     */
    public AtomicInteger locationIndex;
    public AtomicInteger groundTruthIndex;
    public AtomicInteger accelIndex;
    public AtomicInteger gyroIndex;
    public AtomicInteger pressureIndex;
    public AtomicInteger networkIndex;

    public final void advanceAccelIndex() {
        accelIndex.incrementAndGet();
    }

    public final void advanceGroundTruthIndex() {
        groundTruthIndex.incrementAndGet();
    }

    public final void advanceLocationIndex() {
        locationIndex.incrementAndGet();
    }

    public final void advanceGyroIndex() {
        gyroIndex.incrementAndGet();
    }

    public final void advanceNetworkIndex() {
        networkIndex.incrementAndGet();
    }

    public final void advancePressureIndex() {
        pressureIndex.incrementAndGet();
    }
}

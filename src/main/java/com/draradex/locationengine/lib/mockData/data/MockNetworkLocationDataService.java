/*
 * Replays recorded network fixes from the shared playback state through broadcastLocationData,
 * scheduled on its own delayed thread pool. onStart skips stale entries and schedules the first.
 * The task then sends one entry per run and reschedules itself for the following entry. Its cursor
 * is networkIndex over networkData; onStop pauses the pool and onRelease resets and drops it.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.mockData.MockPlaybackState;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Map;

public final class MockNetworkLocationDataService extends NetworkLocationDataService {

    MockPlaybackState mockState;
    DelayedDurableThreadPool threadPool;
    Runnable playbackTask;

    public MockNetworkLocationDataService() {
        mockState = MockPlaybackState.current;
        threadPool = ThreadPoolRegistry.instance.getDelayedPool("mockNetworkLocationThreadPool");
        playbackTask = new Runnable() {

            @Override
            public void run() {
                try {
                    // Read into locals once; after onRelease the task finds nulls and stops.
                    MockPlaybackState state = mockState;
                    DelayedDurableThreadPool threadPool = MockNetworkLocationDataService.this.threadPool;
                    if (state != null && threadPool != null) {
                        // One entry is consumed per run; entries that are not network fixes are
                        // advanced over without being sent.
                        if (state.networkIndex.get() < state.networkData.size()) {
                            LocationFix location = new LocationFix((LocationFix) state.networkData.get(state.networkIndex.get()));
                            // only send NETWORK locations
                            if (location.isNetwork()) {
                                // Recorded time minus offset gives the wall-clock time, e.g. 6500
                                // - 5000 = 1500.
                                location.timestamp -= state.timeOffset;
                                location.sequence = System.nanoTime();
                                broadcastLocationData(location);
                            }
                            state.advanceNetworkIndex();
                        }
                        if (state.networkIndex.get() < state.networkData.size()) {
                            // Schedules the next entry at its playback time: timestamp - offset -
                            // now, e.g. 6800 - 5000 - 1500 = 300 ms.
                            threadPool.executeAfter(this, ((LocationFix) state.networkData.get(state.networkIndex.get())).timestamp - state.timeOffset - TimeUtils.getTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("MockNetworkLocationDataService", e);
                }
            }

        };
    }

    @Override
    protected void onStart(Map settings) {
        MockPlaybackState state = mockState;
        DelayedDurableThreadPool threadPool = this.threadPool;
        Runnable playbackTask = this.playbackTask;
        if (state == null || threadPool == null || playbackTask == null) {
            return;
        }
        // Uses sampleIntervalMs where the GPS services use sampleDelayMs; with now 1000, offset
        // 5000 and sampleIntervalMs 300, the cutoff is 6200.
        long delay = TimeUtils.getTimeMillis() + state.timeOffset + MockSensorSettings.sampleIntervalMs - 100L;
        // skip locations that are already past
        while (state.networkIndex.get() < state.networkData.size() && ((LocationFix) state.networkData.get(state.networkIndex.get())).timestamp < delay) {
            state.advanceNetworkIndex();
        }
        // Nothing is resumed or scheduled when no entry remains.
        if (state.networkIndex.get() < state.networkData.size()) {
            threadPool.resume();
            // The delay is measured from the cutoff, so a fix at 6500 waits 300 ms rather than the
            // 500 ms to its exact slot.
            threadPool.executeAfter(playbackTask, ((LocationFix) state.networkData.get(state.networkIndex.get())).timestamp - delay);
        }
    }

    @Override
    protected void onStop(Map settings) {
        if (threadPool != null) {
            threadPool.suspend();
        }
    }

    @Override
    protected void onRelease() {
        mockState = null;
        playbackTask = null;
        if (threadPool != null) {
            threadPool.reset();
            threadPool = null;
        }
    }
}

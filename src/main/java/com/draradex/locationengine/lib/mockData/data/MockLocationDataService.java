/*
 * Replays recorded GPS fixes from the shared playback state as location updates on a dedicated
 * delayed thread pool. onStart drops fixes already behind the playback clock and schedules the
 * first. Each task run then sends at most one entry and queues itself for the next entry's
 * playback time. onStop suspends the pool, and onRelease resets it and clears the fields.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.mockData.MockPlaybackState;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Map;

public final class MockLocationDataService extends LocationDataService {

    /**
     * Taken from MockPlaybackState.current when constructed; its locationIndex is this service's
     * cursor into locationData.
     */
    MockPlaybackState mockState;
    DelayedDurableThreadPool threadPool;
    Runnable playbackTask;

    public MockLocationDataService() {
        mockState = MockPlaybackState.current;
        threadPool = ThreadPoolRegistry.instance.getDelayedPool("mockLocationThreadPool");
        playbackTask = new Runnable() {

            @Override
            public void run() {
                try {
                    // Fields are read once into locals; after onRelease clears them, the run does
                    // nothing and does not reschedule.
                    MockPlaybackState state = mockState;
                    DelayedDurableThreadPool threadPool = MockLocationDataService.this.threadPool;
                    if (state != null && threadPool != null) {
                        // An entry is consumed on every run even when it is not GPS, so such
                        // entries are passed over when their time comes.
                        if (state.locationIndex.get() < state.locationData.size()) {
                            LocationFix location = new LocationFix((LocationFix) state.locationData.get(state.locationIndex.get()));
                            // only send GPS locations
                            if (location.isGps()) {
                                // Maps recorded time onto the wall clock: a fix recorded at 6500
                                // with offset 5000 is reported at 1500.
                                location.timestamp -= state.timeOffset;
                                location.sequence = System.nanoTime();
                                notifyLocationUpdate(location);
                            }
                            state.advanceLocationIndex();
                        }
                        if (state.locationIndex.get() < state.locationData.size()) {
                            // Relative delay for the next entry, e.g. timestamp 6800, offset 5000
                            // and now 1500 give 300 ms.
                            threadPool.executeAfter(this, ((LocationFix) state.locationData.get(state.locationIndex.get())).timestamp - state.timeOffset - TimeUtils.getTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("MockLocationDataService", e);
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
        // Cutoff in recorded time; entries older than it are skipped. For now 1000, offset 5000
        // and sampleDelayMs 300 it is 6200.
        long delay = TimeUtils.getTimeMillis() + state.timeOffset + MockSensorSettings.sampleDelayMs - 100L;
        // skip locations that are already past
        while (state.locationIndex.get() < state.locationData.size() && ((LocationFix) state.locationData.get(state.locationIndex.get())).timestamp < delay) {
            state.advanceLocationIndex();
        }
        // Nothing is resumed or scheduled once every entry has been consumed.
        if (state.locationIndex.get() < state.locationData.size()) {
            threadPool.resume();
            // The delay is taken from the cutoff, so the first fix runs sampleDelayMs minus 100 ms
            // ahead of its slot: 6500 - 6200 = 300 ms instead of 500.
            threadPool.executeAfter(playbackTask, ((LocationFix) state.locationData.get(state.locationIndex.get())).timestamp - delay);
        }
    }

    @Override
    protected void onStop(Map settings) {
        if (threadPool != null) {
            threadPool.suspend();
        }
    }

    @Override
    public boolean isSourceEnabled(int source) {
        // Reports every source as enabled, whatever its value.
        return true;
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

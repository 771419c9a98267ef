/*
 * Replays recorded GPS fixes from the shared playback state as ground truth, on its own delayed
 * thread pool. onStart skips fixes already behind the playback clock and schedules the first one.
 * After that, each run of the playback task sends one entry and reschedules itself for the next
 * entry's time, and the chain ends when the list does. onStop suspends the pool, and onRelease
 * resets and drops it. Its cursor is groundTruthIndex over locationData, separate from the
 * location service's cursor.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;
import com.draradex.locationengine.lib.mockData.MockPlaybackState;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Map;

public final class MockGroundTruthDataService extends LocationGroundTruthDataService {

    /**
     * Copied from MockPlaybackState.current at construction; null after onRelease.
     */
    MockPlaybackState mockState;
    DelayedDurableThreadPool threadPool;
    Runnable playbackTask;

    public MockGroundTruthDataService() {
        mockState = MockPlaybackState.current;
        threadPool = ThreadPoolRegistry.instance.getDelayedPool("mockGroundTruthLocationThreadPool");
        playbackTask = new Runnable() {

            @Override
            public void run() {
                try {
                    // Locals hold the fields for this run; once onRelease nulls them, the task
                    // stops rescheduling itself.
                    MockPlaybackState state = mockState;
                    DelayedDurableThreadPool threadPool = MockGroundTruthDataService.this.threadPool;
                    if (state != null && threadPool != null) {
                        // Each run consumes exactly one entry, whether or not it is sent, so
                        // non-GPS fixes are passed over at their scheduled time.
                        if (state.groundTruthIndex.get() < state.locationData.size()) {
                            LocationFix location = new LocationFix((LocationFix) state.locationData.get(state.groundTruthIndex.get()));
                            // only send GPS locations
                            if (location.isGps()) {
                                // Shifts recorded time to wall-clock playback time, e.g. 6500 with
                                // offset 5000 becomes 1500.
                                location.timestamp -= state.timeOffset;
                                // Stamps each sent fix with the current monotonic clock.
                                location.sequence = System.nanoTime();
                                notifyGroundTruth(location);
                            }
                            state.advanceGroundTruthIndex();
                        }
                        if (state.groundTruthIndex.get() < state.locationData.size()) {
                            // Delay until the next entry's playback time is timestamp minus offset
                            // minus now, e.g. 6800 - 5000 - 1500 = 300 ms.
                            threadPool.executeAfter(this, ((LocationFix) state.locationData.get(state.groundTruthIndex.get())).timestamp - state.timeOffset - TimeUtils.getTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("MockLocationGroundTruthDataService", e);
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
        // Entries earlier than now plus offset plus sampleDelayMs minus 100 are dropped; with now
        // 1000, offset 5000 and sampleDelayMs 300, the cutoff is 6200.
        long delay = TimeUtils.getTimeMillis() + state.timeOffset + MockSensorSettings.sampleDelayMs - 100L;
        // skip locations that are already past
        while (state.groundTruthIndex.get() < state.locationData.size() && ((LocationFix) state.locationData.get(state.groundTruthIndex.get())).timestamp < delay) {
            state.advanceGroundTruthIndex();
        }
        // With an empty or exhausted list the pool is neither resumed nor given a task.
        if (state.groundTruthIndex.get() < state.locationData.size()) {
            threadPool.resume();
            // The first delay is measured from the cutoff, not from now. A fix at 6500 therefore
            // waits 300 ms instead of its exact 500 ms slot, which is sampleDelayMs minus 100
            // earlier.
            threadPool.executeAfter(playbackTask, ((LocationFix) state.locationData.get(state.groundTruthIndex.get())).timestamp - delay);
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

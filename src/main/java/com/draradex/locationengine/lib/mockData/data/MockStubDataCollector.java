package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.LocationDataService2;

import java.util.Map;

/**
 * Collector for playback; start and stop do nothing.
 */
public final class MockStubDataCollector extends LocationDataService2 {

    @Override
    protected void onStart(Map settings) {
    }

    @Override
    protected void onStop(Map settings) {
    }
}

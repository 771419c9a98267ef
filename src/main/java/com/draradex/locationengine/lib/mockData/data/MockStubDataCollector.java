package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.DataCollectorService;

import java.util.Map;

/**
 * Collector for playback; start and stop do nothing.
 */
public final class MockStubDataCollector extends DataCollectorService {

    @Override
    protected void onStart(Map settings) {
    }

    @Override
    protected void onStop(Map settings) {
    }
}

/*
 * Float data service for playback; its start and stop hooks both do nothing.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.FloatDataService;

import java.util.Map;

public final class MockFloatDataService extends FloatDataService {

    @Override
    protected void onStart(Map settings) {
    }

    @Override
    protected void onStop(Map settings) {
    }
}

/*
 * Data service for playback whose start and stop hooks both do nothing.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.DataService;

import java.util.Map;

public final class MockDataService extends DataService {

    @Override
    protected void onStart(Map settings) {
    }

    @Override
    protected void onStop(Map settings) {
    }
}

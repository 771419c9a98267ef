package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.PassiveLocationService;

import java.util.Map;

/**
 * Passive location service for playback; start and stop do nothing.
 */
public final class MockPassiveLocationService extends PassiveLocationService {

    @Override
    protected void onStart(Map settings) {
    }

    @Override
    protected void onStop(Map settings) {
    }
}

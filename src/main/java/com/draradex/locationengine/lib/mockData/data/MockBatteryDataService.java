/*
 * Battery service for playback: starting and stopping do nothing, and the device is always
 * reported as not charging.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.BatteryDataService;

import java.util.Map;

public final class MockBatteryDataService extends BatteryDataService {

    @Override
    protected void onStart(Map settings) {
    }

    @Override
    protected boolean isCharging() {
        return false;
    }

    @Override
    protected void onStop(Map settings) {
    }
}

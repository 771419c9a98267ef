/*
 * Wi-Fi scan service for playback: data is always reported available, and the ready and cleared
 * hooks do nothing.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.WifiScanDataService;

public final class MockWifiScanDataService extends WifiScanDataService {

    @Override
    public boolean isDataAvailable() {
        return true;
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onDataCleared() {
    }
}

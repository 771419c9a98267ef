package com.draradex.locationengine;

import static org.junit.Assert.assertNotNull;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void creates() {
        LocationEngineService service = Robolectric.buildService(LocationEngineService.class).create().startCommand(0, 1).get();
        assertNotNull(service.gpsController);
    }
}

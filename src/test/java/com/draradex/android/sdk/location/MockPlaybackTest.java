package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.FloatDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.LocationDataService2;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.mockData.MockPlaybackState;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.models.data.SensorSample;
import com.draradex.locationengine.lib.models.data.SensorSampleList;
import com.draradex.locationengine.lib.models.data.SingleSampleList;
import com.draradex.locationengine.lib.util.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MockPlaybackTest {

    public static class HomeReceiver extends DraradexGeofenceEventReceiver {
        @Override
        protected void onGeofenceEvent(Context context, DraradexGeofenceEvent event) {
        }
    }

    public static class UpdateReceiver extends DraradexActivityRecognitionReceiver {
        @Override
        protected void onDetectedActivities(Context context, DraradexDetectedActivities activities) {
        }
    }

    static final long RECORDED = 1_500_000_000_000L;

    EngineTestSupport host;

    /** The playback services are built on first use, as in a process started with mock data on. */
    static void clearDataServices() {
        BatteryDataService.setInstance(null);
        LocationDataService.instance = null;
        LocationDataService2.instance = null;
        NetworkLocationDataService.instance = null;
        SensorDataService.instance = null;
        FloatDataService.instance = null;
        SignificantMotionDataService.instance = null;
        WifiScanDataService.instance = null;
    }

    @After
    public void restore() {
        try {
            if (host != null && host.service != null) {
                host.destroy();
            }
        } finally {
            MockSensorSettings.useMockData = false;
            MockPlaybackState.current = null;
            clearDataServices();
        }
    }

    /** A walk north through "home" with GPS at 1 Hz and a walking accelerometer at 50 Hz, recorded in 2017. */
    static MockPlaybackState recording(long liveStart) {
        MockPlaybackState state = new MockPlaybackState();
        state.timeOffset = RECORDED - liveStart;
        List<LocationFix> fixes = new ArrayList<>();
        for (int i = 0; i <= 30; i++) {
            // speed holds the accuracy (5 m)
            fixes.add(new LocationFix(RECORDED + 5000 + 1000L * i, 1, 37.7700 + 0.0001 * i, -122.4200, 0, 1, 0, 5));
        }
        state.locationData = fixes;
        state.accelData = new SensorSampleList();
        for (long t = 0; t <= 35000; t += 20) {
            state.accelData.addSample(new SensorSample(RECORDED + t, 0, 0, 9.81 + 3 * Math.sin(2 * Math.PI * 2 * t / 1000.0)));
        }
        state.gyroData = new SensorSampleList();
        state.pressureData = new SingleSampleList();
        state.pressureData.samples = new LinkedList();
        state.networkData = new ArrayList();
        state.locationIndex = new AtomicInteger();
        state.groundTruthIndex = new AtomicInteger();
        state.accelIndex = new AtomicInteger();
        state.gyroIndex = new AtomicInteger();
        state.pressureIndex = new AtomicInteger();
        state.networkIndex = new AtomicInteger();
        return state;
    }

    @Test
    public void recordingGivesIngressAndActivities() throws Exception {
        MockSensorSettings.useMockData = true;
        clearDataServices();
        MockPlaybackState state = MockPlaybackState.current = recording(TimeUtils.getTimeMillis());
        host = new EngineTestSupport();
        LocationEngineService service = host.start();
        assertEquals(200, service.requestLocation("home", 37.7720, -122.4200, 100, EngineTestSupport.client(HomeReceiver.class)).code);
        assertEquals(200, service.updateClient(EngineTestSupport.client(UpdateReceiver.class)).code);
        host.idle();
        long end = RECORDED + 36000;
        // playback runs on its own threads in real time: the engine's clock follows it
        while (TimeUtils.getTimeMillis() + state.timeOffset < end) {
            Thread.sleep(50);
            host.advance(50);
            System.out.println("T " + (TimeUtils.getTimeMillis() + state.timeOffset - RECORDED) + " loc " + state.locationIndex + " acc " + state.accelIndex);
        }
        List<Intent> ingress = host.broadcastsTo(HomeReceiver.class);
        for (Intent i : ingress) System.out.println("G " + DraradexGeofenceEvent.fromIntent(i));
        List<Intent> updates = host.broadcastsTo(UpdateReceiver.class);
        for (Intent i : updates) System.out.println("A " + DraradexDetectedActivities.fromIntent(i));
        assertFalse(ingress.isEmpty());
        assertFalse(updates.isEmpty());
        assertEquals(state.locationData.size(), state.locationIndex.get());
        assertEquals(state.accelData.samples.size(), state.accelIndex.get());
    }
}

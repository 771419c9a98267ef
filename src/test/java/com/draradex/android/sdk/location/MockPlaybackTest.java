/*
 * Robolectric test that plays a synthetic recorded walk through a freshly started engine in
 * mock-data mode and checks the broadcasts it produces. `recording` builds the playback state,
 * whose `timeOffset` maps live time onto recorded time. The test then registers a geofence and
 * activity updates, and moves the host clock along with the played time. It expects exactly one
 * ingress, carrying the last fix, and an `ON_FOOT` activity. `restore` unregisters both clients,
 * destroys the host and resets every static mock setting and data-service singleton, so the next
 * test starts cold.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.FloatDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.PassiveLocationService;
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

    /**
     * Empty handlers: the class serves only as a distinct broadcast target, so `host.broadcastsTo`
     * can pick out geofence events.
     */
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

    /**
     * `RECORDED` is the recording's start in epoch milliseconds; `END` is the last accelerometer
     * sample's offset, 102 s, and the test plays one second past it.
     */
    static final long RECORDED = 1_500_000_000_000L, END = 102000;

    EngineTestSupport host;
    /**
     * One client per receiver class, so geofence and activity broadcasts land on different
     * targets.
     */
    final Client home = EngineTestSupport.client(HomeReceiver.class), updates = EngineTestSupport.client(UpdateReceiver.class);

    /** The playback services are built on first use, as in a process started with mock data on. */
    static void clearDataServices() {
        BatteryDataService.setInstance(null);
        LocationDataService.instance = null;
        PassiveLocationService.instance = null;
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
                // the database outlives the run in this JVM: the clients are removed first
                host.service.removeGeofences(home);
                host.service.removeActivityUpdates(updates);
                host.idle();
                host.destroy();
            }
        } finally {
            // Runs even when teardown throws, so a failing test cannot leave mock mode, playback
            // state or speed set for later tests in this JVM.
            MockSensorSettings.useMockData = false;
            MockPlaybackState.current = null;
            MockSensorSettings.playbackSpeed = 1.0;
            clearDataServices();
        }
    }

    /**
     * Recorded in 2017: a walk north towards "home" with GPS at 1 Hz until 55 s, outside the
     * geofence; after a gap, a coarse fix at 95 s and a good one inside at 97 s, its last record;
     * a walking accelerometer at 50 Hz throughout. With no network fixes recorded, the geofencer's
     * network request times out at 60 s and GPS is taken then: the coarse fix is played first and
     * the last is reached by re-scheduling.
     */
    static MockPlaybackState recording(long liveStart) {
        MockPlaybackState state = new MockPlaybackState();
        // Live time plus this offset gives recorded time, so played time is 0 at `liveStart`.
        state.timeOffset = RECORDED - liveStart;
        List<LocationFix> fixes = new ArrayList<>();
        // 51 fixes, one per second, with latitude rising 0.000012° each step, from 37.76766 to
        // 37.7682. The last is about 0.0038° (≈420 m) south of the fence centre, well outside its
        // 100 m radius.
        for (int t = 5; t <= 55; t++) {
            // speed holds the accuracy
            fixes.add(new LocationFix(RECORDED + 1000L * t, 1, 37.7676 + 0.000012 * t, -122.4200, 0, 1.4, 0, 5));
        }
        // About 0.0009° (≈100 m) south of the centre with accuracy 300, right at the edge. The
        // next fix is about 0.0006° (≈67 m) away, inside, so the location list holds 53 records in
        // all.
        fixes.add(new LocationFix(RECORDED + 95000, 1, 37.7711, -122.4200, 0, 1.4, 0, 300));
        fixes.add(new LocationFix(RECORDED + 97000, 1, 37.7714, -122.4200, 0, 1.4, 0, 5));
        state.locationData = fixes;
        state.accelData = new SensorSampleList();
        // Steps of 20 ms over 0–102000 give 5101 samples. The z axis is 9.81 m/s² plus a 2 Hz sine
        // of amplitude 3, a walking rhythm.
        for (long t = 0; t <= END; t += 20) {
            state.accelData.addSample(new SensorSample(RECORDED + t, 0, 0, 9.81 + 3 * Math.sin(2 * Math.PI * 2 * t / 1000.0)));
        }
        state.gyroData = new SensorSampleList();
        // The other streams get empty lists and every index starts at 0, so each stream is read
        // from its first record.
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
        MockSensorSettings.playbackSpeed = 10;
        // Cleared after the mock flags are set and before the host starts, so the services are
        // first built in mock mode.
        clearDataServices();
        MockPlaybackState state = MockPlaybackState.current = recording(TimeUtils.getTimeMillis());
        host = new EngineTestSupport();
        long clockStart = SystemClock.uptimeMillis();
        LocationEngineService service = host.start();
        // Fence centre 37.7720, -122.4200, radius 100 m; code 200 is the accepted result.
        assertEquals(200, service.addGeofence("home", 37.7720, -122.4200, 100, home).code);
        assertEquals(200, service.requestActivityUpdates(updates).code);
        // playback runs on its own threads: the engine's clock and alarms follow the recording
        long played;
        // `played` is recorded milliseconds since `RECORDED`; the loop stops once 103000 are
        // played.
        while ((played = TimeUtils.getTimeMillis() + state.timeOffset - RECORDED) < END + 1000) {
            Thread.sleep(10);
            // Moves the host clock by how far it lags played time, clamped at 0 so it never runs
            // back. For example, 5000 ms played after 500 ms of uptime advances it 4500.
            host.advance(Math.max(0, played - (SystemClock.uptimeMillis() - clockStart)));
        }
        List<Intent> ingress = host.broadcastsTo(HomeReceiver.class);
        List<Intent> activities = host.broadcastsTo(UpdateReceiver.class);
        // The coarse fix at 95 s must not add a second ingress.
        assertEquals(1, ingress.size());
        DraradexGeofenceEvent event = DraradexGeofenceEvent.fromIntent(ingress.get(0));
        assertTrue(event.isIngress());
        assertEquals("home", event.getGeofenceId());
        // the ingress comes from the last record
        assertEquals(37.7714, event.getLocation().getLatitude(), 1e-9);
        assertFalse(activities.isEmpty());
        assertEquals(DraradexDetectedActivityEnum.ON_FOOT, DraradexDetectedActivities.fromIntent(activities.get(0)).getMostProbableActivity().getDetectedActivity());
        // Every location record, all 53, must have been consumed by the end of playback.
        assertEquals(state.locationData.size(), state.locationIndex.get());
    }
}

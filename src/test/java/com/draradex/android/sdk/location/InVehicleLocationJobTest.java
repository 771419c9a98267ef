package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.HandlerThread;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.maputils.Tile3D;
import com.draradex.maputils.TileMath;
import com.draradex.urbancanyon.lib.RouteSearcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tileserver.TileServer;

@RunWith(RobolectricTestRunner.class)
public class InVehicleLocationJobTest {

    public static class CarReceiver extends DraradexInVehicleLocationUpdateReceiver {
        @Override
        protected void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation location) {
        }
    }

    static final double ROAD_LON = -122.4200;

    TileServer server = new TileServer();

    @Before
    public void startTileServer() throws Exception {
        server.start();
        RouteSearcher.instance = null;
    }

    @After
    public void stopTileServer() {
        server.stop();
    }

    @Test
    public void fixesAlongARoadGiveMatchedLocationsUntilUnregistered() throws Exception {
        EngineTestSupport host = new EngineTestSupport();
        LocationEngineService service = host.start();
        Client client = EngineTestSupport.client(CarReceiver.class);
        assertEquals(200, service.setPassiveMode(0, client).code);
        host.idle();
        // North along the road, 4 m east of it, 70 m every 5 s (14 m/s).
        double lat = 37.7650;
        drive(host, lat, 1);
        long t0 = System.nanoTime(); awaitTile(lat, ROAD_LON); System.out.println("TIME await " + (System.nanoTime() - t0) / 1000000);
        int before = host.broadcastsTo(CarReceiver.class).size();
        for (int i = 1; i <= 12; i++) {
            drive(host, lat + i * 0.00063, 1);
        }
        List<Intent> sent = host.broadcastsTo(CarReceiver.class);
        System.out.println("before " + before + " after " + sent.size());
        assertTrue(sent.size() > before + 5);
        for (Intent intent : sent.subList(before, sent.size())) {
            DraradexInVehicleLocation location = DraradexInVehicleLocation.fromIntent(intent);
            System.out.println(location);
            assertTrue(location.getPoints().size() > 0);
            for (Object point : location.getPoints()) {
                assertEquals(ROAD_LON, ((Location) point).getLongitude(), 1e-6);
            }
        }
        assertEquals(200, service.getPassiveStatus(client).code);
        host.idle();
        long t2 = System.nanoTime(); drive(host, lat + 13 * 0.00063, 3); System.out.println("TIME after " + (System.nanoTime() - t2) / 1000000);
        assertEquals(sent.size(), host.broadcastsTo(CarReceiver.class).size());
        long t1 = System.nanoTime(); host.destroy(); System.out.println("TIME destroy " + (System.nanoTime() - t1) / 1000000);
    }

    void drive(EngineTestSupport host, double lat, int count) {
        for (int i = 0; i < count; i++) {
            host.vehicleFix(lat, ROAD_LON + 0.00005, 14f, 0f);
            settle(host);
            host.advance(5000);
        }
    }

    /** Runs what the tracker's HandlerThread has queued, then what it posted to the main looper. */
    static void settle(EngineTestSupport host) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().startsWith("trackerUpdateThreadPoolThread") && thread.isAlive()) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        host.idle();
    }

    /** Waits (bounded) until the road tile has come from the stand-in into the segment store. */
    static void awaitTile(double lat, double lon) throws InterruptedException {
        Tile3D t = TileMath.latLngToTile(lat, lon, 14, null);
        String key = TileMath.quadKey(t.x, t.y, 14);
        for (int i = 0; i < 200 && !RouteSearcher.instance.graph.tileTimestamps.containsKey(key); i++) {
            Thread.sleep(50);
        }
        assertTrue(RouteSearcher.instance.graph.tileTimestamps.containsKey(key));
    }
}

package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest {

    public static class HomeReceiver extends DraradexGeofenceEventReceiver {
        @Override
        protected void onGeofenceEvent(Context context, DraradexGeofenceEvent event) {
        }
    }

    @Test
    public void ingressThenEgress() {
        EngineTestSupport host = new EngineTestSupport();
        LocationEngineService service = host.start();
        Client client = EngineTestSupport.client(HomeReceiver.class);
        assertEquals(200, service.requestLocation("home", 37.7720, -122.4200, 100, client).code);
        assertEquals(200, service.requestLocation("work", 37.7800, -122.4000, 100, client).code);
        host.idle();
        for (int i = 0; i < 80; i++) {
            host.gpsFix(37.7700 + i * 0.0001, -122.4200);
            host.advance(5000);
        }
        List<Intent> sent = host.broadcastsTo(HomeReceiver.class);
        System.out.println("broadcasts: " + sent.size());
        for (Intent intent : sent) {
            System.out.println(DraradexGeofenceEvent.fromIntent(intent));
        }
        assertTrue(sent.size() > 0);
        host.destroy();
    }
    @Test
    public void again() {
        EngineTestSupport host = new EngineTestSupport();
        LocationEngineService service = host.start();
        Client client = EngineTestSupport.client(HomeReceiver.class);
        assertEquals(200, service.requestLocation("home", 37.7720, -122.4200, 100, client).code);
        assertEquals(200, service.requestLocation("work", 37.7800, -122.4000, 100, client).code);
        host.idle();
        for (int i = 0; i < 80; i++) {
            host.gpsFix(37.7700 + i * 0.0001, -122.4200);
            host.advance(5000);
        }
        List<Intent> sent = host.broadcastsTo(HomeReceiver.class);
        System.out.println("broadcasts: " + sent.size());
        for (Intent intent : sent) {
            System.out.println(DraradexGeofenceEvent.fromIntent(intent));
        }
        assertTrue(sent.size() > 0);
        host.destroy();
    }
}

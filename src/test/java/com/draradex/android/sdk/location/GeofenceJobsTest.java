/*
 * Robolectric tests of geofence monitoring through LocationEngineService. Geofences are added or
 * removed for a client whose receiver is EventReceiver, walk sends GPS fixes northward with the
 * clock advanced between them, and events replays every broadcast sent to EventReceiver through
 * both receiver base classes. Each test has a fresh EngineTestSupport, with Wi-Fi turned off
 * before the test and the host destroyed after it. The received lists are static because receivers
 * are created per intent, and events clears them before each replay. Some tests call the data
 * services and the alarm-driven runner pools directly instead of going through the service.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.draradex.locationengine.apklib.concurrent.NetworkLocationRunnerService;
import com.draradex.locationengine.apklib.concurrent.ScheduledRunnerService;
import com.draradex.locationengine.apklib.data.GroundTruthLocationDataService;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.lib.concurrent.NetworkLocationCallback;
import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.data.GeofenceDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.PassiveLocationService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.models.data.LocationFix;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The engine reads Robolectric's clock, as the fixes and alarms do (see ActivityJobsTest), so the
 * walks below run at the engine's own pace: a GPS round about every 35 s (15 s after a fix, then a
 * 20 s motion check that ends without an accelerometer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.draradex")
public class GeofenceJobsTest {

    /**
     * Single-event receiver; its static list collects each event parsed from an intent.
     */
    public static class EventReceiver extends DraradexGeofenceEventReceiver {
        static final List<DraradexGeofenceEvent> received = new ArrayList<>();

        @Override
        protected void onGeofenceEvent(Context context, DraradexGeofenceEvent event) {
            received.add(event);
        }
    }

    /**
     * Batch receiver. No client names it, but events feeds it the same intents to check that both
     * parses agree.
     */
    public static class EventsReceiver extends DraradexGeofenceEventsReceiver {
        static final List<DraradexGeofenceEvent> received = new ArrayList<>();

        @Override
        protected void onGeofenceEvents(Context context, List events) {
            received.addAll(events);
        }
    }

    /**
     * Created per test instance, so each test starts and destroys its own host.
     */
    final EngineTestSupport host = new EngineTestSupport();
    /**
     * Client in this app's package naming EventReceiver; broadcastsTo finds its intents by that
     * class name.
     */
    final Client client = EngineTestSupport.client(EventReceiver.class);

    /**
     * Wi-Fi off, so each location round asks GPS. With Wi-Fi on, a round asks the network
     * provider first and, with no network fix, turns to GPS only at every other 60 s timeout.
     */
    @Before
    public void wifiOff() {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so each ends with the API bound and
        // destroyed.
        host.destroy();
    }

    /** Walks north along longitude -122.42 in 11 m steps, one fix every 5 s. */
    void walk(double fromLatitude, double toLatitude) {
        // Each 0.0001° step of latitude is about 11 m; from 37.7700 to 37.7760 that is about 61
        // fixes over about five minutes of clock.
        for (double latitude = fromLatitude; latitude <= toLatitude; latitude += 0.0001) {
            host.gpsFix(latitude, -122.4200);
            // advance also runs due messages and alarms, so the engine's timed location rounds
            // happen during the walk.
            host.advance(5000);
        }
    }

    /** Geofence events sent so far, as both receiver base classes parse them. */
    List<DraradexGeofenceEvent> events() {
        // Both lists are cleared first; the replay then covers every broadcast since the test
        // began.
        EventReceiver.received.clear();
        EventsReceiver.received.clear();
        for (Intent intent : host.broadcastsTo(EventReceiver.class)) {
            new EventReceiver().onReceive(host.app, intent);
            new EventsReceiver().onReceive(host.app, intent);
        }
        // Both parsers must yield the same events, compared by their string forms.
        assertEquals(EventReceiver.received.toString(), EventsReceiver.received.toString());
        return EventReceiver.received;
    }

    @Test
    public void addGeofenceSendsIngressThenEgressWithTheFix() {
        LocationEngineService service = host.start();
        assertEquals(200, service.addGeofence("home", 37.7720, -122.4200, 100, client).code);
        // 0.02° of longitude at this latitude is about 1.8 km, far beyond 100 m, so only home can
        // give events during the walk.
        assertEquals(200, service.addGeofence("work", 37.7800, -122.4000, 100, client).code);
        // The walk passes home at 37.7720 and leaves its 100 m radius, about 0.0009° of latitude,
        // well before it ends at 37.7760.
        walk(37.7700, 37.7760);

        List<DraradexGeofenceEvent> events = events();
        assertEquals(2, events.size());
        DraradexGeofenceEvent ingress = events.get(0);
        DraradexGeofenceEvent egress = events.get(1);
        assertTrue(ingress.isIngress());
        assertTrue(egress.isEgress());
        assertEquals("home", ingress.getGeofenceId());
        assertEquals("home", egress.getGeofenceId());
        assertEquals(100, ingress.getRadius());
        assertEquals(-122.4200, ingress.getLocation().getLongitude(), 1e-9);
        // The ingress fix lies within 0.0010° of home's latitude. The egress fix is beyond
        // 37.7730, past the 100 m edge at about 37.7729.
        assertTrue(ingress.getLocation().getLatitude() > 37.7710 && ingress.getLocation().getLatitude() < 37.7730);
        assertTrue(egress.getLocation().getLatitude() > 37.7730);
    }

    @Test
    public void removeGeofenceStopsItsEventsAndRemoveGeofencesStopsAll() {
        LocationEngineService service = host.start();
        service.addGeofence("home", 37.7720, -122.4200, 100, client);
        service.addGeofence("park", 37.7760, -122.4200, 100, client);
        host.idle();
        // monitoringGeofence returns its answer as a Boolean in the status's extra.
        assertEquals(Boolean.TRUE, service.monitoringGeofence("home", client).extra);

        assertEquals(200, service.removeGeofence("home", client).code);
        host.idle();
        assertEquals(Boolean.FALSE, service.monitoringGeofence("home", client).extra);
        assertEquals(Boolean.TRUE, service.monitoringGeofence("park", client).extra);

        // The walk ends at park's latitude, so park gives only an ingress, and home, already
        // removed, gives nothing.
        walk(37.7700, 37.7760);
        List<DraradexGeofenceEvent> events = events();
        assertEquals(1, events.size());
        assertEquals("park", events.get(0).getGeofenceId());
        assertTrue(events.get(0).isIngress());

        assertEquals(200, service.removeGeofences(client).code);
        host.idle();
        assertEquals(Boolean.FALSE, service.monitoringGeofence("park", client).extra);
        // This walk leaves park's radius, yet the count stays at 1: no egress follows
        // removeGeofences.
        walk(37.7761, 37.7800);
        assertEquals(1, events().size());
    }

    @Test
    public void aClientStoredByAnEarlierRunIsServedWhenTheServiceIsCreatedAgain() {
        LocationEngineService first = host.start();
        first.addGeofence("home", 37.7720, -122.4200, 100, client);
        host.idle();
        // The earlier run's engine ends as with a killed process; its database rows stay.
        first.dispatcher.reset();
        host.idle();

        // A second start creates a new service, which must load the stored client and geofence by
        // itself.
        host.start();
        walk(37.7700, 37.7720);
        List<DraradexGeofenceEvent> events = events();
        // One event, because the walk ends at home's latitude: an ingress only.
        assertEquals(1, events.size());
        assertEquals("home", events.get(0).getGeofenceId());
    }

    /** The geofence data service keeps serving after a stop and start at once, and after another instance's stop or reset. */
    @Test
    public void geofenceDataServesAfterStopStartAndAnotherInstanceStopOrReset() {
        LocationEngineService service = host.start();
        service.addGeofence("home", 37.7720, -122.4200, 100, client);
        host.idle();
        // Stop and start on the shared instance, then stop and reset on new instances; the shared
        // instance must keep serving after all four calls.
        GeofenceDataService.instance.stop();
        GeofenceDataService.instance.start();
        new GeofenceDataService().stop();
        new GeofenceDataService().reset();
        host.idle();
        // A geofence added after those calls must be served as well.
        service.addGeofence("park", 37.7740, -122.4200, 100, client);
        walk(37.7700, 37.7740);
        List<String> ingress = new ArrayList<>();
        for (DraradexGeofenceEvent event : events()) {
            if (event.isIngress()) {
                ingress.add(event.getGeofenceId());
            }
        }
        // Ingress for both, in walk order: home at 37.7720 is reached before park at 37.7740.
        assertEquals("[home, park]", ingress.toString());
    }

    @Test
    public void mistakesGiveAnErrorStatusAndNoBroadcast() {
        LocationEngineService service = host.start();
        Client noReceiver = EngineTestSupport.client(EventReceiver.class);
        // A client with no receiver class name is refused with the message checked below.
        noReceiver.name = null;
        Status status = service.addGeofence("home", 37.7720, -122.4200, 100, noReceiver);
        assertEquals(500, status.code);
        assertEquals("Missing parameter: receiverClass", status.message);
        // A 20 m radius is refused too, and monitoringGeofence confirms no geofence was kept.
        assertEquals(500, service.addGeofence("home", 37.7720, -122.4200, 20, client).code);
        assertFalse((Boolean) service.monitoringGeofence("home", client).extra);
        walk(37.7700, 37.7740);
        assertTrue(events().isEmpty());
    }

    /** A stop that comes before the queued start message has run leaves no provider listening. */
    @Test
    public void aStopRightAfterAStartLeavesNoLocationUpdates() {
        host.start();
        // Four location services, one of them a new GroundTruthLocationDataService; each is
        // stopped before the looper has run its queued start message.
        MapProcessor[] services = { LocationDataService.instance, PassiveLocationService.instance,
                NetworkLocationDataService.instance, new GroundTruthLocationDataService(host.app) };
        for (MapProcessor service : services) {
            service.start(null);
            service.stop(null);
        }
        // Only now do the queued messages run, and no location listener may remain afterwards.
        host.idle();
        assertTrue(shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    /**
     * The alarm-driven pools: each task runs at its own time whatever order it came in, and a
     * network round whose provider turns off still ends when its time is up.
     */
    @Test
    public void alarmPoolsRunEachTaskWhenDue() {
        host.start();
        List<String> ran = new ArrayList<>();
        // A scheduler on its own action name; the 20 s task is added before the 5 s one.
        ScheduledRunnerService scheduler = new ScheduledRunnerService(host.app, "test.scheduled");
        scheduler.schedule(() -> ran.add("late"), 20_000);
        scheduler.schedule(() -> ran.add("soon"), 5_000);
        // At 10 s only the 5 s task is due.
        host.advance(10_000);
        assertEquals(List.of("soon"), ran);
        // At 25 s the 20 s task has run as well.
        host.advance(15_000);
        assertEquals(List.of("soon", "late"), ran);

        NetworkLocationRunnerService network = new NetworkLocationRunnerService(host.app, "test.network");
        network.scheduleLocation(new NetworkLocationCallback() {
            public void run() {
                ran.add("round");
            }

            public void onLocation(LocationFix fix) {
                ran.add("fix");
            }
        }, 120_000);
        // A broadcast on the pool's action with provider-enabled false, as when the network
        // provider turns off.
        host.app.sendBroadcast(new Intent("test.network").setPackage(host.app.getPackageName())
                .putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
        // 130 s passes the 120 s limit: the round ran once and no fix arrived.
        host.advance(130_000);
        assertEquals(List.of("soon", "late", "round"), ran);
        scheduler.reset();
        network.reset();
    }

    /** An owner whose receiver class does not load here (its package comes first in the batch) leaves the others served. */
    @Test
    public void anOwnerWhoseReceiverDoesNotLoadLeavesTheOthersServed() {
        LocationEngineService service = host.start();
        Client other = new Client();
        // An owner from another package whose receiver class cannot be loaded in this test.
        other.packageName = "com.example.maps";
        other.name = "com.example.maps.GeofenceReceiver";
        assertEquals(200, service.addGeofence("home", 37.7720, -122.4200, 100, other).code);
        // The same geofence id for this test's own client.
        assertEquals(200, service.addGeofence("home", 37.7720, -122.4200, 100, client).code);
        walk(37.7700, 37.7720);
        // Only this client's ingress reaches EventReceiver.
        assertEquals(1, events().size());
    }
}

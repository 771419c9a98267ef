/*
 * Drives the SDK end to end under Robolectric. Permissions, battery state and Wi-Fi are set up
 * first. Then the engine service is created and bound by hand, a geofence is walked through with
 * simulated GPS readings, and in-vehicle updates are requested while simulated driving readings
 * arrive. Simulated time moves only through passTime, which idles the main looper in half-second
 * steps and fires due alarms, so each reading is followed by a call to it. One Client object is
 * reused, with its receiver class name switched between the geofence phase and the in-vehicle
 * phase.
 */
package com.draradex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draradex.android.sdk.location.DraradexLocationProviderApi;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import tileserver.TileServer;

/**
 * Runs the SDK in its host, Robolectric, as the example app would use it. The host's part: the app
 * calls getInstance, Android starts and binds the service, GPS fixes arrive, and broadcasts reach
 * the app's receiver, which prints them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Robolectric's application for this run; every helper reads its system services from it, so
     * all the shadows touched here belong to one simulated device.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Both location permissions are granted before any SDK code runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Sticky, so a receiver registered later still gets it: level 80 on scale 100 reads as 80%
        // battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // Wi-Fi is off on this device, so the geofencer's location rounds use GPS.
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Scan-always-available is switched off too, so Wi-Fi scanning is unavailable by either
        // route.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(false);

        System.out.println("== The app calls DraradexLocationProviderApi.getInstance");
        // The returned instance is not kept; the call is made for what it logs, which the loop
        // below prints from Robolectric's ShadowLog using the API class's name as the tag.
        DraradexLocationProviderApi.getInstance(app);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DraradexLocationProviderApi.class.getName())) {
            System.out.println("log: " + item.msg);
        }

        System.out.println("== Behind the licence check: Android starts and binds LocationEngineService");
        // create runs onCreate, then startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1; get hands back the service object so its methods can be called directly.
        LocationEngineService service = Robolectric.buildService(LocationEngineService.class).create().startCommand(0, 1).get();
        // The returned binder is not kept: the rest of the run calls the service's methods without
        // going through it.
        service.onBind(new Intent(app, LocationEngineService.class));

        // The client names this app's package and the receiver class that is to get the geofence
        // events.
        Client client = new Client();
        client.packageName = app.getPackageName();
        client.name = ExampleReceiver.class.getName();
        // Prints only the code of the returned Status.
        System.out.println("addGeofence home (37.7720, -122.4200, 100 m): "
                + service.addGeofence("home", 37.7720, -122.4200, 100, client).code);

        System.out.println("== GPS fixes walking north through it");
        // 0.0001 degree of latitude is about 11 m, so the 100 m fence spans roughly 37.7711 to
        // 37.7729 along this line; the loop makes about 50 readings, each followed by 5 s of
        // simulated time.
        for (double latitude = 37.7700; latitude <= 37.7750; latitude += 0.0001) {
            gpsFix(latitude, -122.4200, 0f);
            passTime(5000);
        }
        // Removed while the client still names ExampleReceiver, the receiver the fence was added
        // with.
        service.removeGeofence("home", client);

        System.out.println("== In-vehicle updates, with the map tile server's stand-in serving the stub roads");
        // Started before in-vehicle updates are requested and stopped only after the last driving
        // reading, so it can answer tile requests through the whole drive.
        TileServer tileServer = new TileServer();
        tileServer.start();
        // Same Client object, now naming the in-vehicle receiver class.
        client.name = ExampleCarReceiver.class.getName();
        // maxLatency 0 goes unchanged to the service's requestInVehicleLocationUpdates.
        System.out.println("requestInVehicleLocationUpdates: " + service.requestInVehicleLocationUpdates(0, client).code);
        // One second of simulated time, which is two looper steps, so work queued by the request
        // runs before the first reading.
        passTime(1000);
        System.out.println("== GPS fixes driving south along the road at longitude -122.4200, 4 m east of it");
        for (int i = 0; i < 8; i++) {
            // Each step moves 0.00063 degree south, about 70 m, which over 5 s is 14 m/s and
            // matches the speed set. The eight readings run from 37.7790 to 37.77459. At this
            // latitude 0.00005 degree of longitude is about 4.4 m.
            gpsFix(37.7790 - i * 0.00063, -122.41995, 14f);
            // Twenty rounds of idle plus a 100 ms real sleep give those threads about 2 s of wall
            // time per reading, and each idle delivers whatever they posted to the main looper in
            // the meantime.
            for (int wait = 0; wait < 20; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100); // the tile download and the map matching run on their own threads
            }
            passTime(5000);
        }
        tileServer.stop();
    }

    /**
     * Builds a GPS reading with 5 m accuracy and bearing 180 (due south), then hands it to the
     * shadow LocationManager, which passes it to the listeners registered for it.
     */
    void gpsFix(double latitude, double longitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setSpeed(speed);
        fix.setBearing(180f);
        // getTime uses wall-clock time, but the elapsed-realtime nanos come from SystemClock,
        // which Robolectric advances only as passTime idles the looper.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Lets time pass as Android would: queued work runs and due alarms go off. */
    void passTime(long millis) {
        // passTime(5000) runs ten 500 ms steps. After each step every alarm due by then is fired,
        // so an alarm set for 1200 ms goes off at the 1500 ms check.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (long end = SystemClock.elapsedRealtime() + millis; SystemClock.elapsedRealtime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ShadowAlarmManager.ScheduledAlarm alarm;
            // Peeks again after each fire so that several alarms due in the same step all go off,
            // idling the looper after each one so the work its receiver posts runs before the
            // next.
            while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}

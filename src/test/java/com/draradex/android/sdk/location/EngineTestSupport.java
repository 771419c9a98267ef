package com.draradex.android.sdk.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does the host's part for the engine tests: permissions, battery, sensors, the service's
 * creation and binding, time, alarms and location fixes.
 */
final class EngineTestSupport {

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<LocationEngineService> controller;
    LocationEngineService service;

    EngineTestSupport() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    EngineTestSupport withAccelerometer() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return this;
    }

    /** Creates, starts and binds the service as the API does. */
    LocationEngineService start() {
        controller = Robolectric.buildService(LocationEngineService.class, new Intent(app, LocationEngineService.class));
        service = controller.create().startCommand(0, 1).get();
        controller.bind();
        idle();
        return service;
    }

    /**
     * Ends the run as the app's destroy() does: the API, refused by the licence check, is bound to
     * the running service as Android would connect it, then destroyed.
     */
    void destroy() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationEngineService.class), service.onBind(null));
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(app);
        api.bind();
        idle();
        api.destroy();
        idle();
    }

    static Client client(Class<?> receiverClass) {
        Client client = new Client();
        client.packageName = RuntimeEnvironment.getApplication().getPackageName();
        client.name = receiverClass.getName();
        return client;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the clock by the given time, running due messages and due alarms. */
    void advance(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            long step = Math.min(500, end - SystemClock.uptimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            fireAlarms();
        }
        idle();
    }

    void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= now(alarm.getType())) {
            alarms.fireAlarm(alarm);
            idle();
        }
    }

    private static long now(int type) {
        return type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
    }

    /** A still GPS fix, timed by Robolectric's clock as {@link #vehicleFix} times it. */
    void gpsFix(double latitude, double longitude) {
        vehicleFix(latitude, longitude, 0f, 0f);
    }

    /** A GPS fix moving at speed (m/s) and bearing (degrees), timed by Robolectric's clock (advance() moves it). */
    void vehicleFix(double latitude, double longitude, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** The broadcasts sent to the given receiver class so far. */
    List<Intent> broadcastsTo(Class<?> receiverClass) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && receiverClass.getName().equals(intent.getComponent().getClassName())) {
                result.add(intent);
            }
        }
        return result;
    }
}

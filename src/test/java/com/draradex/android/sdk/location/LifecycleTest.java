/*
 * Tests the SDK API singleton and the engine service through their lifecycle under Robolectric. A
 * host from EngineTestSupport starts the service, and clients are registered and fed GPS fixes;
 * destroying the host must then release listeners, disable receivers, clear preferences and make
 * the API refuse calls, while a second host serves again. queue() fills the API's request queue as
 * its public methods would while unbound; setLocationEngineService and bind then replay it, and
 * logged() counts matching lines under the API's log tag. Further tests cover the licence check,
 * the boot, package and heartbeat receivers, LooperThreadPool wake-lock counting and parcelled
 * clients.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.draradex.android.sdk.location.DraradexLocationProviderApi.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.concurrent.LooperThreadPool;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineServiceHeartbeatBroadcastReceiver;
import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineDatabase;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.RequestType;
import com.draradex.locationengine.lib.data.DataService;
import com.draradex.locationengine.lib.data.GeofenceDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * An empty handler: the tests read geofence events from the broadcast intents.
     */
    public static class Receiver extends DraradexGeofenceEventReceiver {
        @Override
        protected void onGeofenceEvent(Context context, DraradexGeofenceEvent event) {
        }
    }

    @After
    public void forgetInstance() {
        // The singleton is static, so it is cleared after each test and the next one builds its
        // own.
        DraradexLocationProviderApi.sInstance = null;
    }

    @Test
    public void destroyEndsTheRunAndASecondServiceServesAgain() {
        EngineTestSupport host = new EngineTestSupport().withAccelerometer();
        LocationEngineService service = host.start();
        Client client = EngineTestSupport.client(Receiver.class);
        // Radius 100 m around 37.7720; fixes run north from 37.7700 in 0.0001° steps, so by the
        // last fix, 37.7714, they are about 67 m from the centre.
        assertEquals(200, service.addGeofence("home", 37.7720, -122.4200, 100, client).code);
        assertEquals(200, service.requestActivityUpdates(client).code);
        assertEquals(200, service.requestInVehicleLocationUpdates(0, client).code);
        for (int i = 0; i < 15; i++) {
            host.gpsFix(37.7700 + i * 0.0001, -122.4200);
            host.advance(5000);
        }
        Context app = host.app;
        GeofenceDataService geofenceData = GeofenceDataService.instance;
        // Shows there is state for destroy to clear.
        assertNotNull(geofenceData.lastLocation);
        assertFalse(app.getSharedPreferences("Draradex", 0).getAll().isEmpty());

        // Taken before destroy so the test can check afterwards that this object refuses calls.
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(app);
        host.destroy();
        // Runs work posted on the simulated clock during shutdown.
        host.advance(60000);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Each controller is dropped after it stops.
        assertNull(service.geofenceController);
        assertNull(service.activityController);
        assertNull(service.inVehicleController);
        // The controllers' stops ran to their end: no fix, sample or geofence index is kept.
        assertNull(geofenceData.lastLocation);
        // No location or sensor listener may stay registered.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        PackageManager pm = app.getPackageManager();
        // The heartbeat and boot receivers are disabled, so neither path can start the service
        // again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, LocationEngineServiceHeartbeatBroadcastReceiver.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, DraradexLocationProviderApiBootCompletedReceiver.class)));
        // The "Draradex" preferences must be empty, where before destroy they held entries.
        assertTrue(app.getSharedPreferences("Draradex", 0).getAll().isEmpty());
        try {
            // Any call on the destroyed instance throws DraradexSdkRuntimeException.
            api.removeGeofences();
            fail();
        } catch (DraradexSdkRuntimeException e) {
            assertEquals("instance destroyed", e.getMessage());
        }

        EngineTestSupport second = new EngineTestSupport();
        LocationEngineService service2 = second.start();
        // The client is reused against a new host and service.
        assertEquals(200, service2.addGeofence("again", 37.7750, -122.4200, 100, client).code);
        // Forty fixes run from 37.7730 to 37.7769 and pass through the 100 m circle around
        // 37.7750.
        for (int i = 0; i < 40; i++) {
            second.gpsFix(37.7730 + i * 0.0001, -122.4200);
            second.advance(5000);
        }
        boolean served = false;
        for (Intent intent : second.broadcastsTo(Receiver.class)) {
            DraradexGeofenceEvent event = DraradexGeofenceEvent.fromIntent(intent);
            // Other events may arrive too; at least one must carry the new geofence id.
            served |= event != null && "again".equals(event.getGeofenceId());
        }
        assertTrue(served);
        second.destroy();
    }

    /** Puts a request in the API's queue as its public methods queue it while unbound. */
    static InternalLocationProviderApiRequest queue(DraradexLocationProviderApi api, int type, String id, Class<?> receiverClass) {
        // Every request gets the same point, radius and latency, and callers set any callback on
        // the returned request.
        InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();
        request.type = type;
        request.id = id;
        request.latitude = 37.7720;
        request.longitude = -122.4200;
        request.radius = 100;
        request.maxLatency = 60;
        request.receiverClass = receiverClass;
        api.mLocationProviderApiRequests.add(request);
        return request;
    }

    static TreeSet<String> storedClientTypes(Context app) {
        TreeSet<String> types = new TreeSet<>();
        // Reads the stored clients of every request type; the sorted set of type names makes
        // comparison independent of order and duplicates.
        for (Object client : new LocationEngineDatabase(app).queryClientsByType(RequestType.values())) {
            types.add(((Client) client).type.name());
        }
        return types;
    }

    @Test
    public void queuedRequestsReplayInOrderAndA500KeepsThem() {
        EngineTestSupport host = new EngineTestSupport().withAccelerometer();
        LocationEngineService service = host.start();
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(host.app);
        List<String> answers = new ArrayList<>();
        // Nine requests, kept in the order the API must replay them.
        queue(api, API_TYPE_ADD_GEOFENCE, "home", Receiver.class);
        queue(api, API_TYPE_ADD_GEOFENCE, "work", Receiver.class);
        queue(api, API_TYPE_REMOVE_GEOFENCE, "work", null);
        queue(api, API_TYPE_MONITORING_GEOFENCE, "home", null).monitoringGeofenceCallback = (id, monitoring) -> answers.add(id);
        queue(api, API_TYPE_REQUEST_ACTIVITY_CHANGES, null, Receiver.class);
        queue(api, API_TYPE_REQUEST_ACTIVITY_UPDATES, null, Receiver.class);
        queue(api, API_TYPE_REMOVE_ACTIVITY_UPDATES, null, null);
        queue(api, API_TYPE_REQUEST_DEVICE_HOLDING, null, Receiver.class);
        queue(api, API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES, null, Receiver.class);

        // A service whose controllers are not running answers 500: the replay stops, all stay
        // queued, and the error is logged, not thrown into the connection callback.
        api.setLocationEngineService(Robolectric.buildService(LocationEngineService.class).get());
        // The error is logged once for the whole replay, not once per request.
        assertEquals(1, logged("geofencer not running"));
        assertEquals(9, api.mLocationProviderApiRequests.size());
        // The failing service is not kept as the connection.
        assertNull(api.mLocationEngineService);

        // Connected as Android does: the queue replays against the running service, in order.
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, LocationEngineService.class), service.onBind(null));
        api.bind();
        // Lets the connection callback and the replay run.
        host.advance(1000);
        assertTrue(api.mLocationProviderApiRequests.isEmpty());
        assertEquals(service, api.mLocationEngineService);
        // The monitoring callback answered once, for "home".
        assertEquals(List.of("home"), answers);
        Client client = EngineTestSupport.client(Receiver.class);
        // "home" is still monitored, and "work" was added then removed.
        assertEquals(Boolean.TRUE, service.monitoringGeofence("home", client).extra);
        assertEquals(Boolean.FALSE, service.monitoringGeofence("work", client).extra);
        // Activity updates were requested and then removed, so that type is gone and four types
        // remain.
        assertEquals(new TreeSet<>(List.of("ActivityChange", "DeviceHolding", "Geofence", "InVehicleLocationProvider")), storedClientTypes(host.app));

        queue(api, API_TYPE_REMOVE_GEOFENCES, null, null);
        queue(api, API_TYPE_REMOVE_ACTIVITY_CHANGES, null, null);
        queue(api, API_TYPE_REMOVE_DEVICE_HOLDING, null, null);
        queue(api, API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES, null, null);
        // Passing the service directly replays the new queue without binding again.
        api.setLocationEngineService(service);
        host.advance(1000);
        assertEquals(Boolean.FALSE, service.monitoringGeofence("home", client).extra);
        // The four remove requests leave no stored client of any type.
        assertTrue(storedClientTypes(host.app).isEmpty());

        // A queued shutdown ends the replay and the run (this test's destroy): what follows it is dropped.
        queue(api, API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE, null, null);
        queue(api, API_TYPE_ADD_GEOFENCE, "late", Receiver.class);
        api.setLocationEngineService(service);
        host.idle();
        // mDestroyed counts destroys, and exactly one happened.
        assertEquals(1, api.mDestroyed.get());
        assertNull(api.mLocationEngineService);
        // The queue itself is null, so the "late" request is gone.
        assertNull(api.mLocationProviderApiRequests);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    static void addLicenceMetaData(Context app) {
        // Fills in both licence keys with values that fail the check, so the API logs the refusal
        // instead of the missing key.
        Bundle metaData = new Bundle();
        metaData.putString("com.draradex.android.sdk.CLIENT_ID", "example-client");
        metaData.putString("com.draradex.android.sdk.API_KEY", "example-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    static int logged(String text) {
        int count = 0;
        // Counts each log item under the API's tag whose message contains the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DraradexLocationProviderApi.TAG)) {
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theLicenceCheckStaysInForce() {
        Application app = RuntimeEnvironment.getApplication();
        // Without meta-data the API logs that the client id is missing.
        DraradexLocationProviderApi.getInstance(app);
        assertEquals(1, logged("meta-data [com.draradex.android.sdk.CLIENT_ID] not set"));

        // Clears the singleton so the next getInstance runs the check again with meta-data
        // present.
        DraradexLocationProviderApi.sInstance = null;
        addLicenceMetaData(app);
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(app);
        assertEquals(1, logged("invalid clientId and/or apiKey"));
        // Every public call is made after the refusal; none may queue a request, start or bind the
        // service, or call the monitoring callback.
        api.addGeofence("home", 37.7720, -122.4200, 100, Receiver.class);
        api.removeGeofence("home");
        api.removeGeofences();
        api.monitoringGeofence("home", (id, monitoring) -> fail());
        api.requestActivityChanges(Receiver.class);
        api.removeActivityChanges();
        api.requestActivityUpdates(Receiver.class);
        api.removeActivityUpdates();
        api.requestDeviceHolding(Receiver.class);
        api.removeDeviceHolding();
        api.requestInVehicleLocationUpdates(Receiver.class);
        api.removeInVehicleLocationUpdates();
        assertTrue(api.mLocationProviderApiRequests.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // The boot receiver is left in its default state, neither enabled nor disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, DraradexLocationProviderApiBootCompletedReceiver.class)));
    }

    @Test
    public void bootAndPackageReceiversEndInTheRefusedCheckWhileTheHeartbeatStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        addLicenceMetaData(app);
        // The boot receiver creates the API instance, which then refuses the licence.
        new DraradexLocationProviderApiBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(DraradexLocationProviderApi.sInstance);
        assertEquals(1, logged("invalid clientId and/or apiKey"));

        // The package-updated receiver acts for this app's package only, and only while the boot receiver is enabled.
        DraradexLocationProviderApi.sInstance = null;
        DraradexLocationProviderApiPackageUpdatedReceiver packageUpdated = new DraradexLocationProviderApiPackageUpdatedReceiver();
        Intent ownPackage = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        // With the boot receiver in its default state, the update for this app's own package does
        // nothing.
        packageUpdated.onReceive(app, ownPackage);
        assertNull(DraradexLocationProviderApi.sInstance);
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, DraradexLocationProviderApiBootCompletedReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // Once the boot receiver is enabled, another package's update is still ignored.
        packageUpdated.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertNull(DraradexLocationProviderApi.sInstance);
        packageUpdated.onReceive(app, ownPackage);
        assertNotNull(DraradexLocationProviderApi.sInstance);
        // The second refusal comes from the instance made for this app's own package.
        assertEquals(2, logged("invalid clientId and/or apiKey"));
        // Neither receiver path starts the service.
        assertNull(shadowOf(app).getNextStartedService());

        // The heartbeat starts the service directly, whatever the licence state.
        new LocationEngineServiceHeartbeatBroadcastReceiver().onReceive(app, new Intent());
        assertEquals(LocationEngineService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Cancelling a task that already ran gives back no second reference: the next task keeps its wake lock. */
    @Test
    public void cancellingATaskThatRanLeavesTheNextTasksReference() {
        List<String> wakeLock = new ArrayList<>();
        // A DataService that records each start as "held" and each stop as "released", standing
        // for the wake lock.
        DataService.instance = new DataService() {
            protected void onStart(Map params) {
                wakeLock.add("held");
            }

            protected void onStop(Map params) {
                wakeLock.add("released");
            }
        };
        LooperThreadPool pool = new LooperThreadPool(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), "test");
        // The first task takes a reference, runs when the main looper idles and then releases it.
        Object ran = pool.submit(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        pool.submit(() -> { });
        // Cancelling the task that already ran must not release the reference held for the second
        // task.
        pool.cancel(ran);
        assertEquals(List.of("held", "released", "held"), wakeLock);
        // Running the second task releases its own reference.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("held", "released", "held", "released"), wakeLock);
        // Clears the static instance so other tests do not see this recorder.
        DataService.instance = null;
    }

    /** A client passed through a parcel keeps its type, so its key can still be made. */
    @Test
    public void aClientKeepsItsTypeThroughAParcel() {
        Client client = EngineTestSupport.client(Receiver.class);
        // getKey needs the type, so one is set before writing.
        client.type = RequestType.Geofence;
        Parcel parcel = Parcel.obtain();
        client.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        assertEquals(client.getKey(), ((Client) Client.CREATOR.createFromParcel(parcel)).getKey());
        parcel.recycle();
    }
}

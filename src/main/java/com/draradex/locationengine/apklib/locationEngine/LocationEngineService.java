/*
 * Hosts the location engine inside an Android service that is both started and bound. onCreate
 * fills the engine's static singletons with Android data services unless mock data is on, and
 * clears singletons left by an earlier run. It then builds one store, one engine and one database,
 * shares them among three controllers and starts those controllers. It also schedules a 15-minute
 * heartbeat alarm that starts the service again, and runs the service in the foreground. Every
 * public API method reads one controller field and either delegates to it or answers with a 500
 * status when that field is still null.
 */
package com.draradex.locationengine.apklib.locationEngine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.concurrent.DefaultThreadPoolFactory;
import com.draradex.locationengine.apklib.data.GpsLocationDataService;
import com.draradex.locationengine.apklib.data.MotionDataService;
import com.draradex.locationengine.apklib.data.PassiveLocationDataService;
import com.draradex.locationengine.apklib.data.ProximityDataService;
import com.draradex.locationengine.apklib.data.WakeLockDataService;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.ActivityServiceController;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.GeofenceServiceController;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.InVehicleLocationServiceController;
import com.draradex.locationengine.apklib.locationEngine.support.DefaultLocationEngineProperties;
import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineBinder;
import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineDatabase;
import com.draradex.locationengine.apklib.locationEngine.support.SharedPreferencesStore;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.apklib.util.AndroidJsonModelLoader;
import com.draradex.locationengine.apklib.util.LocationEngineUtil;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.data.ActivityDataService;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.DataService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.FloatDataService;
import com.draradex.locationengine.lib.data.GeofenceDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.PassiveLocationService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.json.JsonModelLoader;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;
import com.draradex.locationengine.lib.locationEngine.serviceStates.ActivityService;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceService;
import com.draradex.locationengine.lib.locationEngine.serviceStates.TrackerService;
import com.draradex.locationengine.lib.locationEngine.support.EngineState;

import java.util.Properties;

/**
 * The bound, started service that runs the location engine: it creates the engine's data services
 * and its three controllers, and hands each API call to one of them.
 */
public class LocationEngineService extends Service
{
	/**
	 * Id of the foreground notification posted in onCreate.
	 */
	static final int NOTIFICATION_ID = 0x4452;

	/**
	 * The controller fields are set in onCreate; until then the API methods below see null and
	 * answer through notRunning.
	 */
	public ActivityServiceController activityController;
	public GeofenceServiceController geofenceController;
	public InVehicleLocationServiceController inVehicleController;
	/**
	 * Shared-preferences store that the engine is built on and that onStartCommand writes to.
	 */
	public SharedPreferencesStore storage;
	/**
	 * The single LocationEngine handed to all three controllers.
	 */
	public LocationEngine dispatcher;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Pools cache the wake lock service and the registry when they are built, so these come first.
		DataService.instance = new WakeLockDataService(this);
		ThreadPoolRegistry.instance = new DefaultThreadPoolFactory(this);
		// One properties object, built over an empty Properties, serves both as the engine's
		// shared state and as the properties singleton.
		EngineState.shared = DefaultLocationEngineProperties.instance = new DefaultLocationEngineProperties(new Properties());

		// With mock data on, the lib getInstance() methods hand out the playback services instead.
		if (!MockSensorSettings.useMockData)
		{
			// Battery goes through setInstance and the other services through their instance
			// fields. A lib getInstance such as PassiveLocationService's returns the instance
			// whenever one is set, so these Android versions are what the engine gets.
			BatteryDataService.setInstance(new com.draradex.locationengine.apklib.data.BatteryDataService(this));
			LocationDataService.instance = new GpsLocationDataService(this);
			PassiveLocationService.instance = new PassiveLocationDataService(this);
			NetworkLocationDataService.instance = new com.draradex.locationengine.apklib.data.NetworkLocationDataService(this);
			SensorDataService.instance = new MotionDataService(this);
			FloatDataService.instance = new ProximityDataService(this);
			SignificantMotionDataService.instance = new com.draradex.locationengine.apklib.data.SignificantMotionDataService(this);
			WifiScanDataService.instance = new com.draradex.locationengine.apklib.data.WifiScanDataService(this);
		}
		// The activity models are parsed through it in playback too: it has no mock.
		JsonModelLoader.instance = new AndroidJsonModelLoader();

		// Engine singletons left by an earlier run in this process hold that run's services and
		// pools: they are built anew for this one.
		GeofenceManager.instance = null;
		GeofenceDataService.instance = null;
		ErrorDataService.instance = null;
		GeofenceService.instance = null;
		ActivityService.instance = null;
		ActivityDataService.instance = null;
		TrackerService.instance = null;

		// The store comes first because the engine is built on it; the single database and engine
		// are then shared by all three controllers.
		storage = new SharedPreferencesStore(this);
		dispatcher = new LocationEngine(storage);
		LocationEngineDatabase database = new LocationEngineDatabase(this);
		geofenceController = new GeofenceServiceController(this, database, dispatcher);
		activityController = new ActivityServiceController(this, database, dispatcher);
		inVehicleController = new InVehicleLocationServiceController(this, database, dispatcher);

		// Clients stored by an earlier run are served again; with none, a start does nothing.
		geofenceController.start();
		activityController.start();
		inVehicleController.start();

		// The heartbeat receiver is enabled before its alarm is set, and DONT_KILL_APP keeps the
		// running app from being stopped by this change.
		getPackageManager().setComponentEnabledSetting(
				new ComponentName(this, LocationEngineServiceHeartbeatBroadcastReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		// Request code 0 with the same target gives a matching PendingIntent on every onCreate, so
		// setting the alarm again replaces the earlier one instead of adding a second.
		// ELAPSED_REALTIME_WAKEUP wakes the device: the first beat comes 15 minutes from now and
		// later beats about every 15 minutes, inexact so Android may batch them.
		PendingIntent heartbeat = PendingIntent.getBroadcast(this, 0,
				new Intent(this, LocationEngineServiceHeartbeatBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, heartbeat);
		// Runs the service in the foreground, with a notification built around the heartbeat
		// intent.
		startForeground(NOTIFICATION_ID, LocationEngineUtil.buildNotification(this, heartbeat));
	}

	/**
	 * Each start overwrites processKilled, so the value only describes the latest start;
	 * START_STICKY asks Android to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky restart after the process was killed comes with a null intent.
		SharedPreferencesStore storage = this.storage;
		// Skipped while storage is null, that is, before onCreate has set it.
		if (storage != null)
		{
			storage.setProperty("processKilled", intent == null ? "1" : "0");
		}
		// Writes "1" for a null intent and "0" for any other.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new LocationEngineBinder over this service.
		return new LocationEngineBinder(this);
	}

	/**
	 * Builds the reply used when a controller field is null, with code 500 and the given message;
	 * it is static and touches no service state.
	 */
	static Status notRunning(String message)
	{
		Status status = new Status();
		status.code = 500;
		status.message = message;
		return status;
	}

	/**
	 * Reads the field once into a local so the null check and the call use the same controller.
	 * For example, a call before onCreate returns code 500 with "geofencer not running".
	 */
	public Status addGeofence(String id, double latitude, double longitude, int radius, Client client)
	{
		GeofenceServiceController controller = geofenceController;
		return controller != null ? controller.addGeofence(id, latitude, longitude, radius, client) : notRunning("geofencer not running");
	}

	/**
	 * Removes one of this client's fences by its id.
	 */
	public Status removeGeofence(String id, Client client)
	{
		GeofenceServiceController controller = geofenceController;
		return controller != null ? controller.removeGeofence(id, client) : notRunning("geofencer not running");
	}

	/**
	 * Maps to clearGeofences, which covers all of the client's fences at once.
	 */
	public Status removeGeofences(Client client)
	{
		GeofenceServiceController controller = geofenceController;
		return controller != null ? controller.clearGeofences(client) : notRunning("geofencer not running");
	}

	/**
	 * Answers through hasGeofence; the result comes back as a Status.
	 */
	public Status monitoringGeofence(String id, Client client)
	{
		GeofenceServiceController controller = geofenceController;
		return controller != null ? controller.hasGeofence(id, client) : notRunning("geofencer not running");
	}

	/**
	 * The six activity methods share activityController and the same 500 reply, and differ only in
	 * the controller method they call.
	 */
	public Status requestActivityChanges(Client client)
	{
		ActivityServiceController controller = activityController;
		return controller != null ? controller.addActivityChangeReceiver(client) : notRunning("activity recognition not running");
	}

	public Status removeActivityChanges(Client client)
	{
		ActivityServiceController controller = activityController;
		return controller != null ? controller.removeActivityChangeReceiver(client) : notRunning("activity recognition not running");
	}

	/**
	 * Update receivers are registered apart from change receivers, through
	 * addActivityUpdateReceiver.
	 */
	public Status requestActivityUpdates(Client client)
	{
		ActivityServiceController controller = activityController;
		return controller != null ? controller.addActivityUpdateReceiver(client) : notRunning("activity recognition not running");
	}

	public Status removeActivityUpdates(Client client)
	{
		ActivityServiceController controller = activityController;
		return controller != null ? controller.removeActivityUpdateReceiver(client) : notRunning("activity recognition not running");
	}

	/**
	 * Device-holding receivers have their own add and remove pair on the activity controller.
	 */
	public Status requestDeviceHolding(Client client)
	{
		ActivityServiceController controller = activityController;
		return controller != null ? controller.addDeviceHoldingReceiver(client) : notRunning("activity recognition not running");
	}

	public Status removeDeviceHolding(Client client)
	{
		ActivityServiceController controller = activityController;
		return controller != null ? controller.removeDeviceHoldingReceiver(client) : notRunning("activity recognition not running");
	}

	/**
	 * maxLatency is passed unchanged to registerClient; no range is checked here.
	 */
	public Status requestInVehicleLocationUpdates(int maxLatency, Client client)
	{
		InVehicleLocationServiceController controller = inVehicleController;
		return controller != null ? controller.registerClient(maxLatency, client) : notRunning("in-vehicle location provider not running");
	}

	/**
	 * Unregisters by client alone, with no latency argument.
	 */
	public Status removeInVehicleLocationUpdates(Client client)
	{
		InVehicleLocationServiceController controller = inVehicleController;
		return controller != null ? controller.unregisterClient(client) : notRunning("in-vehicle location provider not running");
	}
}

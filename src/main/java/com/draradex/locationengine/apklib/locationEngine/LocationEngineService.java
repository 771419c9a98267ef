package com.draradex.locationengine.apklib.locationEngine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draradex.locationengine.apklib.locationEngine.serviceControllers.ActivityServiceController;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.GeofenceServiceController;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.InVehicleLocationServiceController;
import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineBinder;
import com.draradex.locationengine.apklib.locationEngine.support.SharedPreferencesStore;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;

/**
 * The bound, started service that runs the location engine.
 */
public class LocationEngineService extends Service
{
	public ActivityServiceController locationController;
	public GeofenceServiceController gpsController;
	public InVehicleLocationServiceController passiveController;
	public SharedPreferencesStore storage;
	public LocationEngine dispatcher;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocationEngineBinder(this);
	}

	public Status requestLocation(String id, double latitude, double longitude, int radius, Client client) { return null; }
	public Status stopLocationByName(String id, Client client) { return null; }
	public Status getClientStatus(Client client) { return null; }
	public Status requestLocationByName(String id, Client client) { return null; }
	public Status resumeClient(Client client) { return null; }
	public Status startClient(Client client) { return null; }
	public Status updateClient(Client client) { return null; }
	public Status stopClient(Client client) { return null; }
	public Status removeClient(Client client) { return null; }
	public Status pauseClient(Client client) { return null; }
	public Status setPassiveMode(int maxLatency, Client client) { return null; }
	public Status getPassiveStatus(Client client) { return null; }
}

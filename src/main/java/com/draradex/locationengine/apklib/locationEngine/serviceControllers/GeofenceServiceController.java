/*
 * Manages geofences that client apps register, and delivers breach notifications to each owning
 * app. The add, remove and clear methods check their arguments on the caller's thread, return a
 * Status, and post a message that onMessage later applies to the shared GeofenceManager, saving or
 * dropping the client record. On attach the controller listens on GeofenceDataService and starts
 * it; when the service reports completion with changes, the controller stops listening and
 * registers the geofence sensor pipeline. onData groups the breaches of each buffered fix by owner
 * package and broadcasts them to that owner's receiver. onGeofenceRemoved keeps the persisted
 * ingress-key list in step with removals.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineDatabase;
import com.draradex.locationengine.apklib.locationEngine.support.SqliteGeofenceManager;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ClientKey;
import com.draradex.locationengine.apklib.models.RequestType;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.apklib.util.LocationEngineUtil;
import com.draradex.locationengine.lib.concurrent.ManagedService;
import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.data.GeofenceDataService;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.GeofenceSensorController;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreController;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreFactory;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;
import com.draradex.locationengine.lib.locationEngine.support.PropertyStore;
import com.draradex.locationengine.lib.models.data.BufferedLocation;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.models.data.GeofenceId;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.locationengine.lib.util.PairListParser;
import com.draradex.locationengine.lib.util.PairListSerializer;
import com.draradex.logging.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class GeofenceServiceController extends BaseServiceController implements ManagedService.CompletionListener, GeofenceManager.GeofenceListener
{
	/**
	 * Starts as the process-wide GeofenceManager and is replaced in the constructor unless it is
	 * SQLite-backed; onRelease sets it to null, after which every public operation answers 500
	 * "geofencer not running".
	 */
	GeofenceManager geofencer = GeofenceManager.getInstance();
	/**
	 * Set once in the constructor; attach starts this service and detach stops it.
	 */
	GeofenceDataService dataStore;

	private static final String TAG = "LocationEngineGeofenceServiceController";

	public GeofenceServiceController(LocationEngineService service, LocationEngineDatabase database, LocationEngine locationEngine)
	{
		// The base class gets a factory that builds a GeofenceSensorController and a selector that
		// loads only clients stored with the Geofence request type.
		super(TAG, service, database, locationEngine, new SensorCoreFactory() {

			@Override
			public SensorCoreController create(LocationEngine locationEngine)
			{
				return new GeofenceSensorController(locationEngine);
			}
		}, new ClientSelector() {

			@Override
			public List<Client> getClients(LocationEngineDatabase database)
			{
				return database.queryClientsByType(new RequestType[]{RequestType.Geofence});
			}
		});

		// The new SqliteGeofenceManager is also written to the static GeofenceManager.instance, so
		// later getInstance callers share this database-backed store instead of creating another.
		if (this.geofencer == null || !(this.geofencer instanceof SqliteGeofenceManager))
		{
			this.geofencer = GeofenceManager.instance = new SqliteGeofenceManager(this.database);
		}

		this.dataStore = GeofenceDataService.getInstance();
		// Registration lets onGeofenceRemoved prune saved ingress keys; onRelease removes it
		// again.
		this.geofencer.addListener(this);
	}

	/**
	 * Message codes shared by post and the switch in onMessage; each code fixes the payload shape
	 * unpacked there.
	 */
	private static final int REQUEST_GEOFENCE = 0;
	private static final int REMOVE_GEOFENCE = 1;
	private static final int CLEAR_GEOFENCES = 2;

	// REQUEST GEOFENCE
	public Status addGeofence(String id, double latitude, double longitude, int radius, Client client)
	{
		// The field is read once into a local, so a null assignment by onRelease part-way through
		// does not affect this call.
		GeofenceManager geofencer = this.geofencer;

		Status result = new Status();
		if (geofencer != null)
		{
			try
			{
				// Checks run in order and the first failure returns 500 naming that parameter: an
				// id of "  " with latitude 95 reports only the id. Ranges are inclusive, so
				// latitude 90.0 passes and 90.5 fails.
				if (id == null || id.trim().length() == 0)
				{
					result.code = 500;
					result.message = "Missing parameter: " + "id";
					return result;
				}

				if (latitude < -90.0d || latitude > 90.0d)
				{
					result.code = 500;
					result.message = "Invalid parameter: " + "latitude";
					return result;
				}

				if (longitude < -180.0d || longitude > 180.0d)
				{
					result.code = 500;
					result.message = "Invalid parameter: " + "longitude";
					return result;
				}

				// A radius of 49 is rejected and 50 accepted.
				if (radius < 50)
				{
					result.code = 500;
					result.message = "radius cannot be less than 50m";
					return result;
				}

				String packageName = client != null ? client.packageName : null;
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: " + "packageName";
					return result;
				}

				String receiverClass = client != null ? client.name : null;
				if (receiverClass == null)
				{
					result.code = 500;
					result.message = "Missing parameter: " + "receiverClass";
					return result;
				}

				// Code 200 only means the request was queued; failures while applying it in
				// onMessage are logged and never reach the caller.
				result.code = 200;

				// The array order must match the indices unpacked under REQUEST_GEOFENCE;
				// latitude, longitude and radius are boxed to Double and Integer here, which the
				// casts there depend on.
				this.post(REQUEST_GEOFENCE, new Object[]{id, latitude, longitude, radius, client});
			}
			catch (Exception ex)
			{
				result.code = 500;
				result.message = ex.getMessage();

				ex.printStackTrace();
				ErrorLogger.log(TAG, ex);
			}
		}
		else
		{
			result.code = 500;
			result.message = "geofencer not running";
		}

		return result;
	}

	@Override
	protected void onMessage(int what, Object payload)
	{
		switch (what)
		{
			// REQUEST
			case REQUEST_GEOFENCE:
			{
				Object[] values = (Object[])payload;
				String id = (String) values[0];
				double latitude = (Double) values[1];
				double longitude = (Double) values[2];
				int radius = (Integer) values[3];
				Client client = (Client) values[4];

				GeofenceManager geofencer = this.geofencer;

				if (geofencer != null)
				{
					try
					{
						String packageName = client.packageName;

						Geofence geofence = new Geofence(id, latitude, longitude, radius);
						geofence.owner = packageName;

						// An existing geofence with the same key is kept and written back only
						// when copyChangesTo reports a difference, so re-adding an identical
						// geofence leaves the store untouched.
						Geofence existingGeofence = geofencer.findGeofence(geofence.getKey());
						if (existingGeofence != null)
						{
							if (geofence.copyChangesTo(existingGeofence))
							{
								geofencer.updateGeofence(existingGeofence);
							}
						}
						else
						{
							geofencer.addGeofence(geofence);
						}

						// The client is saved as a geofence client on every add, including when
						// nothing changed.
						saveClient(ClientTypeSetter.withGeofence(client));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						ErrorLogger.log(TAG, ex);
					}
				}
			}
				break;

			// REMOVE
			case REMOVE_GEOFENCE:
			{
				Object[] values = (Object[]) payload;
				String id = (String) values[0];
				Client client = (Client) values[1];

				GeofenceManager geofencer = this.geofencer;

				if (geofencer != null)
				{
					try
					{
						String packageName = client.packageName;

						// Lookup pairs the id with the caller's package, so an id registered by
						// another package is not found or removed.
						Geofence geofence = geofencer.findGeofence(new GeofenceId(id, packageName));
						if (geofence != null)
						{
							geofencer.removeGeofence(geofence);
						}

						// The client record goes only once the package has no geofences left,
						// which is also checked when the id was not found.
						if (geofencer.countGeofencesByTag(packageName) == 0)
						{
							this.removeClient(ClientTypeSetter.withGeofence(client).getKey());
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						ErrorLogger.log(TAG, ex);
					}
				}
			}
				break;

				// CLEAR
			case CLEAR_GEOFENCES:
			{
				Client client = (Client) payload;

				GeofenceManager geofencer = this.geofencer;

				if (geofencer != null)
				{
					try
					{
						int size;

						// Each of the package's geofences is removed, then the client record is
						// removed whether or not any existed.
						List<Geofence> myGeofences = geofencer.getGeofencesByTag(client.packageName);
						size = myGeofences != null ? myGeofences.size() : 0;
						if (size > 0)
						{
							for (int x = 0; x < size; x++)
							{
								geofencer.removeGeofence(myGeofences.get(x));
							}
						}

						this.removeClient(ClientTypeSetter.withGeofence(client).getKey());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						ErrorLogger.log(TAG, ex);
					}
				}
			}
				break;
		}
	}

	// REMOVE GEOFENCE
	public Status removeGeofence(String id, Client client)
	{
		GeofenceManager geofencer = this.geofencer;

		Status result = new Status();
		if (geofencer != null)
		{
			try
			{
				if (id == null || id.trim().length() == 0)
				{
					result.code = 500;
					result.message = "Missing parameter: " + "id";
					return result;
				}

				String packageName = client != null ? client.packageName : null;
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: " + "packageName";
					return result;
				}

				result.code = 200;

				// Payload is {id, client}, matching the unpacking under REMOVE_GEOFENCE.
				this.post(REMOVE_GEOFENCE, new Object[]{id, client});
			}
			catch (Exception ex)
			{
				result.code = 500;
				result.message = ex.getMessage();

				ex.printStackTrace();
				ErrorLogger.log(TAG, ex);
			}
		}
		else
		{
			result.code = 500;
			result.message = "geofencer not running";
		}

		return result;
	}

	// CLEAR GEOFENCES
	public Status clearGeofences(Client client)
	{
		GeofenceManager geofencer = this.geofencer;

		Status result = new Status();
		if (geofencer != null)
		{
			try
			{
				String packageName = client != null ? client.packageName : null;
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: " + "packageName";
					return result;
				}

				result.code = 200;

				// This payload is the Client itself, not an array, as CLEAR_GEOFENCES expects.
				this.post(CLEAR_GEOFENCES, client);
			}
			catch (Exception ex)
			{
				result.code = 500;
				result.message = ex.getMessage();

				ex.printStackTrace();
				ErrorLogger.log(TAG, ex);
			}
		}
		else
		{
			result.code = 500;
			result.message = "geofencer not running";
		}

		return result;
	}

	// HAS GEOFENCE
	public Status hasGeofence(String id, Client client)
	{
		GeofenceManager geofencer = this.geofencer;

		Status result = new Status();
		if (geofencer != null)
		{
			try
			{
				if (id == null || id.trim().length() == 0)
				{
					result.code = 500;
					result.message = "Missing parameter: " + "id";
					return result;
				}

				String packageName = client != null ? client.packageName : null;
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: " + "packageName";
					return result;
				}

				result.code = 200;

				// Unlike the other operations this reads the manager directly instead of posting a
				// message; extra holds true when a geofence with this id and package exists.
				result.extra = geofencer.findGeofence(new GeofenceId(id, packageName)) != null;
			}
			catch (Exception ex)
			{
				result.code = 500;
				result.message = ex.getMessage();

				ex.printStackTrace();
				ErrorLogger.log(TAG, ex);
			}
		}
		else
		{
			result.code = 500;
			result.message = "geofencer not running";
		}

		return result;
	}

	@Override
	public void onRelease()
	{
		// Detaches from the manager and drops the reference, which turns later public calls into
		// 500 responses.
		GeofenceManager geofencer = this.geofencer;
		if (geofencer != null)
		{
			geofencer.removeListener(this);
			this.geofencer = null;
		}

		// dataStore stays: the shutdown's stop, handled after this release, stops it in detach.
	}

	// GEOFENCE LISTENER
	@Override
	public void onGeofenceAdded(Geofence geofence)
	{
	}

	@Override
	public void onGeofenceRemoved(Geofence geofence)
	{
		LocationEngine locationEngine = this.locationEngine;
		PropertyStore engineSupport = locationEngine != null ? locationEngine.engineSupport : null;
		if (locationEngine != null && engineSupport != null)
		{
			// The property holds a pair-list string of GeofenceIds; it is rewritten only when the
			// removed geofence's key is found in it.
			String ingressGeofenceKeysVal = engineSupport.getProperty("ingressGeofenceKeys");
			if (ingressGeofenceKeysVal != null)
			{
				List<GeofenceId> ingressGeofenceKeys = PairListParser.parse(ingressGeofenceKeysVal);
				int ingressSize = ingressGeofenceKeys != null ? ingressGeofenceKeys.size() : 0;
				if (ingressSize > 0)
				{
					GeofenceId key = geofence.getKey(); 
					int matches = 0;
					
					Iterator<GeofenceId> it = ingressGeofenceKeys.iterator();
					while (it.hasNext())
					{
						GeofenceId ingressKey = it.next();
						// Only the first equal key is removed: with saved keys [A, B, B], removing
						// B leaves [A, B].
						if (key.equals(ingressKey))
						{
							matches++;						
							it.remove();
							
							break;
						}
					}
					
					if (matches > 0)
					{
						engineSupport.setProperty("ingressGeofenceKeys", PairListSerializer.toPairString(ingressGeofenceKeys));
					}
				}
			}
		}
	}

	@Override
	public void onGeofenceUpdated(Geofence geofence)
	{
	}

	// DATA
	@Override
	protected void onData(LocationFix locationFix)
	{
		LocationEngineService service = this.service;
		if (service != null)
		{
			try
			{
				// The fix must be a BufferedLocation; any other type throws here and the outer
				// catch only logs it, so nothing is sent.
				BufferedLocation location = (BufferedLocation) locationFix;
				Queue<GeofenceBreach> breaches = location.queue;
				if (breaches != null && breaches.peek() != null)
				{
					// Maps owner package to {count, records}: three breaches owned by a, a, b give
					// a -> {2, [r1, r2]} and b -> {1, [r3]}.
					Map<String, Object[]> breachCounts = new HashMap<String, Object[]>();
					StringBuilder builder = new StringBuilder();
					Object[] breachCount;
					for (GeofenceBreach breach : breaches)
					{
						Geofence geofence = breach.geofence;

						// Each record is bracketed, with quoted fields joined by "|": id,
						// latitude, longitude, radius, owner, nSigmaIngress and nSigmaEgress, e.g.
						// ["home"|"1.5"|"2.5"|"100"|"p"|…|…].
						builder.setLength(0);
						builder.append("[");
						builder.append("\"").append(geofence.id).append("\"").append("|");
						builder.append("\"").append(geofence.latitude).append("\"").append("|");
						builder.append("\"").append(geofence.longitude).append("\"").append("|");
						builder.append("\"").append(geofence.radius).append("\"").append("|");
						builder.append("\"").append(geofence.owner).append("\"").append("|");
						builder.append("\"").append(breach.nSigmaIngress).append("\"").append("|");
						builder.append("\"").append(breach.nSigmaEgress).append("\"");
						builder.append("]");
						String breachRecord = builder.toString();

						breachCount = breachCounts.get(geofence.owner);
						if (breachCount == null)
						{
							breachCount = new Object[]{0, new ArrayList<String>()};
							breachCounts.put(geofence.owner, breachCount);
						}

						((List<String>) breachCount[1]).add(breachRecord);
						breachCount[0] = (Integer) breachCount[0] + 1;
					}

					Location fix = null;
					Bundle bundle = null;
					int count;
					List<String> breachRecords;
					Client client;
					Map<ClientKey, Client> clients = null;

					Intent intent = null;

					ClientKey clientKey;

					for (String tag : breachCounts.keySet())
					{
						// The owner is found under the Geofence type in clientsByType; owners with
						// no stored client are skipped without a broadcast.
						clientKey = new ClientKey(RequestType.Geofence, tag);
						client = this.clientsByType != null && (clients = (Map<ClientKey, Client>) this.clientsByType.get(clientKey.type)) != null ? clients.get(clientKey) : null;

						if (client != null)
						{
							breachCount = breachCounts.get(tag);
							count = (Integer) breachCount[0];
							breachRecords = (List<String>) breachCount[1];

							String receiverClass = client.name;

							// A receiver class that does not load in this process gets one
							// broadcast per breach, the form every receiver reads, and the owners
							// after it are still served.
							Class<?> receiverType = null;
							try
							{
								receiverType = Class.forName(receiverClass);
							}
							catch (ClassNotFoundException ex)
							{
								ErrorLogger.log(TAG, ex);
							}

							// A receiver that extends the SDK's geofence events receiver gets a
							// single broadcast holding all of the owner's records as g_0 to
							// g_(n-1), with numGeofences set to n.
							if (receiverType != null && Class.forName("com.draradex.android.sdk.location.DraradexGeofenceEventsReceiver").isAssignableFrom(receiverType))
							{
								// The geofence data rides as extras on the Location, sent under
								// KEY_LOCATION_CHANGED to an explicit component whose package is
								// the owner and whose class is the client's name.
								fix = LocationEngineUtil.toLocation(location);

								bundle = new Bundle();
								bundle.putString("context", location.name);
								bundle.putString("numGeofences", String.valueOf(count));
								for (int x = 0; x < count; x++)
								{
									bundle.putString("g_" + x, breachRecords.get(x));
								}
								fix.setExtras(bundle);

								intent = new Intent();
								intent.setComponent(new ComponentName(tag, receiverClass));
								intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, fix);
								service.sendBroadcast(intent);
							}
							else
							{
								// receivers outside the SDK get one broadcast per breached geofence
								for (int x = 0; x < count; x++)
								{
									// Each send has its own try, so one failed broadcast does not
									// stop the remaining breaches.
									try
									{
										fix = LocationEngineUtil.toLocation(location);

										bundle = new Bundle();
										bundle.putString("context", location.name);
										bundle.putString("numGeofences", String.valueOf(1));
										bundle.putString("g_0", breachRecords.get(x));
										fix.setExtras(bundle);

										intent = new Intent();
										intent.setComponent(new ComponentName(tag, receiverClass));
										intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, fix);
										service.sendBroadcast(intent);
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
										ErrorLogger.log(TAG, ex);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				ErrorLogger.log(TAG, ex);
			}
		}
	}

	@Override
	public void onCompleted(boolean changed)
	{
		ManagedService dataStore = this.dataStore;
		LocationEngine locationEngine = this.locationEngine;
		SensorCoreFactory sensorPipelineFactory = this.sensorPipeline;

		// Acts only when changed is true and every reference is still present; otherwise the
		// controller stays registered and waits for a later completion.
		if (dataStore != null && locationEngine != null && sensorPipelineFactory != null && changed)
		{
			Queue listeners = dataStore.listeners;
			if (listeners != null)
			{
				synchronized (listeners)
				{
					// Removing itself first means a registration happens once per attach, not on
					// every later completion.
					ListUtils.remove(listeners, this);
				}
			}
			// The sensor pipeline is only registered here, after the data service has finished
			// with changes.
			locationEngine.registerSensor(sensorPipelineFactory);
		}
	}

	@Override
	protected void attach(LocationEngine locationEngine, SensorCoreFactory sensorPipelineFactory)
	{
		PropertyStore engineSupport = locationEngine.engineSupport;

		GeofenceDataService dataStore = this.dataStore;

		if (engineSupport != null && dataStore != null)
		{
			Map<String, List<GeofenceId>> startArgs = null;
			
			// Saved ingress keys are handed to start only when the processKilled property is "1";
			// otherwise start receives null.
			String ingressGeofenceKeysVal = engineSupport.getProperty("ingressGeofenceKeys");
			if (ingressGeofenceKeysVal != null)
			{
				String processKilled = engineSupport.getProperty("processKilled");
				if ("1".equals(processKilled))
				{
					List<GeofenceId> ingressGeofenceKeys = PairListParser.parse(ingressGeofenceKeysVal);
					if (ingressGeofenceKeys != null)
					{
						startArgs = new HashMap<String, List<GeofenceId>>();
						startArgs.put("ingressGeofenceKeys", ingressGeofenceKeys);
					}
				}
			}
			
			Queue listeners = dataStore.listeners;
			if (listeners != null)
			{
				// Synchronizes on the listeners queue, the same lock onCompleted takes when
				// removing.
				synchronized (listeners)
				{
					// The listener is added before start is called.
					ListUtils.add(listeners, this);
				}
			}
			dataStore.start(startArgs);
		}
	}

	@Override
	protected void detach(LocationEngine locationEngine, SensorCoreFactory sensorPipelineFactory)
	{
		// When dataStore is null, neither the stop nor the base class detach runs.
		GeofenceDataService dataStore = this.dataStore;
		if (dataStore != null)
		{
			// Stop the data service before the base detach runs.
			dataStore.stop(null);

			super.detach(locationEngine, sensorPipelineFactory);
		}
	}
}

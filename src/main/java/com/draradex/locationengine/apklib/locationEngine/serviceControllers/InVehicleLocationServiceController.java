/*
 * Serves clients registered for the InVehicleLocationProvider request type. registerClient and
 * unregisterClient validate on the caller's thread and post messages; onMessage then stores each
 * package's max latency in the invehiclelocationprovider table, records or removes the client
 * through the base class, and reloads the sensor pipeline when the latency changes. Each incoming
 * fix is cast to UrbanCanyonLocation, converted to a platform Location whose extras carry the
 * route history, and broadcast to every registered receiver. The latency lives in the shared
 * EngineState, which the overridden attach refreshes from the database before registering the
 * sensor factory.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Bundle;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineDatabase;
import com.draradex.locationengine.apklib.locationEngine.support.UrbanCanyonService;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ProviderOptions;
import com.draradex.locationengine.apklib.models.RequestType;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.apklib.util.LocationEngineUtil;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.InVehicleSensorController;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreController;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreFactory;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;
import com.draradex.locationengine.lib.locationEngine.serviceStates.TrackerService;
import com.draradex.locationengine.lib.locationEngine.support.EngineState;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.models.data.UrbanCanyonLocation;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.logging.ErrorLogger;
import com.draradex.urbancanyon.lib.RouteSearcher;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class InVehicleLocationServiceController extends BaseServiceController implements TrackerService.UpdateListener {
	/**
	 * Holds EngineState.shared, so latency written here is visible to any other holder of that
	 * shared instance; onRelease nulls it, after which both attach methods return early.
	 */
	EngineState providerState;

	/**
	 * A non-empty queue decides whether attach and detach add or remove this controller as a
	 * tracker update listener; onRelease clears and nulls it.
	 */
	Queue pendingRequests = new ConcurrentLinkedQueue();
	
	public InVehicleLocationServiceController(
			LocationEngineService service,
			LocationEngineDatabase database,
			LocationEngine locationEngine) {
		// The factory builds a new InVehicleSensorController on each create call, and the selector
		// loads only InVehicleLocationProvider clients, so the base map starts with exactly the
		// persisted clients of this type.
		super(
				"LocationEngineInVehicleLocationProviderServiceController", 
				service, 
				database, 
				locationEngine,
				new SensorCoreFactory() {
					@Override
					public SensorCoreController create(LocationEngine locationEngine) {
						return new InVehicleSensorController(locationEngine);
					}
				},
				new ClientSelector() {
					@Override
					public List getClients(LocationEngineDatabase database) {
						return database.queryClientsByType(new RequestType[] { RequestType.InVehicleLocationProvider });
					}
				});
		
		// The searcher is installed only when none is set yet, so a later construction keeps the
		// existing instance and its service.
		if (RouteSearcher.instance == null) {
			RouteSearcher.instance = new UrbanCanyonService(service);
		}
		
		providerState = EngineState.shared;
	}
	
	@Override
	public void onRelease() {
		// Runs from the base onReset after the context references are already nulled.
		providerState = null;
		
		// clear in vehicle location requests
		Queue pendingRequests = this.pendingRequests;
		if (pendingRequests != null) {
			pendingRequests.clear();
			this.pendingRequests = null;
		}
	}
	
	@Override
	protected void onData(LocationFix data) {
		// Read once into a local so the rest of the method keeps one value even if onReset nulls
		// the field meanwhile.
		LocationEngineService service = this.service;
		if (service == null) return;
		
		try {
			// get in vehicle location receivers
			Map clientsByKey = clientsOfType(RequestType.InVehicleLocationProvider);
			if (clientsByKey != null && clientsByKey.size() > 0) {
				// Every fix reaching here is cast to UrbanCanyonLocation; a ClassCastException
				// falls to the outer catch and is logged, so no client gets that fix.
				UrbanCanyonLocation location = (UrbanCanyonLocation)data;
				Location platformLocation = LocationEngineUtil.toLocation(location);
				Bundle extras = new Bundle();
				
				List points = location.history;
				int numPoints = (points != null ? points.size() : 0);				
				
				/**
				 * add route details to the outbound extras bundle as multiple array elements
				 */					
				if (numPoints > 0) {
					for (int i = 0; i < numPoints; i++) {
						UrbanCanyonLocation point = (UrbanCanyonLocation)points.get(i);
						// Each field is wrapped in double quotes, separated by pipes and enclosed
						// in brackets; a point with latitude 1.5 and longitude 2.5 starts as
						// ["1.5"|"2.5"|..., then altitude, timestamp, speed, accuracy, bearing and
						// sequence follow in that order.
						StringBuilder sb = new StringBuilder().append("[").
								append("\"").append(point.latitude).append("\"").
								append("|").append("\"").append(point.longitude).append("\"").
								append("|").append("\"").append(point.altitude).append("\"").
								append("|").append("\"").append(point.timestamp).append("\"").
								append("|").append("\"").append(point.speed).append("\"").
								append("|").append("\"").append(point.accuracy).append("\"").
								append("|").append("\"").append(point.bearing).append("\"").
								append("|").append("\"").append(point.sequence).append("\"").
								append("]");
						
						// Keys run p_0 to p_(n-1); with two history points the bundle holds p_0,
						// p_1 and numPoints "2", and with no history only numPoints "0".
						extras.putString("p_" + i, sb.toString());
					}
				}
				
				/**
				 * store number of route points
				 */
				extras.putString("numPoints", String.valueOf(numPoints));
				
				// embed in outbound location instance
				platformLocation.setExtras(extras);

				// for each client listening for in vehicle location...
				Iterator i = clientsByKey.values().iterator();
				while (i.hasNext()) {
					// A per-client try means one failing broadcast is logged while the remaining
					// clients still receive the location.
					try {
						Client client = (Client)i.next();
						
						// send in vehicle location broadcast to client
						Intent intent = new Intent();
						// The explicit component sends the broadcast only to the receiver class
						// named by the client, inside its package.
						ComponentName cn = new ComponentName(client.packageName, client.name);
						intent.setComponent(cn);
						intent.putExtra("location", platformLocation);
						
						service.sendBroadcast(intent);						
					}
					catch (Exception e) {
						e.printStackTrace();
	        			ErrorLogger.log("LocationEngineInVehicleLocationProviderServiceController", e);						
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log("LocationEngineInVehicleLocationProviderServiceController", e);
		}
	}
	
	@Override
	protected void onMessage(int what, Object body) {
		// Code 0 is posted by registerClient and code 1 by unregisterClient; any other code is
		// ignored.
		switch (what) {
			case 0: {
				/**
				 * body = new Object[] { Integer(maxLatency), registeringClient }
				 */
				Object[] bodyArray = (Object[])body;
				// The body layout is fixed by registerClient: index 0 is the boxed latency, index
				// 1 the client.
				final int maxLatency = ((Integer)bodyArray[0]).intValue();
				final Client registeringClient = (Client)bodyArray[1];
				attach(registeringClient, maxLatency);
				break;
			}
			case 1: {
				/**
				 * body = unregisteringClient
				 */
				Client unregisteringClient = (Client)body;
				detach(unregisteringClient);
				break;
			}
		}
	}
	
	/**
	 * Stores or updates the package's latency row, then calls saveClient, which writes the client
	 * row and starts the controller when the map goes from no clients to one.
	 */
	private void attach(final Client registeringClient, int maxLatency) {
		LocationEngineDatabase database = this.database;
		LocationEngine locationEngine = this.locationEngine;
		SensorCoreFactory detectionLogicFactory = this.sensorPipeline;
		EngineState providerState = this.providerState;
		// Returns silently once the controller has been released.
		if (database == null || providerState == null || locationEngine == null || detectionLogicFactory == null) return;
		
		try {
			String owner = registeringClient.packageName;
			ProviderOptions requestedOptions = new ProviderOptions(maxLatency, owner);
						
			// fetch client (if any) from the database
			ProviderOptions originalOptions = database.findInVehicleProvider(owner);
			// Only maxLatency is compared; when it is unchanged there is no write, no reload and
			// no change to providerState, but saveClient still runs.
			if (originalOptions != null) {
				/**
				 * if the client options have changed, update the database;
				 * otherwise, do nothing
				 */
				boolean isDirty = false;
				
				if (requestedOptions.maxLatency != originalOptions.maxLatency) isDirty = true;
				
				if (isDirty) {
					SQLiteDatabase handle = database.database;
					if (handle != null) {
						SQLiteStatement statement = null;
						// The update runs inside its own transaction; the finally closes the
						// statement and ends the transaction even if execute throws, which then
						// rolls back because it was never marked successful.
						handle.beginTransaction();
						
						try {
							statement = handle.compileStatement("update invehiclelocationprovider set max_latency = ? where owner = ?");
							LocationEngineDatabase.bind(statement, 1, Integer.valueOf(requestedOptions.maxLatency));
							LocationEngineDatabase.bind(statement, 2, requestedOptions.owner);
							statement.execute();
							handle.setTransactionSuccessful();
						}
						finally {
							if (statement != null) {
								statement.close();
							}
							
							handle.endTransaction();
						}
					}
					
					// update the provider state variables
					providerState.maxLatency = maxLatency;
					
					// reload sensor logic
					detach(locationEngine, detectionLogicFactory);
					// Detach first removes the registration whose factory matches and resets its
					// controller, stopping the engine if none remain; attach then registers the
					// factory again so a new sensor controller sees the new state. The overridden
					// attach re-reads maxLatency from the stored row of whichever client the map
					// iterator yields first.
					attach(locationEngine, detectionLogicFactory);
				}
			}
			else {
				/**
				 * if the client does not exist, insert it into the database
				 */
				SQLiteDatabase handle = database.database;
				if (handle != null) {
					SQLiteStatement statement = null;
					handle.beginTransaction();
					
					try {
						// A new owner gets a row with the requested latency, which is also copied
						// into providerState without reloading the sensor pipeline.
						statement = handle.compileStatement("insert into invehiclelocationprovider (max_latency, owner) values (?, ?)");
						LocationEngineDatabase.bind(statement, 1, Integer.valueOf(requestedOptions.maxLatency));
						LocationEngineDatabase.bind(statement, 2, requestedOptions.owner);
						statement.execute();
						handle.setTransactionSuccessful();
					}
					finally {
						if (statement != null) {
							statement.close();
						}
						
						handle.endTransaction();
					}
				}

				// update the provider state variables
				providerState.maxLatency = maxLatency;
			}
			
			/**
			 * register the request
			 */
			saveClient(ClientTypeSetter.withInVehicleLocationProvider(registeringClient));
		}
		catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log("LocationEngineInVehicleLocationProviderServiceController", e);
		}
	}
	
	/**
	 * Deletes the package's latency row when one exists, then removes the client under the
	 * InVehicleLocationProvider type; removeClient deletes the client row and stops the controller
	 * once no clients of any type remain.
	 */
	private void detach(final Client unregisteringClient) {
		LocationEngineDatabase database = this.database;
		if (database == null) return;
		
		try {
			// fetch client (if any) from the database
			String owner = unregisteringClient.packageName;
			ProviderOptions options = database.findInVehicleProvider(owner);
			// Without a stored latency row the client entry is still removed below.
			if (options != null) {
				/**
				 * if the client exists, remove it from the database
				 */
				SQLiteDatabase handle = database.database;
				if (handle != null) {
					SQLiteStatement statement = null;
					handle.beginTransaction();
					
					try {
						statement = handle.compileStatement("delete from invehiclelocationprovider where owner = ?");
						LocationEngineDatabase.bind(statement, 1, owner);
						statement.execute();
						handle.setTransactionSuccessful();
					}
					finally {
						if (statement != null) {
							statement.close();
						}
						
						handle.endTransaction();
					}
				}
			}
			
			/**
			 * unregister the request
			 */
			removeClient(ClientTypeSetter.withInVehicleLocationProvider(unregisteringClient).getKey());			
		}
		catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log("LocationEngineInVehicleLocationProviderServiceController", e);
		}
	}
	
	@Override
	protected void attach(LocationEngine locationEngine, SensorCoreFactory detectionLogicFactory) {
		// Before registering the sensor factory, this sets the shared latency from the database so
		// the new sensor controller starts with the stored value.
		LocationEngineDatabase database = this.database;
		EngineState providerState = this.providerState;
		if (database == null || providerState == null) return;
		
		// check if there are any in vehicle location receivers registered
		Map clientsByKey = clientsOfType(RequestType.InVehicleLocationProvider);
		if (clientsByKey != null && clientsByKey.size() > 0) {
			// take the max latency stored for the first client's package name
			ProviderOptions options = database.findInVehicleProvider(((Client)clientsByKey.values().iterator().next()).packageName);
			if (options != null) {
				providerState.maxLatency = options.maxLatency;
			}
		}
		
		// update location engine variables based on engine state
		super.attach(locationEngine, detectionLogicFactory);
		
		// while requests are pending, listen for tracker updates
		Queue pendingRequests = this.pendingRequests;
		// Tracker registration happens only while requests are pending; with an empty queue the
		// controller never listens for tracker updates.
		if (pendingRequests != null && pendingRequests.size() > 0) {
			TrackerService tracker = TrackerService.getInstance();
			Queue updateListeners = tracker.updateListeners;
			if (updateListeners != null) {
				synchronized (updateListeners) {
					ListUtils.add(updateListeners, InVehicleLocationServiceController.this);
				}
			}
		}
	}
	
	@Override
	protected void detach(LocationEngine locationEngine, SensorCoreFactory detectionLogicFactory) {
		// update the location engine variables
		super.detach(locationEngine, detectionLogicFactory);
		
		// while requests are pending, stop listening for tracker updates
		Queue pendingRequests = this.pendingRequests;
		// Removal uses the same non-empty check as registration in attach.
		if (pendingRequests != null && pendingRequests.size() > 0) {
			TrackerService tracker = TrackerService.getInstance();
			Queue updateListeners = tracker.updateListeners;
			if (updateListeners != null) {
				synchronized (updateListeners) {
					ListUtils.remove(updateListeners, InVehicleLocationServiceController.this);
				}
			}
		}
	}	
	
	@Override
	public void onUpdate() {
		Queue pendingRequests = this.pendingRequests;
		// Returns after release because onRelease nulls the queue.
		if (pendingRequests == null) return;
	
		// for every pending request..
		synchronized (pendingRequests) {
			Iterator i = pendingRequests.iterator();
			while (i.hasNext()) {
				try {
					i.next();
				}
				catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.log("LocationEngineInVehicleLocationProviderServiceController", e);
				}				
			}
		}
	}

	/**
	 * Returns status 200 once the request is queued, not once it is stored; persistence and
	 * registration happen later when onMessage handles code 0.
	 */
	public Status registerClient(final int maxLatency, Client registeringClient) {
		LocationEngineService service = this.service;
		final Status status = new Status();
		if (service == null) {
			status.code = 500;
			status.message = "in-vehicle location provider not running";
			return status;
		}
				
		try {			
			// validate
			if (maxLatency < 0 || maxLatency > 300) {
				// Both ends are inclusive: 0 and 300 pass, while -1 or 301 return 500.
				status.code = 500;
				status.message = "maxLatency must be between 0 and 300 s";
				return status;
			}
			else if ((registeringClient != null ? registeringClient.packageName : null) == null) {
				status.code = 500;
				status.message = "Missing parameter: packageName";
				return status;
			}
			else if ((registeringClient != null ? registeringClient.name : null) == null) {
				status.code = 500;
				status.message = "Missing parameter: receiverClass";
				return status;
			}
			
			// Set before posting; if post throws, the catch replaces it with 500 and the exception
			// message.
			status.code = 200;
			
			/**
			 * post a message to this service's handler to respond to the request
			 */
			Object[] body = new Object[] { Integer.valueOf(maxLatency), registeringClient };						
			post(0, body);
		}
		catch (Exception e) {
			status.code = 500;
			status.message = e.getMessage();
			e.printStackTrace();
			ErrorLogger.log("LocationEngineInVehicleLocationProviderServiceController", e);
		}
		
		return status;
	}

	/**
	 * Only the package name is checked, because removal uses the key built from the
	 * InVehicleLocationProvider type and the package name; the receiver class is not needed.
	 */
	public Status unregisterClient(Client unregisteringClient) {
		LocationEngineService service = this.service;
		final Status status = new Status();
		if (service == null) {
			status.code = 500;
			status.message = "in-vehicle location provider not running";
			return status;
		}
		
		try {
			// validate
			if ((unregisteringClient != null ? unregisteringClient.packageName : null) == null) {
				status.code = 500;
				status.message = "Missing parameter: packageName";
				return status;
			}
			
			status.code = 200;
			
			/**
			 * post a message  to this service's handler to respond to the request
			 */
			post(1, unregisteringClient);				
		}
		catch (Exception e) {
			status.code = 500;
			status.message = e.getMessage();
			e.printStackTrace();
			ErrorLogger.log("LocationEngineInVehicleLocationProviderServiceController", e);
		}
		
		return status;
	}
}

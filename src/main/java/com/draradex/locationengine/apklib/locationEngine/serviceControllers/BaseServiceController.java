package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineDatabase;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ClientKey;
import com.draradex.locationengine.apklib.models.RequestType;
import com.draradex.locationengine.lib.concurrent.ManagedService;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreFactory;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.ListUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps registered clients in a map keyed by RequestType, then by ClientKey. It is loaded from the
 * database at construction and mirrored to the client table on save and remove. It registers with
 * the engine when the first client appears and stops when none remain.
 */
public abstract class BaseServiceController extends ManagedService implements 
		LocationEngine.ActivityUpdateListener,
	 	LocationEngine.DataUpdateCallback {
	LocationEngineDatabase database;

	LocationEngineService service;
		
	LocationEngine locationEngine;
	
	SensorCoreFactory sensorPipeline;
	
	Map clientsByType = new ConcurrentHashMap();
	
	boolean started;
	
	public BaseServiceController(String name, LocationEngineService service, LocationEngineDatabase database, LocationEngine locationEngine, SensorCoreFactory pipeline, ClientSelector clientSelector) {
		super(name, true);

		this.service = service;
		this.database = database;
		this.locationEngine = locationEngine;
		this.sensorPipeline = pipeline;
		
		// get total number of clients
		List clients = clientSelector.getClients(this.database);
		int totalNumberOfClients = (clients == null ? 0 : clients.size());
		if (totalNumberOfClients > 0) {
			// for each client
			for (int i = 0; i < totalNumberOfClients; i++) {
				Client client = (Client)clients.get(i);
			
				// get the client's request type
				RequestType clientType = client.type;
				
				// get the set of clients registered for that request type
				Map clientsByKey = (Map)clientsByType.get(clientType);
				if (clientsByKey == null) {
					// Only the outer map is concurrent; the per-type maps are plain HashMaps.
					clientsByKey = new HashMap();
					clientsByType.put(clientType, clientsByKey);
				}
				
				// register the client under the appropriate request type
				clientsByKey.put(client.getKey(), client);
			}
		}
	}
		
	protected final Map clientsOfType(RequestType clientType) {
		Map clients = clientsByType;
		if (clients != null) {
			return (Map)clients.get(clientType);
		}
		
		return null;
	}

	protected void onClientsUpdated(TreeSet activityTypes) {}
	
	@Override
	public final void onActivityUpdate(LocationEngine.ActivityUpdateListener activityUpdateListener, TreeSet activityTypes) {
		// The engine calls every listener with the intended target, so events addressed to other
		// controllers are ignored here.
		if (this == activityUpdateListener) {
			onClientsUpdated(activityTypes);
		}
	}
	
	/**
	 * Every method guards on these fields being non-null, so after reset each one returns early.
	 * onRelease runs last, after all clients are cleared.
	 */
	@Override
	protected final void onReset() {
		// dereference context
		this.service = null;
		this.database = null;
		this.locationEngine = null;
		this.sensorPipeline = null;
		
		// clear registered clients
		Map clientsByType = this.clientsByType;
		if (clientsByType != null) {
			Collection clients = clientsByType.values();
			synchronized (clientsByType) {
				Iterator i = clients.iterator(); while (i.hasNext()) {
					Map clientsByKey = (Map)i.next();
					clientsByKey.clear();
					// Removing through the values iterator drops the entry from the outer map.
					i.remove();
				}
			}
			
			this.clientsByType = null;
		}
		
		onRelease();
	}
	
	protected void onRelease() {
		
	}

	protected void onData(LocationFix data) {
		
	}	
	
	@Override
	public final void onDataUpdate(LocationEngine.DataUpdateCallback dataUpdateCallback, LocationFix data) {
		if (this == dataUpdateCallback) {
			onData(data);
		}
	}
	
	
	@Override
	protected final void onStart(Map params) {
		Map clients = this.clientsByType;
		LocationEngine locationEngine = this.locationEngine;
		SensorCoreFactory detectionLogicFactory = this.sensorPipeline;
		if (clients == null || locationEngine == null || detectionLogicFactory == null) return;
		
		/**
		 * register for activity updates
		 */
		if (started == false) {
			if (clients.size() > 0) {
				// register controller for activity updates
				Queue queue = locationEngine.activityListeners;
				if (queue != null) {
					synchronized (queue) {
						ListUtils.add(queue, BaseServiceController.this);
					}
				}
				
				// register controller for data updates
				queue = locationEngine.passiveListeners;
				if (queue != null) {
					synchronized (queue) {
						ListUtils.add(queue, BaseServiceController.this);
					}
				}				

				// fire lifecycle event to indicate the service controller has started
				attach(locationEngine, detectionLogicFactory);

				// set flag to true to indicate the service controller has started
				started = true;
			}
		}
	}
	
	protected void attach(LocationEngine locationEngine, SensorCoreFactory detectionLogicFactory) {
		// start the location engine to begin updating any location receivers
		locationEngine.registerSensor(detectionLogicFactory);
	}
	
	
	@Override
	protected final void onStop(Map params) {
		Map clients = this.clientsByType;
		LocationEngine locationEngine = this.locationEngine;
		SensorCoreFactory detectionLogicFactory = this.sensorPipeline;
		if (clients == null || locationEngine == null || detectionLogicFactory == null) return;
		
		// Null params count as a normal stop. Non-null params without "shutdown" give null, which
		// is also not "1". Only "1" forces a stop while clients remain.
		String stopService = (params != null ? (String)params.get("shutdown") : "0");
		
		/**
		 * de-register for activity and data updates
		 */
		if (started == true) {
			if (clients.size() == 0 || "1".equals(stopService)) {
				// remove controller from activity updates
				Queue queue = locationEngine.activityListeners;
				if (queue != null) {
					synchronized (queue) {
						ListUtils.remove(queue, BaseServiceController.this);
					}
				}
				
				// remove controller from passive location updates
				queue = locationEngine.passiveListeners;
				if (queue != null) {
					synchronized (queue) {
						ListUtils.remove(queue, BaseServiceController.this);
					}
				}
				
				// fire lifecycle event to indicate the service controller has stopped
				detach(locationEngine, detectionLogicFactory);
				
				// set flag to false to indicate the service controller has stopped
				started = false;
			}
		}
	}
	
	/**
	 * Removes only the first registration whose sensor is this same factory instance, and resets
	 * its state. The engine stops only when this call removed one and no registrations are left.
	 */
	protected void detach(LocationEngine locationEngine, SensorCoreFactory detectionLogicFactory) {				
		// detach this controller's detection logic pipeline
		Queue registrations = locationEngine.sensorRegistrations;
		if (registrations != null) {
			synchronized (registrations) {
				int matches = 0;
				
				Iterator i = registrations.iterator(); while (i.hasNext()) {
					LocationEngine.SensorRegistration entry = (LocationEngine.SensorRegistration)i.next();
					if (entry.factory == detectionLogicFactory) {
						entry.controller.reset();
						
						i.remove();
						
						matches++;
						break;
					}
				}
				
				// stop the sensor manager if the number of registered sensors are zero
				if (matches > 0) {
					int numRegisteredSensors = registrations.size();
					if (numRegisteredSensors == 0) {
						locationEngine.stop();
					}
				}
			}
		}
	}

	/**
	 * Deletes the stored client row first, then the in-memory entry. The empty check, which
	 * triggers stop, runs only if a map for the key's type existed.
	 */
	protected final void removeClient(ClientKey key) {
		LocationEngineDatabase database = this.database;
		Map clients = this.clientsByType;
		if (database == null || clients == null) return;
		
		/**
		 * database updates
		 */
		SQLiteDatabase handle = database.database;
		if (handle != null) {
			SQLiteStatement statement = null;
			handle.beginTransaction();
			
			try {
				statement = handle.compileStatement("delete from client where type = ? and package_name = ?");
				LocationEngineDatabase.bind(statement, 1, Integer.valueOf(key.type.code));
				LocationEngineDatabase.bind(statement, 2, key.packageName);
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
		
		/**
		 * clients by type updates
		 */
		
		// get set of all clients registered for the specified request type
		RequestType clientType = key.type;				
		Map clientsByKey = (Map)clients.get(clientType);
		
		// if the set exists
		if (clientsByKey != null) {
			// remove the client; if the set for the given request type is now empty, remove the request type
			if (clientsByKey.remove(key) != null && clientsByKey.isEmpty()) {
				clients.remove(clientType);
			}
			
			// check if the clients set for all request types is empty...
			if (clients.isEmpty()) {
				// ...and if so, stop the controller
				stop(null);
			}
		}
	}
	
	/**
	 * Lookup and write share one transaction, so an exception in either rolls both back. For an
	 * existing client, only the receiver class is compared and updated.
	 */
	protected final void saveClient(Client client) {
		LocationEngineDatabase database = this.database;
		Map clients = this.clientsByType;
		if (database == null || clients == null) return;
				
		/**
		 * database updates
		 */
		SQLiteDatabase handle = database.database;
		if (handle != null) {
			handle.beginTransaction();
			
			try {
				Client existingClient = LocationEngineDatabase.findClient(handle, client.getKey());
				if (existingClient != null) {
					// check to see if the client has been updated
					boolean isClientUpdated = false;
					
					if (client.name.equals(existingClient.name) == false) isClientUpdated = true;
										
					if (isClientUpdated) {
						SQLiteStatement statement = null;
						
						try {
							statement = handle.compileStatement("update client set receiver_class = ? where type = ? and package_name = ?");
							LocationEngineDatabase.bind(statement, 1, client.name);
							LocationEngineDatabase.bind(statement, 2, Integer.valueOf(client.type.code));
							LocationEngineDatabase.bind(statement, 3, client.packageName);
							statement.execute();
						}
						finally {
							if (statement != null) {
								statement.close();
							}
						}
					}
				}
				else {
					SQLiteStatement statement = null;
					
					try {
						statement = handle.compileStatement("insert into client (type, package_name, receiver_class) values (?, ?, ?)");
						LocationEngineDatabase.bind(statement, 1, Integer.valueOf(client.type.code));
						LocationEngineDatabase.bind(statement, 2, client.packageName);
						LocationEngineDatabase.bind(statement, 3, client.name);
						statement.execute();
					}
					finally {
						if (statement != null) {
							statement.close();
						}
					}
				}
				
				// This is reached after either branch. A throwing statement skips it, so
				// endTransaction rolls back.
				handle.setTransactionSuccessful();
			}
			finally {
				handle.endTransaction();
			}
		}
		
		/**
		 * clients by type updates
		 */
		
		boolean isClientsEmpty = clients.isEmpty();
		
		// get set of all clients registered for the specified request type
		RequestType clientType = client.type;				
		// isClientsEmpty was read before the put below. start fires only on the change from
		// no clients to one.
		Map clientsByKey = (Map)clients.get(clientType);
				
		// if the set does not exist, create it
		if (clientsByKey == null) {
			clientsByKey = new HashMap();				
			clients.put(clientType, clientsByKey);
		}
		
		clientsByKey.put(client.getKey(), client);
		
		// if clients previously empty
		if (isClientsEmpty) {
			// ...start controller
			start();
		}
	}
}

/*
 * Keeps a spatial index of geofences keyed by quadkey string and, on each location update, works
 * out which geofences the location has entered or left. onStart fills the index from the
 * GeofenceManager's queue. After that, manager callbacks keep it current: the nested proxy posts
 * them as messages (0 added, 1 removed, 2 updated), and onMessage sends each back to the add,
 * remove and update handlers. updateLocation gathers candidates from the active queue and the nine
 * zoom-15 tiles around the fix. It builds a GeofenceBreach for each distinct key and moves
 * geofences into or out of the active queue. The index, the active queue and the breached queue
 * are shared state, each guarded by synchronizing on the collection itself; onReset nulls them,
 * and the methods that read them check for null and return early.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.ManagedService;
import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.models.data.GeofenceId;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.maputils.Tile3D;
import com.draradex.maputils.TileMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Indexes the geofences of {@link GeofenceManager} by quadkey and tracks which of them
 * the current location is inside.
 *
 */
public final class GeofenceDataService extends ManagedService implements GeofenceManager.GeofenceListener {
	public static GeofenceDataService instance;

	/**
	 * Creates the service on the first call and returns that same object on every later call.
	 */
	public static GeofenceDataService getInstance() {
		if (instance != null) {
			return instance;
		}

		instance = new GeofenceDataService();
		return instance;
	}

	/**
	 * Doubles are stored as their bit patterns in AtomicLong, so findNearby and triggerEgress can
	 * read the values last set by updateLocation without taking a lock; read them back with
	 * Double.longBitsToDouble.
	 */
	AtomicLong radius = new AtomicLong(Double.doubleToLongBits(2.32)); // replaced on each location update
	/**
	 * updateLocation sets this back to the same starting value on every call, so only the radius
	 * actually varies between updates.
	 */
	AtomicLong confidence = new AtomicLong(Double.doubleToLongBits(0.25));

	/**
	 * Holds a back-reference to this service; onReset clears it so callbacks that arrive later are
	 * dropped instead of posted.
	 */
	GeofenceListenerProxy listener = new GeofenceListenerProxy(this);
	/**
	 * Refilled by each updateLocation with one entry per distinct candidate key, and returned to
	 * the caller as this same queue object.
	 */
	public Queue breachedGeofences;
	public LocationFix lastLocation;

	/**
	 * Geofences the location is currently inside, at most one per key when added through
	 * addIfAbsent or addActive, which scan by key before adding.
	 */
	Queue activeGeofences;
	/**
	 * Maps the quadkey of a geofence center, from TileMath.quadKeyOf, to an ArrayList of the
	 * geofences in that bucket; the handlers change these lists while holding the map's own lock.
	 */
	Map quadkeyIndex;
	GeofenceManager geofenceStore;
	/**
	 * Reusable tile used by updateLocation; onStart creates it and onStop nulls it, so
	 * updateLocation returns early while the service is not started.
	 */
	Tile3D tileCoords;

	/**
	 * Orders breaches by ascending distance, so findNearby returns the nearest first.
	 */
	Comparator distanceComparator = new Comparator() {
		@Override
		public final int compare(Object lhs, Object rhs) {
			GeofenceBreach lhsg = (GeofenceBreach)lhs;
			GeofenceBreach rhsg = (GeofenceBreach)rhs;
			return Double.compare(lhsg.distance, rhsg.distance);
		}
	};

	public GeofenceDataService() {
		super("GeofenceDataService");
		quadkeyIndex = new ConcurrentHashMap();
		activeGeofences = new ConcurrentLinkedQueue();
		breachedGeofences = new ConcurrentLinkedQueue();
		geofenceStore = GeofenceManager.getInstance();
	}

	/**
	 * Returns null after onReset, and an empty list when no indexed key matches at any zoom tried;
	 * the zoom steps 15, 13, 11, 9, 7, 5, 3, 1 and stops at the first zoom that yields any breach.
	 */
	public final List findNearby(LocationFix location) {
		AtomicLong confidence = this.confidence;
		AtomicLong radius = this.radius;
		Map quadkeyIndex = this.quadkeyIndex;
		Comparator distanceComparator = this.distanceComparator;

		if (confidence == null || radius == null || quadkeyIndex == null || distanceComparator == null) {
			return null;
		}

		List result = new ArrayList();

		// Both values are handed unchanged to each GeofenceBreach, so results reflect the radius
		// passed to the most recent updateLocation.
		double sigma0 = Double.longBitsToDouble(confidence.get());
		double sigma1 = Double.longBitsToDouble(radius.get());

		// A local tile is used because this method is not synchronized and must not share the
		// tileCoords field that updateLocation writes.
		Tile3D tileCoords = new Tile3D();

		// search the 3x3 quadkeys around the location, stepping two zoom levels out until a geofence is found
		for (int zoom = 15; result.isEmpty() && zoom > 0; zoom = zoom - 2) {
			TileMath.latLngToTile(location.latitude, location.longitude, zoom, tileCoords);
			final int tileX = tileCoords.x;
			final int tileY = tileCoords.y;

			// The ±1 ranges cover the tile containing the fix and its eight neighbours.
			for (int sx = tileX - 1, nx = tileX + 1; sx <= nx; sx++) {
				for (int sy = tileY - 1, ny = tileY + 1; sy <= ny; sy++) {
					String quadkey = TileMath.quadKey(sx, sy, zoom);

					Set keys = quadkeyIndex.keySet();
					// Holding the map's lock keeps the add, remove and update handlers, which lock
					// the same map, from changing the bucket lists during the scan.
					synchronized (quadkeyIndex) {
						for (String key : (Set<String>) keys) {
							// Prefix matching lets an index key of any finer zoom count as lying
							// inside the searched tile; the nine tiles at one zoom have distinct
							// quadkeys of equal length, so each key matches at most one of them.
							if (key.startsWith(quadkey)) {
								List geofences = (List) quadkeyIndex.get(key);
								int numGeofences = (geofences != null) ? geofences.size() : 0;
								if (numGeofences > 0) {
									final StringBuilder msg = new StringBuilder();
									msg.append("quadkey=").append(key);
									msg.append(",numGeofenceList=").append(numGeofences);

									for (int z = 0; z < numGeofences; z++) {
										Geofence geofence = (Geofence)geofences.get(z);
										GeofenceBreach geofenceBreach = new GeofenceBreach(geofence, location, sigma0, sigma1);
										result.add(geofenceBreach);
									}
								}
							}
						}
					}
				}
			}
		}

		Collections.sort(result, distanceComparator);

		return result;
	}

	/**
	 * Scans by key and adds under the queue's lock, so the check and the add cannot interleave
	 * with other locked users. It returns true only when the geofence was newly added, which
	 * updateLocation uses to set entered just on the transition; it returns false when the queue
	 * is null.
	 */
	private boolean addIfAbsent(Geofence geofence) {
		Queue activeGeofences = this.activeGeofences;

		if (activeGeofences != null) {
			GeofenceId key = geofence.getKey();
			synchronized (activeGeofences) {
				for (Object o : activeGeofences) {
					Geofence g = (Geofence)o;
					if (key.equals(g.getKey())) {
						return false;
					}
				}
				activeGeofences.add(geofence);
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares by key rather than identity, so a different Geofence object with the same key
	 * counts as contained.
	 */
	public final boolean containsGeofence(Geofence geofence) {
		Queue activeGeofences = this.activeGeofences;
		if (activeGeofences != null) {
			GeofenceId key = geofence.getKey();
			synchronized (activeGeofences) {
				for (Object o : activeGeofences) {
					Geofence g = (Geofence)o;
					if (key.equals(g.getKey())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Synchronized on the service so two updates cannot interleave on the shared tile and breached
	 * queue. It returns the breached queue, which is left unchanged when the service is not
	 * started (tileCoords is null).
	 */
	public final synchronized Queue updateLocation(LocationFix location, double targetRadius) {
		AtomicLong confidence = this.confidence;
		AtomicLong radius = this.radius;
		Tile3D tileCoords = this.tileCoords;
		Queue breachedGeofences = this.breachedGeofences;
		Map quadkeyIndex = this.quadkeyIndex;
		Queue activeGeofences = this.activeGeofences;

		if (confidence == null || radius == null || tileCoords == null || breachedGeofences == null || quadkeyIndex == null || activeGeofences == null) {
			return breachedGeofences;
		}

		// These are the values findNearby and triggerEgress read later.
		confidence.set(Double.doubleToLongBits(0.25));
		radius.set(Double.doubleToLongBits(targetRadius));

		// use lastlocation
		this.lastLocation = location;

		// May hold the same geofence twice, once from the active queue and once from the index;
		// breachedIds filters the repeats below.
		List candidates = new ArrayList();

		// search active first
		synchronized (activeGeofences) {
			// Active geofences go first so that one outside the 3x3 block is still evaluated and
			// its egress can be seen; they also win the first-occurrence test below.
			for (Object g : activeGeofences) {
				Geofence geofence = (Geofence) g;
				candidates.add(geofence);
			}
		}

		// then search quadkey index around location
		TileMath.latLngToTile(location.latitude, location.longitude, 15, tileCoords);

		final int tileX = tileCoords.x;
		final int tileY = tileCoords.y;
		final int tileZ = tileCoords.z;

		// Same 3x3 block of tiles as findNearby, but only at zoom 15.
		for (int sx = tileX - 1, nx = tileX + 1; sx <= nx; sx++) {
			for (int sy = tileY - 1, ny = tileY + 1; sy <= ny; sy++) {
				String quadkey = TileMath.quadKey(sx, sy, tileZ);

				// This is an exact lookup at zoom 15. Unlike findNearby, it does not match
				// prefixes or step out to coarser tiles. The index lock keeps the list stable, as
				// in findNearby.
				synchronized (quadkeyIndex) {
					List geofences = (List) quadkeyIndex.get(quadkey);
					int numGeofences = (geofences != null) ? geofences.size() : 0;
					if (numGeofences > 0) {
						final StringBuilder msg = new StringBuilder();
						msg.append("quadkey=").append(quadkey);
						msg.append(",numGeofenceList=").append(numGeofences);

						// more geofences to check
						candidates.addAll(geofences);
					}
				}
			}
		}

		// now check breaches
		Set breachedIds = new HashSet();
		// Exits are collected here and applied in one locked pass over the active queue after all
		// candidates are evaluated.
		Set exitingGeofenceKeys = new HashSet();

		synchronized (breachedGeofences) {
			// Clearing first makes the returned queue hold only this update's results.
			breachedGeofences.clear();
			final int numCandidateGeofences = candidates.size();
			for (int i = 0; i < numCandidateGeofences; i++) {
				Geofence geofence = (Geofence)candidates.get(i);
				GeofenceId key = geofence.getKey();
				// HashSet.add returns false for a key already seen, so only the first occurrence
				// of each key is evaluated and queued.
				if (breachedIds.add(key)) {
					// added to set means distinct
					GeofenceBreach geofenceBreach = new GeofenceBreach(geofence, location, 0.25, targetRadius);
					geofence.breach = geofenceBreach;
					// Flags are reset on each update, so they describe only this update's
					// transitions. For example, a first update inside gives entered=true; a second
					// update still inside finds the key active, addIfAbsent returns false, and
					// entered stays false.
					geofence.entered = false;
					geofence.exited = false;

					if (geofenceBreach.ingress) {
						if (addIfAbsent(geofence)) {
							geofence.entered = true;
						}
					} else if (geofenceBreach.egress) {
						// exited is not set here; the pass below sets it only for keys actually
						// found in the active queue, so a geofence never entered gets no exit.
						exitingGeofenceKeys.add(key);
					} else if (geofenceBreach.distanceCenter == 0 && geofenceBreach.sigma0 == geofenceBreach.sigma1) {
						// location sits on the geofence center
						if (addIfAbsent(geofence)) {
							geofence.entered = true;
						}
					}

					// Every distinct candidate is queued with its breach attached, whether or not
					// its state changed.
					breachedGeofences.add(geofence);
				}
			}
		}

		synchronized (activeGeofences) {
			Iterator it = activeGeofences.iterator();
			while (it.hasNext()) {
				Object g = it.next();
				Geofence geofence = (Geofence) g;
				if (exitingGeofenceKeys.contains(geofence.getKey())) {
					// mark exited and drop from active
					geofence.exited = true;
					it.remove();
				}
			}
		}

		return breachedGeofences;
	}

	@Override
	protected final void onReset() {
		radius = null;
		confidence = null;
		distanceComparator = null;
		geofenceStore = null;
		if (listener != null) {
			listener.service = null;
			listener = null;
		}
		if (quadkeyIndex != null) {
			quadkeyIndex.clear();
			quadkeyIndex = null;
		}
		lastLocation = null;
		if (activeGeofences != null) {
			activeGeofences.clear();
			activeGeofences = null;
		}
		if (breachedGeofences != null) {
			breachedGeofences.clear();
			breachedGeofences = null;
		}
		tileCoords = null;
	}

	@Override
	public final void onGeofenceAdded(Geofence geofence) {
		Map quadkeyIndex = this.quadkeyIndex;
		if (quadkeyIndex != null) {
			GeofenceId key = geofence.getKey();
			String quadkey = TileMath.quadKeyOf(geofence.latitude, geofence.longitude);

			Set keys = quadkeyIndex.keySet();
			synchronized (quadkeyIndex) {
				for (Object k : keys) {
					String quadkey0 = (String) k;
					if (quadkey.equals(quadkey0)) {
						List geofences = (List) quadkeyIndex.get(quadkey0);
						int numGeofences = geofences.size();
						for (int i = 0; i < numGeofences; i++) {
							Geofence geofence0 = (Geofence) geofences.get(i);
							if (key.equals(geofence0.getKey())) {
								// key same, so ignore
								return;
							}
						}
						// key not same, so add
						geofences.add(geofence);
						return;
					}
				}

				List list = new ArrayList();
				list.add(geofence);
				quadkeyIndex.put(quadkey, list);
			}
		}
	}

	@Override
	public final void onGeofenceRemoved(Geofence geofence) {
		Map quadkeyIndex = this.quadkeyIndex;
		Queue breachedGeofences = this.breachedGeofences;
		Queue activeGeofences = this.activeGeofences;

		if (quadkeyIndex != null && breachedGeofences != null && activeGeofences != null) {
			GeofenceId key = geofence.getKey();
			String quadkey = TileMath.quadKeyOf(geofence.latitude, geofence.longitude);
			int removeCount = 0;

			Set keys = quadkeyIndex.keySet();
			synchronized (quadkeyIndex) {
				// The removeCount test ends the scan as soon as one entry has been removed.
				for (Iterator it = keys.iterator(); it.hasNext() && removeCount == 0; ) {
					String quadkey0 = (String) it.next();
					if (quadkey.equals(quadkey0)) {
						List geofences = (List) quadkeyIndex.get(quadkey0);
						int numGeofences = geofences.size();
						for (int i = 0; i < numGeofences; i++) {
							Geofence geofence0 = (Geofence) geofences.get(i);
							if (key.equals(geofence0.getKey())) {
								// key same, so remove
								// for each unique key, there can only be one
								geofences.remove(i);
								removeCount++;
								break;
							}
						}
					}
					// Empty buckets are removed through the key-set iterator, so the index never
					// keeps an empty list.
					if (removeCount > 0 && ((List) quadkeyIndex.get(quadkey0)).size() == 0) {
						it.remove();
					}
				}
			}

			// If no index entry was removed, the breached and active queues are left as they are.
			if (removeCount > 0) {
				// remove from breached
				synchronized (breachedGeofences) {
					Iterator it = breachedGeofences.iterator();
					while (it.hasNext()) {
						Object g = it.next();
						Geofence queued = (Geofence) g;
						if (key.equals(queued.getKey())) {
							it.remove();
							break;
						}
					}
				}

				// remove from active
				synchronized (activeGeofences) {
					Iterator it = activeGeofences.iterator();
					while (it.hasNext()) {
						Object g = it.next();
						Geofence queued = (Geofence) g;
						if (key.equals(queued.getKey())) {
							it.remove();
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public final void onGeofenceUpdated(Geofence geofence) {
		Map quadkeyIndex = this.quadkeyIndex;

		if (quadkeyIndex != null) {
			GeofenceId key = geofence.getKey();
			String quadkey = TileMath.quadKeyOf(geofence.latitude, geofence.longitude);

			Set keys = quadkeyIndex.keySet();
			synchronized (quadkeyIndex) {
				for (Object k : keys) {
					String quadkey0 = (String) k;
					List geofences = (List) quadkeyIndex.get(quadkey0);
					final int numGeofences = geofences.size();
					for (int i = 0; i < numGeofences; i++) {
						Geofence geofence0 = (Geofence) geofences.get(i);
						if (key.equals(geofence0.getKey())) {
							// key same, so update, unless there is a quadkey change
							if (quadkey.equals(quadkey0)) {
								geofence.copyChangesTo(geofence0);
							} else {
								// if quadkey has changed, then just remove, and then add
								onGeofenceRemoved(geofence0);
								onGeofenceAdded(geofence);
							}
							return;
						}
					}
				}
			}
		}
	}

	// message codes: 0 added, 1 removed, 2 updated
	@Override @SuppressWarnings("fallthrough")
	protected final void onMessage(int what, Object obj) {
		// Codes match those posted by GeofenceListenerProxy; any other code is ignored, and case 2
		// running on into default's break has no further effect.
		switch(what) {
			case 0:
				onGeofenceAdded((Geofence)obj);
				break;
			case 1:
				onGeofenceRemoved((Geofence)obj);
				break;
			case 2:
				onGeofenceUpdated((Geofence)obj);
			default:
				break;
		}
	}

	@Override @SuppressWarnings("unchecked")
	protected final void onStart(Map context) {
		GeofenceManager geofenceStore = this.geofenceStore;
		Map quadkeyIndex = this.quadkeyIndex;
		Queue activeGeofences = this.activeGeofences;
		GeofenceListenerProxy listener = this.listener;

		if (geofenceStore == null || quadkeyIndex == null || activeGeofences == null || listener == null) {
			return;
		}

		// A fresh tile is what lets updateLocation run again after onStop.
		this.tileCoords = new Tile3D();

		Queue geofences = geofenceStore.getGeofences();
		if (geofences != null) {
			List ingressGeofenceKeys = null;
			if (context != null) {
				ingressGeofenceKeys = (List) context.get("ingressGeofenceKeys");
			}
			for (Object g : geofences) {
				Geofence geofence = (Geofence) g;
				GeofenceId key = geofence.getKey();
				String quadkey = TileMath.quadKeyOf(geofence.latitude, geofence.longitude);
				List list = (List) quadkeyIndex.get(quadkey);
				if (list == null) {
					list = new ArrayList();
					quadkeyIndex.put(quadkey, list);
				}
				list.add(geofence);

				if (ingressGeofenceKeys != null) {
					for (GeofenceId g2 : (List<GeofenceId>)ingressGeofenceKeys) {
						if (key.equals(g2)) {
							geofence.entered = true;
							activeGeofences.add(geofence);
							break;
						}
					}
				}
			}
		}

		// The listener is registered only after the index is built, so change callbacks apply to a
		// complete index.
		geofenceStore.addListener(listener);
	}

	@Override @SuppressWarnings("unchecked")
	protected final void onStop(Map context) {
		Map quadkeyIndex = this.quadkeyIndex;
		Queue breachedGeofences = this.breachedGeofences;
		Queue activeGeofences = this.activeGeofences;
		GeofenceManager geofenceStore = this.geofenceStore;
		GeofenceListenerProxy listener = this.listener;

		if (quadkeyIndex != null && breachedGeofences != null && activeGeofences != null && geofenceStore != null && listener != null) {
			quadkeyIndex.clear();
			breachedGeofences.clear();
			activeGeofences.clear();
			lastLocation = null;
			tileCoords = null;
			geofenceStore.removeListener(listener);
		}
	}

	/**
	 * Like addIfAbsent, but it clears exited on the added geofence, leaves entered untouched and
	 * reports nothing.
	 */
	public final void addActive(Geofence geofence) {
		// add it active
		Queue activeGeofences = this.activeGeofences;
		if (activeGeofences != null) {
			GeofenceId key = geofence.getKey();
			synchronized (activeGeofences) {
				for (Object o : activeGeofences) {
					Geofence g = (Geofence)o;
					if (key.equals(g.getKey())) {
						return;
					}
				}
				activeGeofences.add(geofence);
				geofence.exited = false;
			}
		}
	}

	/**
	 * Recomputes the breach for the active geofence with this key, using the last location and the
	 * stored confidence and radius. Only when that breach reports egress does it remove the
	 * geofence, set its flags and return the breach. It returns null when the key is not active,
	 * when there is no egress, or after onReset.
	 */
	public final GeofenceBreach triggerEgress(GeofenceId key) {
		Queue activeGeofences = this.activeGeofences;
		LocationFix location = this.lastLocation;
		AtomicLong confidence = this.confidence;
		AtomicLong radius = this.radius;

		if (activeGeofences == null || confidence == null || radius == null) {
			return null;
		}

		synchronized (activeGeofences) {
			for (Iterator it = activeGeofences.iterator(); it.hasNext(); ) {
				Object g = it.next();
				Geofence geofence = (Geofence) g;
				if (key.equals(geofence.getKey())) {
					GeofenceBreach geofenceBreach = new GeofenceBreach(geofence, location, Double.longBitsToDouble(confidence.get()), Double.longBitsToDouble(radius.get()));
					if (geofenceBreach.egress) {
						it.remove();
						geofence.entered = false;
						geofence.exited = true;
						return geofenceBreach;
					} else {
						new StringBuilder().append("trigger false egress cancelled:").append(key);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Forwards manager callbacks as posted messages to the service instead of calling the handlers
	 * directly; each forward is skipped once service has been cleared.
	 */
	static final class GeofenceListenerProxy implements com.draradex.locationengine.lib.core.GeofenceManager.GeofenceListener {
		GeofenceDataService service;
		GeofenceListenerProxy(GeofenceDataService service) {
			this.service = service;
		}

		@Override
		public final void onGeofenceAdded(Geofence geofence) {
			GeofenceDataService service = this.service;
			if (service != null) {
				service.post(0, geofence);
			}
		}

		@Override
		public final void onGeofenceRemoved(Geofence geofence) {
			GeofenceDataService service = this.service;
			if (service != null) {
				service.post(1, geofence);
			}
		}

		@Override
		public final void onGeofenceUpdated(Geofence geofence) {
			GeofenceDataService service = this.service;
			if (service != null) {
				service.post(2, geofence);
			}
		}
	}
}

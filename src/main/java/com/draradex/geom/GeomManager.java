/*
 * Keeps a local tile store in step with a cache of tile groups; tileTimestamps maps each stored
 * tile key to the time it was stored. requestTiles queues one check per key on loadExecutor.
 * Stored keys count as hits; other keys join pendingTiles and start one FetchTileTask per key
 * prefix on fetchExecutor. That task either finds the group in cacheStore or starts a download
 * whose callback queues TileLoadedTask or TileFailedTask, and each path ends in onTileArrived.
 * onTileArrived stores the pending tiles, trims the store above cacheLimit and sweeps cacheStore
 * once a day has passed since the last sweep.
 */
package com.draradex.geom;

import com.draradex.geom.commons.StringHash;
import com.draradex.logging.ErrorLogger;
import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.Tile3D;
import com.draradex.maputils.TileMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GeomManager {

	/**
	 * Joins the ids with a bar, so (1, 23) and (12, 3) hash the different strings "1|23" and
	 * "12|3".
	 */
	static public long hashKey(Long fromId, Long toId) {
		String key = fromId + "|" + toId;
		return StringHash.hash(key);
	}

	/**
	 * Sends download results back onto fetchExecutor, so load and failure handling runs on the
	 * same single thread as FetchTileTask and sweeps.
	 */
	static final class ManagerLoadCallback implements DownloadListener {

		GeomManager manager;

		ManagerLoadCallback(GeomManager mgr) {
			manager = mgr;
		}

		public final void onSuccess(String prefix) {
			manager.fetchExecutor.execute(new TileLoadedTask(manager, prefix));
		}

		public final void onFailure(String prefix) {
			manager.fetchExecutor.execute(new TileFailedTask(manager, prefix));
		}
	}

	/**
	 * Seeds tileTimestamps from every tile the store lists, so keys stored in an earlier run count
	 * as cache hits at once. The field initialisers, including the map, run before this body.
	 */
	public GeomManager(TileCacheStore cacheStore, TileStore tileStore,
			GeomSource source) {
		this.cacheStore = cacheStore;
		this.tileStore = tileStore;
		this.source = source;

		/*
		 * Get previously cached tile names and version codes for determining
		 * what's in the cache.
		 */
		List tiles = tileStore.listTiles();
		int count = tiles.size();
		for (int n = 0; n < count; ++n) {
			GeomTile tile = (GeomTile) tiles.get(n);
			tileTimestamps.put(tile.name, tile.version);
		}

	}

	/**
	 * Records the point as the last looked-up position for computeTileRange. Returns nine keys:
	 * the centre tile first, then its eight neighbours; the equals test skips the centre when dx =
	 * dy = 0.
	 */
	final List tileKeysAround(double lat, double lon) {

		this.lat = lat;
		this.lon = lon;

		Tile3D t = TileMath.latLngToTile(lat, lon, zoomLevel, null);
		int x = t.x;
		int y = t.y;
		int z = t.z;

		ArrayList keys = new ArrayList(9);
		String key = TileMath.quadKey(x, y, z);
		keys.add(key);
		for (int dx = -1; dx <= 1; ++dx) {
			for (int dy = -1; dy <= 1; ++dy) {
				String key1 = TileMath.quadKey(x + dx, y + dy, z);
				if (!key.equals(key1)) {
					keys.add(key1);
				}
			}
		}

		return keys;

	}

	/**
	 * Returns null when neither the focus point nor the last looked-up position is set, with a
	 * zero latitude or longitude counting as unset. Otherwise it joins the 3x3 tile blocks around
	 * each set point into one box. Callers read the returned range as min x, min y, max x, max y.
	 */
	private int[] computeTileRange() {
		double lat = this.focusLat;
		double lon = this.focusLon;
		double lat1 = this.lat;
		double lon1 = this.lon;
		if ((lat == 0 || lon == 0) && (lat1 == 0 || lon1 == 0)) {
			return null;
		}
		BoundingBox bbox = new BoundingBox();
		if (lat != 0 && lon != 0) {
			Tile3D t = TileMath.latLngToTile(lat, lon, zoomLevel, null);
			int x = t.x;
			int y = t.y;
			int z = t.z;
			for (int dx = -1; dx <= 1; ++dx) {
				for (int dy = -1; dy <= 1; ++dy) {
					BoundingBox tileBounds = TileMath.tileBounds(x + dx, y + dy,
							z);
					bbox.include(tileBounds);
				}
			}
		}
		if (lat1 != 0 && lon1 != 0) {
			Tile3D t = TileMath.latLngToTile(lat1, lon1, zoomLevel, null);
			int x = t.x;
			int y = t.y;
			int z = t.z;
			for (int dx = -1; dx <= 1; ++dx) {
				for (int dy = -1; dy <= 1; ++dy) {
					BoundingBox tileBounds = TileMath.tileBounds(x + dx, y + dy,
							z);
					bbox.include(tileBounds);
				}
			}
		}
		return TileMath.tileRange(bbox, zoomLevel);
	}

	/**
	 * Checks the source first, then the tile store. A segment found only in the tile store is
	 * copied into the source, and the tiles around both end nodes are requested; afterwards the
	 * last looked-up position is the end node.
	 */
	public final Segment loadItem(Long id) {
		Segment item = source.findById(id);
		if (item == null) {
			item = tileStore.findById(id);
			if (null != item) {
				source.saveItem(item);
				Node node = item.startNode;
				List tileKeys =
					tileKeysAround(node.latitude.doubleValue(),
							node.longitude.doubleValue());
				requestTiles(tileKeys);
				node = item.endNode;
				tileKeys =
					tileKeysAround(node.latitude.doubleValue(),
							node.longitude.doubleValue());
				requestTiles(tileKeys);
			}
		}
		return item;
	}

	/**
	 * Reads the store's sweep time once and caches it; sweepCache refreshes the cached value after
	 * a sweep.
	 */
	final long getLastSweepTime() {
		if (lastSweepTime == null) {
			lastSweepTime = cacheStore.getLastSweepTime();
		}
		return lastSweepTime.longValue();
	}

	/**
	 * Returns at once: each key becomes its own task on the single-threaded loadExecutor, so
	 * checks run one at a time in list order. A key that is already pending is skipped. A stored
	 * key counts as a hit and schedules a sweep once 86,400,000 ms (24 * 3600000) have passed.
	 */
	final void requestTiles(final List tileKeys) {
		int count = tileKeys.size();
		for (int n = 0; n < count; ++n) {
			final String key = (String) tileKeys.get(n);
			loadExecutor.execute(new Runnable() {
				public final void run() {
					if (!pendingTiles.contains(key)) {
						if (tileTimestamps.containsKey(key)) {
							++hitCount;
							notifyListeners(GEOM_CACHE_HIT, key);
							long now = System.currentTimeMillis();
							long lastSweepTime = getLastSweepTime();
							long elapsed = now - lastSweepTime;
							final long MILLIS_IN_DAY = 24 * 3600000;
							if (elapsed >= MILLIS_IN_DAY) {
								fetchExecutor.execute(sweepTask);
							}
							return;
						}
						/*
						 * Mark the tile pending and fetch its prefix group
						 * unless a fetch for that prefix is already running.
						 */
						pendingTiles.add(key);
						++missCount;
						notifyListeners(GEOM_REQUEST_TILE, key);
						// Keys that share their first keyPrefixLength characters share one fetch,
						// and every key must be at least that long or substring throws. Example:
						// two keys equal in their first ten characters are both pending while one
						// FetchTileTask runs.
						String prefix = key.substring(0, keyPrefixLength);
						if (!inFlightPrefixes.contains(prefix)) {
							inFlightPrefixes.add(prefix);
							fetchExecutor.execute(new FetchTileTask(GeomManager.this,
									prefix));
						}
					}
				}
			});
		}
	}

	/**
	 * Holds the listeners lock so addListener cannot insert during delivery. Only the expired,
	 * cache-hit and release codes reach a callback. A listener that throws is logged, and the
	 * others still run.
	 */
	final void notifyListeners(int event, String key) {
		synchronized (listeners) {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				try {
					GeomListener l = (GeomListener) it.next();
					switch (event) {
					case GEOM_EXPIRED:
						l.onExpired(key, expiredCount);
						break;
					case GEOM_CACHE_HIT:
						l.onCacheHit(key);
						break;
					case GEOM_RELEASE:
						l.onRelease(key);
						break;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.log("GeomManager", e);
				}
			}
		}
	}

	/**
	 * Runs with pendingTiles locked, which also guards its iterators because the set is a
	 * synchronized wrapper. A null entry expires each pending key with this prefix. Otherwise each
	 * such key is released but is stored only if the group's files map holds a tile for it; all
	 * keys in one batch get the same time.
	 */
	final void onTileArrived(String prefix, GeomTile entry) {
		synchronized (pendingTiles) {
			if (entry == null) {
				/*
				 * The tile group could not be fetched. Mark each pending key
				 * with this prefix expired.
				 */
				Iterator it = pendingTiles.iterator();
				while (it.hasNext()) {
					String tileKey = (String) it.next();
					String tilePrefix = tileKey.substring(0, keyPrefixLength);
					if (prefix.equals(tilePrefix)) {
						++expiredCount;
						notifyListeners(GEOM_EXPIRED, tileKey);
						it.remove();
					}
				}
			}
			else {
				long version = System.currentTimeMillis();
				Iterator it = pendingTiles.iterator();
				while (it.hasNext()) {
					String tileKey = (String) it.next();
					String tilePrefix = tileKey.substring(0, keyPrefixLength);
					if (prefix.equals(tilePrefix)) {
						/*
						 * Stamp the tile under this key with the arrival time
						 * and add it to the tile store.
						 */
						GeomTile tile = (GeomTile) entry.files.get(tileKey);
						if (tile != null) {
							tile.version = version;
							tileStore.storeTile(tile);
							tileTimestamps.put(tileKey, version);
						}
						++releasedCount;
						notifyListeners(GEOM_RELEASE, tileKey);
						it.remove();
					}
				}
				// Trimming and the time-based sweep run only once no key from any prefix is still
				// pending.
				if (pendingTiles.isEmpty()) {

					if (tileStore.totalSize() > cacheLimit) {

						/*
						 * Try to trim the primary cache. Compute the keys of
						 * tiles that cover a range around the focus point and
						 * the last looked-up position. If a cached tile is not
						 * among these keys, evict it.
						 */
						if (tileStore.totalSize() > cacheLimit) {
							int[] range = computeTileRange();
							HashSet prefixes = new HashSet();
							for (int tx = range[0]; tx <= range[2]; tx++) {
								for (int ty = range[1]; ty <= range[3] + 1; ty++) {
									String key = TileMath.quadKey(tx, ty, zoomLevel);
									prefixes.add(key);
								}
							}
							Set tileKeys = tileTimestamps.keySet();
							/*
							 * lock tileTimestamps to protect iterator
							 */
							synchronized (tileTimestamps) {
								Iterator iterator = tileKeys.iterator();
								while (iterator.hasNext()) {
									String key = (String) iterator.next();
									// Whole keys are compared here, unlike sweepCache, which
									// compares prefixes. Each key not in the set is removed from
									// the store and from the map through the iterator.
									if (!prefixes.contains(key)) {
										tileStore.removeTile(key);
										++evictedCount;
										notifyListeners(GEOM_EVICTED, key);
										iterator.remove();
									}
								}
							}
						}
					}

					long now = version;
					long lastSweepTime = getLastSweepTime();
					long elapsed = now - lastSweepTime;
					final long MILLIS_IN_DAY = 24 * 3600000;
					if (elapsed >= MILLIS_IN_DAY) {
						sweepCache();
					}

				}
			}
		}
	}

	/**
	 * Walks the list from the end so that remove(n) never shifts an entry not yet visited.
	 * Example: with three prefixes and index 1 evicted, index 2 is already done and index 0 keeps
	 * its place.
	 */
	final void sweepCache() {
		List prefixes = cacheStore.listKeys();
		int count = prefixes == null ? 0 : prefixes.size();
		if (count > 0) {
			long now = System.currentTimeMillis();
			for (int n = count - 1; n >= 0; --n) {
				String prefix = (String) prefixes.get(n);
				/*
				 * If this prefix is older than one day and the cache store
				 * allows it, delete all items with this prefix.
				 */
				long version = cacheStore.getTimestamp(prefix);
				long elapsed = now - version;
				final long MILLIS_IN_DAY = 24 * 3600000;
				if (elapsed >= MILLIS_IN_DAY) {
					if (cacheStore.canEvict(prefix)) {
						evictPrefix(prefix);
						prefixes.remove(n);
						--count;
					}
				}

			}
			/*
			 * If we've still got items left and we're over the target size,
			 * identify prefixes around the focus point and around the last
			 * looked-up position. If this prefix is not found in that set,
			 * delete it from the cache store as well.
			 */
			if (count > 0) {
				// This pass keeps only the prefixes of tiles inside computeTileRange. The sweep
				// time is saved only when the store listed at least one key.
				long cacheSize = cacheStore.getCacheSize();
				if (cacheSize > sweepLimit) {
					int[] range = computeTileRange();
					HashSet keepers = new HashSet();
					for (int tx = range[0]; tx <= range[2]; tx++) {
						for (int ty = range[1]; ty <= range[3]; ty++) {
							String key = TileMath.quadKey(tx, ty, zoomLevel);
							key = key.substring(0, keyPrefixLength);
							keepers.add(key);
						}
					}
					Iterator it = prefixes.iterator();
					while (it.hasNext()) {
						String prefix = (String) it.next();
						if (!keepers.contains(prefix)) {
							evictPrefix(prefix);
						}
					}
				}
			}
			cacheStore.setLastSweepTime(now);
			lastSweepTime = Long.valueOf(now);
		}
	}

	/**
	 * Removes each stored tile whose key starts with the prefix, then deletes the group from the
	 * cache store, so a later miss on that prefix leads FetchTileTask to request it again.
	 */
	private void evictPrefix(String prefix) {
		Set keys = tileTimestamps.keySet();
		/*
		 * lock tileTimestamps for iteration
		 */
		synchronized (tileTimestamps) {
			Iterator i = keys.iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				if (key.startsWith(prefix)) {
					tileStore.removeTile(key);
					++evictedCount;
					notifyListeners(GEOM_EVICTED, key);
					i.remove();
				}
			}
		}
		cacheStore.deleteTile(prefix);
		++deletedCount;
		notifyListeners(GEOM_DELETE, prefix);
	}

	/**
	 * Adds a listener only once, comparing by identity, under the same lock that notifyListeners
	 * holds.
	 */
	public final void addListener(GeomListener l) {
		synchronized (listeners) {
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				if (i.next() == l)
					return;
			}
			listeners.add(l);
		}
	}

	/**
	 * Frees the prefix so the next miss on it starts a new fetch. Called when a group is found,
	 * loaded or has failed.
	 */
	final void releasePrefix(String prefix) {
		synchronized (inFlightPrefixes) {
			Iterator i = inFlightPrefixes.iterator();
			while (i.hasNext()) {
				if (prefix.equals(i.next())) {
					i.remove();
					break;
				}
			}
		}
	}

	/**
	 * Set by callers; computeTileRange treats a zero latitude or longitude as unset.
	 */
	public double focusLat;
	public double focusLon;
	/**
	 * cacheLimit bounds tileStore.totalSize() in onTileArrived; sweepLimit bounds
	 * cacheStore.getCacheSize() in sweepCache.
	 */
	int cacheLimit = 64000000;
	int sweepLimit = 64000000;
	int expiredCount = 0;
	int hitCount = 0;
	int releasedCount = 0;
	int missCount = 0;
	int evictedCount = 0;
	int failedCount = 0;
	int loadedCount = 0;
	int fetchCount = 0;
	int notFoundCount = 0;
	int deletedCount = 0;
	public int zoomLevel = 14;
	public TileStore tileStore;
	TileCacheStore cacheStore;
	public GeomSource source;
	/**
	 * Last looked-up position, written by tileKeysAround.
	 */
	double lat;
	double lon;
	/**
	 * Number of leading key characters that name a tile group.
	 */
	int keyPrefixLength = 10;
	ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
	public ExecutorService sharedExecutor = Executors.newSingleThreadExecutor();
	ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Null until getLastSweepTime first reads it.
	 */
	Long lastSweepTime;
	/**
	 * keys are tile key, values are tile version
	 */
	public Map tileTimestamps =
		Collections.synchronizedMap(new HashMap());
	/**
	 * Event codes for notifyListeners; only codes 0 to 2 reach a listener callback.
	 */
	final int GEOM_EXPIRED = 0;
	final int GEOM_CACHE_HIT = 1;
	final int GEOM_RELEASE = 2;
	final int GEOM_REQUEST_TILE = 3;
	final int GEOM_TILE_FAILURE = 5;
	final int GEOM_TILE_FOUND = 6;
	final int GEOM_TILE_LOADED = 7;
	final int GEOM_NOT_FOUND = 8;
	final int GEOM_DELETE = 9;
	final int GEOM_EVICTED = 4;
	Queue listeners = new ConcurrentLinkedQueue();
	Runnable sweepTask = new Runnable() {
		public final void run() {
			sweepCache();
		}
	};
	/**
	 * Tile keys waiting for their prefix group to arrive.
	 */
	Set pendingTiles = Collections.synchronizedSet(new HashSet());
	/**
	 * Prefixes whose fetch or download is under way; requestTiles adds them and releasePrefix
	 * clears them.
	 */
	Set inFlightPrefixes = Collections.synchronizedSet(new HashSet());
}

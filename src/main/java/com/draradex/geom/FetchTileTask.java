/*
 * Checks whether the cache store already holds the tile group for a prefix. If it does, the task
 * frees the prefix and hands the group to onTileArrived. If not, it starts a download whose
 * callback later queues the load or failure task.
 */
package com.draradex.geom;

final class FetchTileTask implements Runnable {

	GeomManager manager;
	final String prefix;

	FetchTileTask(GeomManager manager, String prefix) {
		this.manager = manager;
		this.prefix = prefix;
	}

	public final void run() {
		GeomTile tile = manager.cacheStore.getTile(prefix);
		if (tile != null) {
			manager.releasePrefix(prefix);
			++manager.loadedCount;
			manager.notifyListeners(manager.GEOM_TILE_FOUND, prefix);
			manager.onTileArrived(prefix, tile);
		}
		else {
			++manager.notFoundCount;
			manager.notifyListeners(manager.GEOM_NOT_FOUND, prefix);
			GeomManager.ManagerLoadCallback callback =
				new GeomManager.ManagerLoadCallback(manager);
			manager.cacheStore.requestTile(prefix, callback);
		}
	}
}

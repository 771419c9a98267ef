/*
 * Runs on fetchExecutor. It frees the prefix and rereads the group from the cache store, passing
 * it to onTileArrived if present. It then always runs sweepCache, whatever time has passed since
 * the last sweep.
 */
package com.draradex.geom;

/**
 * Invoked on a completed tile download for a prefix group.
 *
 */
final class TileLoadedTask implements Runnable {

	GeomManager manager;
	final String prefix;

	TileLoadedTask(GeomManager manager, String prefix) {
		this.manager = manager;
		this.prefix = prefix;
	}

	public final void run() {
		manager.releasePrefix(prefix);
		++manager.fetchCount;
		manager.notifyListeners(manager.GEOM_TILE_LOADED, prefix);
		GeomTile tile = manager.cacheStore.getTile(prefix);
		if (tile != null) {
			manager.onTileArrived(prefix, tile);
		}
		manager.sweepCache();
	}
}

package com.draradex.geom;

/**
 * Invoked on a completed tile download for a prefix group.
 *
 */
final class TileLoadedTask implements Runnable {

	GeomManager manager;
	final String prefix;

	TileLoadedTask(GeomManager manager, String requestStem) {
		this.manager = manager;
		this.prefix = requestStem;
	}

	public final void run() {
		GeomManager mgr = manager;
		String tilePrefix = prefix;
		mgr.releasePrefix(tilePrefix);
		++mgr.fetchCount;
		mgr.notifyListeners(mgr.GEOM_TILE_LOADED, tilePrefix);
		GeomTile tile = mgr.cacheStore.getTile(tilePrefix);
		if (tile != null) {
			mgr.onTileArrived(tilePrefix, tile);
		}
		mgr.sweepCache();
	}
}

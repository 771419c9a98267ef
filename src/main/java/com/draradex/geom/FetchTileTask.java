package com.draradex.geom;

final class FetchTileTask implements Runnable {

	GeomManager manager;
	final String prefix;

	FetchTileTask(GeomManager manager, String prefix) {
		this.manager = manager;
		this.prefix = prefix;
	}

	public final void run() {
		GeomManager mgr = manager;
		String tilePrefix = prefix;
		GeomTile tile = mgr.cacheStore.getTile(tilePrefix);
		if (tile != null) {
			mgr.releasePrefix(tilePrefix);
			++mgr.loadedCount;
			mgr.notifyListeners(mgr.GEOM_TILE_FOUND, tilePrefix);
			mgr.onTileArrived(tilePrefix, tile);
		}
		else {
			++mgr.notFoundCount;
			mgr.notifyListeners(mgr.GEOM_NOT_FOUND, tilePrefix);
			GeomManager.ManagerLoadCallback callback =
				new GeomManager.ManagerLoadCallback(mgr);
			mgr.cacheStore.requestTile(tilePrefix, callback);
		}
	}
}

package com.draradex.geom;

final class TileFailedTask implements Runnable {

	GeomManager manager;
	final String prefix;

	TileFailedTask(GeomManager manager, String requestStem) {
		this.manager = manager;
		this.prefix = requestStem;
	}

	public final void run() {
		GeomManager mgr = manager;
		String tilePrefix = prefix;
		mgr.releasePrefix(tilePrefix);
		++mgr.failedCount;
		mgr.notifyListeners(mgr.GEOM_TILE_FAILURE, tilePrefix);
		mgr.onTileArrived(tilePrefix, null);
	}
}

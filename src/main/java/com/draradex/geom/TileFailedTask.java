/*
 * Handles a failed group download on fetchExecutor: frees the prefix, counts and reports the
 * failure, then expires each pending key with that prefix.
 */
package com.draradex.geom;

final class TileFailedTask implements Runnable {

	GeomManager manager;
	final String prefix;

	TileFailedTask(GeomManager manager, String prefix) {
		this.manager = manager;
		this.prefix = prefix;
	}

	public final void run() {
		manager.releasePrefix(prefix);
		++manager.failedCount;
		manager.notifyListeners(manager.GEOM_TILE_FAILURE, prefix);
		manager.onTileArrived(prefix, null);
	}
}

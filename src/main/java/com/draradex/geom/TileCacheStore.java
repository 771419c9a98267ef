/*
 * Store of tile groups keyed by prefix that GeomManager reads from, asks to download, and sweeps
 * using per-prefix timestamps, total size and a saved sweep time.
 */
package com.draradex.geom;

import java.util.List;

public interface TileCacheStore {

	public void deleteTile(String prefix);

	public abstract GeomTile getTile(String key);

	public abstract void requestTile(String prefix, DownloadListener l);

	public abstract long getLastSweepTime();

	public abstract void setLastSweepTime(long timestamp);

	public abstract List listKeys();
	
	public abstract boolean canEvict(String key);
	
	public long getTimestamp(String prefix);
	
	public abstract long getCacheSize();
}

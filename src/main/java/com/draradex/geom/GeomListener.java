/*
 * Callbacks GeomManager uses for expired, cache-hit and released tile keys.
 */
package com.draradex.geom;

public interface GeomListener {
	public abstract void onExpired(String key, int expired);
	public abstract void onCacheHit(String key);
	public abstract void onRelease(String key);
}

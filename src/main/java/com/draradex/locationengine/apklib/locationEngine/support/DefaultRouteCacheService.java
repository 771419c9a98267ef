/*
 * Caches routes in an expiring LRU cache keyed by the NodePair itself, so its equals and hashCode
 * decide hits; a miss or an expired entry yields null.
 */
package com.draradex.locationengine.apklib.locationEngine.support;

import com.draradex.urbancanyon.lib.RouteCache;
import com.draradex.urbancanyon.lib.model.NodePair;
import com.draradex.urbancanyon.lib.model.Route;

public final class DefaultRouteCacheService extends ExpiringLruCache implements RouteCache
{
	public DefaultRouteCacheService()
	{
		super("DefaultRouteCacheService");
	}

	@Override
	public Route findRoute(NodePair start)
	{
		return (Route)get(start);
	}
	
	@Override
	public void saveRoute(NodePair start, Route route)
	{
		put(start, route);
	}
}

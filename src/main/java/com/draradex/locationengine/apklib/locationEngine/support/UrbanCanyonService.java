package com.draradex.locationengine.apklib.locationEngine.support;

import android.content.Context;

import com.draradex.geom.GeomManager;
import com.draradex.urbancanyon.lib.RouteSearcher;

public final class UrbanCanyonService extends RouteSearcher
{
	public UrbanCanyonService(Context context)
	{
		// selectLimit casts the caches back to these concrete types, so they must stay
		// DefaultGeomCacheService and DefaultRouteCacheService.
		super(new GeomManager(new DefaultMulticastStorageService(context), new SqliteSegmentStore(context), new DefaultGeomCacheService()), new DefaultRouteCacheService());
	}
    
    /**
     * Delegates to the route searcher and passes the result on to both caches as their burst flag.
     */
    @Override
    public final boolean selectLimit(double value, double threshold, double extendedLimit)
    {
    	GeomManager geomManager = graph;
    	DefaultGeomCacheService geomCache = geomManager != null ? (DefaultGeomCacheService)geomManager.source : null;
    	DefaultRouteCacheService routeCache = (DefaultRouteCacheService)cache;

    	// Without both caches no search runs and false is returned, leaving the burst flags
    	// unchanged.
    	if (geomManager == null || geomCache == null || routeCache == null)
		{
    		return false;
		}

    	boolean burstFlag = super.selectLimit(value, threshold, extendedLimit);
    	
    	geomCache.setBurstFlag(burstFlag);
    	
    	routeCache.setBurstFlag(burstFlag);
    	
    	return burstFlag;
    }
}

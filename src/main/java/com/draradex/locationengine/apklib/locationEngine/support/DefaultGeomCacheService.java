/*
 * Keeps road segments and per-bounding-box segment-id lists in one expiring LRU cache; a lookup
 * returns null on a miss or after the entry has been purged.
 */
package com.draradex.locationengine.apklib.locationEngine.support;

import com.draradex.geom.GeomSource;
import com.draradex.geom.Segment;
import com.draradex.maputils.BoundingBox;

import java.util.List;

public final class DefaultGeomCacheService extends ExpiringLruCache implements GeomSource
{
	public DefaultGeomCacheService()
	{
		super("DefaultGeomCacheService");
	}

	@Override
	public Segment findById(final Long segmentId)
	{
		return (Segment)get(segmentId.toString());
	}
	
	@Override
	public void saveItem(final Segment segment)
	{
		put(segment.segmentId.toString(), segment);
	}

	@Override
	public List listSegmentIdsFor(final BoundingBox bbox)
	{
    	// The class-name prefix keeps box keys apart from the numeric segment-id keys in the same
    	// map, so two boxes hit the same entry only when their toString output is equal.
    	final String keyPrefix = BoundingBox.class.getName() + "segmentIds";
    	return (List)get(keyPrefix + bbox.toString());
	}
	
	@Override
	public void saveSegmentIds(final BoundingBox bbox, final List segmentIds)
	{
    	final String keyPrefix = BoundingBox.class.getName() + "segmentIds";
		put(keyPrefix + bbox.toString(), segmentIds);
	}
}

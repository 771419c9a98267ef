/*
 * Segment lookup and storage that GeomManager checks before the tile store and copies found
 * segments into.
 */
package com.draradex.geom;

import com.draradex.maputils.BoundingBox;

import java.util.List;

public interface GeomSource {

	public abstract Segment findById(Long id);

	public abstract List listSegmentIdsFor(BoundingBox bbox);

	public abstract void saveItem(Segment item);

	public abstract void saveSegmentIds(BoundingBox bbox, List segmentIds);

}

/*
 * Local store of tiles that GeomManager lists at startup, writes when tiles arrive, removes on
 * eviction and measures against cacheLimit.
 */
package com.draradex.geom;

import com.draradex.maputils.BoundingBox;

import java.util.List;
import java.util.Map;

public interface TileStore {

	public abstract List listTiles();

	public abstract Segment findById(Long id);

	public abstract Map mapSegments(BoundingBox bbox);

	public abstract void storeTile(GeomTile tile);

	public abstract void removeTile(String prefix);

	public abstract long totalSize();

}

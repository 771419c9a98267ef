package com.draradex.geom;

import com.draradex.maputils.BoundingBox;

import java.util.List;

public interface GeomSource {

	public abstract Segment findById(Long id);

	public abstract List listTilesFor(BoundingBox bbox);

	public abstract void saveItem(Segment item);

	public abstract void saveTiles(BoundingBox bbox, List tiles);

}

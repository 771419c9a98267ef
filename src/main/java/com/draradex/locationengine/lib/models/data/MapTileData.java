/*
 * Serializable tile bucket holding a bounding box, a timestamp, an untyped entry list and summary
 * values.
 */
package com.draradex.locationengine.lib.models.data;

import com.draradex.maputils.BoundingBox;
import java.io.Serializable;
import java.util.ArrayList;

public final class MapTileData implements Serializable {
    public long timestamp;
    public BoundingBox tile;
    public ArrayList entries = new ArrayList();
    public double value;
    public double minValue = Double.MIN_VALUE;
    public double maxValue = Double.MAX_VALUE;

    public MapTileData() {
    }

    /**
     * Copies only timestamp and tile; entries starts empty and the value fields keep their
     * defaults.
     */
    public MapTileData(MapTileData that) {
        this.timestamp = that.timestamp;
        this.tile = new BoundingBox(that.tile);
    }

    /**
     * Latitude of the tile center at zoom 14, or Double.MAX_VALUE with no tile; getY does the same
     * for longitude.
     */
    public double getX() {
        return tile != null ? tile.centerAtZoom(14).latitude : Double.MAX_VALUE;
    }

    public double getY() {
        return tile != null ? tile.centerAtZoom(14).longitude : Double.MAX_VALUE;
    }

    public int size() {
        return entries != null ? entries.size() : 0;
    }
}

/*
 * Holds a directed road edge between two nodes with a speed, used both as a routing edge and as a
 * source of heading. Length is the haversine distance between the nodes, and it and the bearing
 * are computed on first use and kept in cache fields. Travel time divides length by speed.
 * Equality and hashing go through the EdgeKey built from the two nodes, while edgeId() gives the
 * numeric id that routes store.
 */
package com.draradex.urbancanyon.lib.model;

import com.draradex.geom.GeomManager;
import com.draradex.urbancanyon.lib.util.GeoDistance;
import java.io.Serializable;
import java.util.List;

public final class RoadSegment implements Serializable, Heading
{
    public final RoadNode start;
    public final RoadNode stop;
    /**
     * Package-private so RoutePoint can divide distances by it; travelTime() returns null when it
     * is null.
     */
    final Double speed;
    public EdgeKey key;
    public List links;
    private Double lengthCache;
    private Double bearingCache;

    public RoadSegment(RoadNode start, RoadNode stop, Double speed)
    {
        super();
        this.start = start;
        this.stop = stop;
        this.speed = speed;
        // The key is built once here and backs equals and hashCode, but it is public and
        // non-final, so replacing it changes the segment's equality.
        this.key = new EdgeKey(start, stop);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof RoadSegment)
            return key.equals(((RoadSegment) o).key);
        else
            return false;
    }

    /**
     * @return initial bearing from start to stop in radians, in (-PI,PI]
     */
    public Double getBearing()
    {
        // The cache stays null when either node is null, so the formula runs again on the next
        // call; for a stop due north of start the longitude difference is 0 and atan2(0, positive)
        // gives 0.
        if (bearingCache == null)
            if (start != null && stop != null)
                bearingCache = Math.atan2(
                        Math.sin(stop.longitudeRad - start.longitudeRad) * Math.cos(stop.latitudeRad),
                        Math.cos(start.latitudeRad) * Math.sin(stop.latitudeRad)
                                - Math.sin(start.latitudeRad) * Math.cos(stop.latitudeRad)
                                * Math.cos(stop.longitudeRad - start.longitudeRad));
        return bearingCache;
    }

    public Double travelTime()
    {
        Double t;
        Double len = length();
        // This local shadows the field; for example, a length of 100 at speed 10 gives 10.
        Double speed = this.speed;
        if (len != null && speed != null)
            t = len / speed;
        else
            t = null;
        return t;
    }

    public Double length()
    {
        if (lengthCache == null)
            if (start != null && stop != null)
                lengthCache = GeoDistance.haversineDistance(stop, start);
        return lengthCache;
    }

    /**
     * The id comes from the two node ids in start-then-stop order; Route stores these ids and
     * RouteSearcher.loadEdge turns them back into segments.
     */
    public Long edgeId()
    {
        Long edgeid;
        if (start != null && stop != null)
            edgeid = GeomManager.hashKey(start.nodeId, stop.nodeId);
        else
            edgeid = null;
        return edgeid;
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return "RoadSegment{start=" + start + ", stop=" + stop + ", speed=" + speed + '}';
    }
}

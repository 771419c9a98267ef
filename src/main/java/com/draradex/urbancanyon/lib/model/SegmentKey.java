/*
 * Wraps a road segment so that equality and hashing follow the printed form of the segment's
 * EdgeKey; RoutePoint uses it as its identity.
 */
package com.draradex.urbancanyon.lib.model;

import java.io.Serializable;

public final class SegmentKey implements Serializable
{
    public SegmentKey(RoadSegment segment)
    {
        super();
        this.segment = segment;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SegmentKey)
        {
            // Because strings are compared, two segments match when their EdgeKeys print alike,
            // whatever EdgeKey.equals returns.
            return toString().equals(((SegmentKey) o).toString());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    private final RoadSegment segment;

    @Override
    public String toString()
    {
        return segment.key.toString();
    }

}

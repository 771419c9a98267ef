/*
 * Value key for a directed edge. Two keys are equal only when both the start and the stop nodes
 * are equal, so (a, b) and (b, a) are distinct keys. toString joins the two node ids with ">" and
 * prints null for a missing node.
 */
package com.draradex.urbancanyon.lib.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a directed edge: its start and stop nodes.
 */
public final class EdgeKey implements Serializable
{
    public final RoadNode start;
    public final RoadNode stop;

    public EdgeKey(RoadNode start, RoadNode stop)
    {
        this.start = start;
        this.stop = stop;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof EdgeKey)
            return Objects.equals(start, ((EdgeKey) o).start) && Objects.equals(stop, ((EdgeKey) o).stop);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(start, stop);
    }

    @Override
    public String toString()
    {
        return (start != null ? start.nodeId : null) + ">" + (stop != null ? stop.nodeId : null);
    }
}

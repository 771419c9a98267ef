package com.draradex.urbancanyon.lib.model;

import com.draradex.urbancanyon.lib.util.TurnPenalty;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Despite its name, nodeIds holds edge ids from edgeId(). Cost adds the turn penalty between each
 * pair of consecutive segments, plus the run time of every segment except the first and last. For
 * A, B, C that is pen(A,B) + pen(B,C) + time(B). The ends are left out because RoutePoint adds the
 * partial distances itself.
 */
public final class Route implements Serializable
{
    final List nodeIds;

    /**
     * time in sec of route cost
     */
    public final double cost;

    public final RoadSegment lastSegment;

    private Route()
    {
        this.nodeIds = null;
        this.cost = 0d;
        this.lastSegment = null;
    }

    public Route(RoadSegment segment)
    {
        this.nodeIds = new ArrayList<>(1);
        this.nodeIds.add(segment.edgeId());
        this.cost = 0d;
        this.lastSegment = segment;
    }

    /**
     * prev must have a node list, so EMPTY cannot be extended. The run time of prev's last segment
     * is added only once it is no longer the first segment.
     */
    public Route(Route prev, RoadSegment seg)
    {
        int len = prev.nodeIds != null ? prev.nodeIds.size() : 0;
        this.nodeIds = new ArrayList<>(prev.nodeIds);
        this.nodeIds.add(seg.edgeId());
        double cost = prev.cost + TurnPenalty.turnPenalty(prev.lastSegment,
                seg);
        if (len > 1)
            cost += prev.lastSegment.travelTime();
        this.cost = cost;
        this.lastSegment = seg;
    }

    /**
     * The first and last edge ids, or null for an empty list.
     */
    public NodePair endpoints()
    {
        NodePair pair;
        int len = nodeIds.size();
        if (len > 0)
            pair = new NodePair((Long) nodeIds.get(0), (Long) nodeIds.get(len - 1));
        else
            pair = null;
        return pair;
    }

    /**
     * Has no node list and zero cost. RoutePoint treats it as no route.
     */
    public static final Route EMPTY = new Route();
}

package com.draradex.urbancanyon.lib.model;

import com.draradex.urbancanyon.lib.util.TurnPenalty;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * edgeIds holds edge ids from edgeId(). Cost adds the turn penalty between each
 * pair of consecutive segments, plus the run time of every segment except the first and last. For
 * A, B, C that is pen(A,B) + pen(B,C) + time(B). The ends are left out because RoutePoint adds the
 * partial distances itself.
 */
public final class Route implements Serializable
{
    final List edgeIds;

    /**
     * time in sec of route cost
     */
    public final double cost;

    public final RoadSegment lastSegment;

    private Route()
    {
        this.edgeIds = null;
        this.cost = 0d;
        this.lastSegment = null;
    }

    public Route(RoadSegment segment)
    {
        this.edgeIds = new ArrayList<>(1);
        this.edgeIds.add(segment.edgeId());
        this.cost = 0d;
        this.lastSegment = segment;
    }

    /**
     * prev must have an edge id list, so EMPTY cannot be extended. The run time of prev's last segment
     * is added only once it is no longer the first segment.
     */
    public Route(Route prev, RoadSegment seg)
    {
        int len = prev.edgeIds != null ? prev.edgeIds.size() : 0;
        this.edgeIds = new ArrayList<>(prev.edgeIds);
        this.edgeIds.add(seg.edgeId());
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
        int len = edgeIds.size();
        if (len > 0)
            pair = new NodePair((Long) edgeIds.get(0), (Long) edgeIds.get(len - 1));
        else
            pair = null;
        return pair;
    }

    /**
     * Has no edge id list and zero cost. RoutePoint treats it as no route.
     */
    public static final Route EMPTY = new Route();
}

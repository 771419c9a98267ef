/*
 * Orders routes by cost, lowest first, and breaks ties by the index given at construction, so
 * routes of equal cost keep a fixed order.
 */
package com.draradex.urbancanyon.lib.model;

public final class RouteRank implements Comparable
{
    public RouteRank(Route route, int index)
    {
        this.route = route;
        this.index = index;
    }

    public final Route route;
    private final int index;

    @Override
    public int compareTo(Object o)
    {
        RouteRank rank = (RouteRank) o;
        int n = Double.compare(this.route.cost, rank.route.cost);
        if (n == 0)
            n = Integer.compare(this.index, rank.index);
        return n;
    }
}

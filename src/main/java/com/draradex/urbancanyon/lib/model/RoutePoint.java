/*
 * Holds a candidate match of a sample onto a road segment, linked to the candidate for the
 * previous sample, and prices the move between the two. On the same segment with this point at
 * most 1 behind the previous one, travel time is the distance along the segment over its speed.
 * Otherwise route() looks up a route between the two segments in RouteSearcher's cache and runs
 * one search on a miss, and travel time adds the route cost to the rest of the previous segment
 * and the start of this one. interpolate() places timed fixes at the route's joints, and the
 * results are memoized, so segment and previous must be set before the first call.
 */
package com.draradex.urbancanyon.lib.model;

import com.draradex.urbancanyon.lib.RouteCache;
import com.draradex.urbancanyon.lib.RouteSearcher;
import com.draradex.urbancanyon.lib.util.AngleMath;
import com.draradex.urbancanyon.lib.util.GeoDistance;
import com.draradex.urbancanyon.lib.util.TurnPenalty;
import java.util.ArrayList;
import java.util.List;

public final class RoutePoint extends LatLonAlt
{
    /**
     * Keeps the sample for timestamps and offset; the other constructor leaves sample null, so
     * getTimestamp and offsetFromSample then return null.
     */
    public RoutePoint(SamplePoint sample)
    {
        super(sample);
        this.sample = sample;
    }

    public RoutePoint(LatLonAlt lla)
    {
        super(lla);
    }

    private Route route()
    {
        // A found route is stored, but a failed lookup leaves cachedRoute null, so the lookup and
        // the search run again on the next call.
        if (cachedRoute == null)
        {
            if (previous != null && !isSameSegment())
            {
                RouteSearcher searcher = RouteSearcher.instance;
                Route route;
                RoadSegment prevseg = previous.segment;
                RoadSegment seg = segment;
                RouteCache cache = searcher.cache;
                if (cache != null)
                {
                    // The cache is keyed by the previous segment's edge id followed by this
                    // segment's.
                    NodePair key = new NodePair(prevseg.edgeId(), seg.edgeId());
                    route = cache.findRoute(key);
                    if (route == null)
                    {
                        // search routes from the previous segment, then retry the lookup
                        List<RoadSegment> targets = new ArrayList<>(1);
                        targets.add(seg);
                        searcher.searchRoutes(prevseg, targets);
                        route = cache.findRoute(key);
                    }
                    // EMPTY counts as no route, so callers only ever get a route that has an edge
                    // id list.
                    if (route == null || route == Route.EMPTY)
                        route = null;
                }
                else
                    route = null;
                cachedRoute = route;
            }
        }
        return cachedRoute;
    }

    /**
     * @return timestamp in seconds of the sample
     */
    public Double getTimestamp()
    {
        if (sample != null)
            return sample.timestampSec;
        else
            return null;
    }

    private boolean isSameSegment()
    {
        if (previous != null && segment.equals(previous.segment))
        {
            // Counts as the same segment only when this point is no more than 1 behind the
            // previous one from the segment start; start distances of 50 then 49.5 give -0.5 and
            // count, while 50 then 48 give -2 and are routed instead.
            if (startDistance() - previous.startDistance() > -1d)
                return true;
        }
        return false;
    }

    /**
     * Return seconds to travel from the previous point to this point
     */
    public Double travelTime()
    {
        // When no route is found the cost stays null, so it is worked out again on the next call.
        if (cachedCost == null)
        {
            if (previous == null)
                cachedCost = 0d;
            else if (isSameSegment())
            {
                // Clamped at 0 because the same-segment test lets this point trail by up to 1;
                // start distances of 100 then 120 at speed 10 give 2.
                double d = startDistance() - previous.startDistance();
                cachedCost = Math.max(0d, d / this.segment.speed);
            }
            else if (route() != null)
            {
                // The exit from the previous segment and the entry into this one are each divided
                // by their own speed and added to the route cost, which leaves out those end
                // segments; 30 over 10 plus 20 over 5 plus a cost of 12 gives 19.
                cachedCost = route().cost
                        + previous.stopDistance() / previous.segment.speed
                        + startDistance() / this.segment.speed;
            }
        }
        return cachedCost;
    }

    /**
     * Distance from this point to its sample
     */
    public Double offsetFromSample()
    {
        if (cachedOffset == null && sample != null)
            cachedOffset = GeoDistance.haversineDistance(this, sample);
        return cachedOffset;
    }

    private Double startDistance()
    {
        // Straight haversine distance to the segment's start node, cached on first use, so segment
        // must not change afterwards.
        if (cachedStartDistance == null)
            cachedStartDistance = GeoDistance.haversineDistance(this, segment.start);
        return cachedStartDistance;
    }

    private Double stopDistance()
    {
        if (cachedStopDistance == null)
            cachedStopDistance = GeoDistance.haversineDistance(this, segment.stop);
        return cachedStopDistance;
    }

    public SegmentKey key()
    {
        // Route points are equal and hash alike whenever they share a segment key, whatever their
        // position or sample.
        if (cachedKey == null)
            cachedKey = new SegmentKey(segment);
        return cachedKey;
    }

    /**
     * @return loc objs interpolated at the route's nodes between the previous point and this one
     */
    public List interpolate()
    {
        List<LocationFix> locs = null;
        Route route = route();
        List<Long> pts = route != null ? route.edgeIds : null;
        int len = pts != null ? pts.size() : 0;
        // At least two edge ids are needed because fixes go at the joints between consecutive
        // edges; with one edge or no route the result is null.
        if (len > 1)
        {
            if (previous != null && segment != null)
            {
                locs = new ArrayList<>();
                Double totalCost = route.cost;
                if (totalCost != null)
                {
                    // Time to leave the previous segment from the previous point; with the time
                    // into this segment and the route cost it gives the modelled duration.
                    double offseccost = this.previous.stopDistance()
                            / previous.segment.speed;
                    double cost = offseccost
                            + startDistance() / segment.speed + totalCost;
                    // compute actual frac run time
                    double frac = 0d;
                    double gpsdt = 0;
                    if (cost > 0d)
                    {
                        gpsdt = getTimestamp() - previous.getTimestamp();
                        // in case of same timestamp
                        gpsdt = Math.max(1d, gpsdt);
                        // frac scales modelled time to the observed sample gap, with gaps under 1
                        // counted as 1; a gap of 10 over a modelled 20 gives 0.5, so every step's
                        // time is halved.
                        frac = gpsdt / cost;
                        // permit threshold of error
                        if (frac <= 0.001d)
                            frac = 0d;
                    }
                    double prevt = previous.getTimestamp();
                    // The clock starts at the previous timestamp plus the scaled time to leave the
                    // previous segment.
                    double secoffset = frac * offseccost;
                    double secthis = secoffset + prevt;
                    // The nanosecond clock starts from the previous sample's elapsed-realtime
                    // stamp and gets the same offsets as the seconds; without a previous sample it
                    // stays null.
                    Long prevtimensec = previous.sample != null? previous.sample.elapsedRealtimeNanos : null;
                    if (prevtimensec != null)
                        prevtimensec += (long)(secoffset * 1E9d);
                    RouteSearcher searcher = RouteSearcher.instance;
                    for (int i = 1; i < len; i++)
                    {
                        // prev
                        RoadSegment i0 = searcher.loadEdge(pts.get(i - 1));
                        // current
                        RoadSegment i1 = searcher.loadEdge(pts.get(i));
                        // Half the turn penalty is spent before the joint, so each fix sits in the
                        // middle of its turn.
                        double stoptime = TurnPenalty.turnPenalty(i0, i1);
                        double segrun = i1.travelTime();
                        // this step's own offset; secthis already holds the earlier ones
                        double segoffsec = frac * (.5*stoptime);
                        double sec = secthis + segoffsec;
                        if (prevtimensec != null)
                            prevtimensec += (long)(segoffsec * 1E9d);
                        // Each fix is placed at the node where edge i-1 ends.
                        LatLonAlt latlon = i0.stop;
                        // Accuracy is this point's distance to its sample, clamped to between 5
                        // and 30; an offset of 2 gives 5 and an offset of 42 gives 30.
                        double accuracy = Math.min(Math.max(5d, offsetFromSample()), 30d);
                        double speed = .5*(i0.speed+i1.speed);
                        // The bearing is taken halfway through the turn, then wrapped by
                        // AngleMath.wrapAngle.
                        double bearing = i0.getBearing() + .5 * TurnPenalty.headingDifference(i0,i1);
                        // Speed is the mean of the two edge speeds and is reduced only when frac
                        // is above 1, that is when the observed gap was longer than modelled.
                        locs.add(new LocationFix(latlon, sec,  accuracy,
                                speed/Math.max(1, frac),
                                AngleMath.wrapAngle(bearing), prevtimensec));
                        // The second half of the turn and the run time of edge i are scaled and
                        // added, so the next joint is timed from here.
                        secoffset = frac * (.5*stoptime + segrun);
                        secthis = sec + secoffset;
                        if (prevtimensec != null)
                            prevtimensec += (long)(secoffset * 1E9d);
                    }
                }
            }
        }
        return locs;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof RoutePoint)
        {
            return key().equals(((RoutePoint) o).key());
        }
        return false;
    }

    public SamplePoint sample;
    public RoadSegment segment;
    public Double score;
    /**
     * The candidate for the previous sample; when it is null, travel time is 0 and no route or
     * fixes are produced.
     */
    public RoutePoint previous;
    private SegmentKey cachedKey;
    private Route cachedRoute;
    private Double cachedCost;
    private Double cachedOffset;
    private Double cachedStartDistance;
    private Double cachedStopDistance;

    @Override
    public int hashCode()
    {
        return key().hashCode();
    }

    @Override
    public String toString()
    {
        return key().toString();
    }

}

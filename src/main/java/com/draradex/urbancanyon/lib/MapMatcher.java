/*
 * Matches a stream of position fixes to road segments by keeping a small ranked list of
 * hypotheses. Each hypothesis is a RoutePoint whose previous link points to a state of the earlier
 * fix. match drives each step: it checks the fix and updates lastFix, then findCandidates finds
 * road projections near it. expandStates extends every history state to every candidate, and
 * ScoreComparator ranks the results through computeScore before the list is trimmed. Output comes
 * from the best chain, and a sample's reported stamp marks it as emitted, so every backward walk
 * stops there; all states built in one call share the lastFix sample object, so stamping one
 * stamps every hypothesis for that fix.
 */
package com.draradex.urbancanyon.lib;

import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.TileMath;
import com.draradex.urbancanyon.lib.model.LatLonAlt;
import com.draradex.urbancanyon.lib.model.RoadNode;
import com.draradex.urbancanyon.lib.model.RoadProjection;
import com.draradex.urbancanyon.lib.model.RoadSegment;
import com.draradex.urbancanyon.lib.model.RoutePoint;
import com.draradex.urbancanyon.lib.model.SamplePoint;
import com.draradex.urbancanyon.lib.util.AngleMath;
import com.draradex.urbancanyon.lib.util.GeoDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class MapMatcher {

    public boolean allowReverse = false;
    public boolean useHeadingPenalty = true;

    /**
     * match drops a fix whose accuracy is above this before lastFix is updated.
     */
    public double maxAccuracy = 100.0;
    public double turnPenaltyScale = -0.5;
    public double turnAngleRad  = Math.toRadians(30);
    public double headingPenaltyMin = -0.5;
    public double headingToleranceRad = Math.toRadians(15);
    public double sigmaScale   = 1.0;
    /**
     * Time constant for decaying the previous state's offset in computeScore; 0 or less turns the
     * relative offset off.
     */
    public double decayScale = 10.0;
    public double searchRadiusFactor  = 2.0;
    public double maxSearchRadius   = 100.0;
    /**
     * Zero selects online mode; any other value, the default included, is offline, and sets how
     * far behind the latest fix collectUnmatched flushes.
     */
    public double timeWindow = Double.MAX_VALUE;
    public double minSearchRadius = 40.0;
    public double minAccuracy   = 8.0;
    /**
     * A gap above this between accepted fixes always clears history; online mode also clears it
     * above shortGap.
     */
    public double resetGap = 240.0;
    /**
     * Cost of a transition with no route, and also the floor of the travel-time cost.
     */
    public double noRoutePenalty = -4.0;
    public double travelTimeScale   = 20.0;
    public double shortGap = 40.0;
    /**
     * pruneHistory drops states scoring more than this far below the best.
     */
    public double trimMargin = -4.0;
    public double maxHeadingAccuracy = 20.0;
    public double minSpeedForHeading = 12.0;
    public double duplicateThreshold = 0.05;
    public double maxTimeDelta = 10.0;

    /**
     * trimHistory keeps at most this many ranked states.
     */
    public int    maxHistory = 5;
    public int    maxFailures = 2;
    /**
     * Starts at the value maxFailures had when the instance was built, so the first fix without
     * candidates already falls back to a raw sample.
     */
    int    failureCount = maxFailures;

    /**
     * Holds this matcher so sorting can call computeScore, which caches each state's score on
     * first comparison.
     */
    ScoreComparator comparator = new ScoreComparator(this);

    /**
     * Ranked states for the latest fix, best at index 0 after each sort; their previous links form
     * the chains that buildPath, collectPending and collectUnmatched walk.
     */
    List<RoutePoint> history = new ArrayList<RoutePoint>();
    /**
     * Supplies edges near the fix, route searches between segments and the limitExtended flag read
     * by computeScore; match returns null when it is null.
     */
    public RouteSearcher roads = RouteSearcher.instance;
    /**
     * The fix being matched, replaced on each accepted call; every new state carries it, and its
     * timestamp is the reported stamp.
     */
    SamplePoint lastFix;

    /**
     * Returns one RoutePoint per road projection within the search radius of lastFix, or null when
     * there is no fix, no searcher, no edge in range or no projection close enough.
     */
    private List<RoutePoint> findCandidates() {

        int candidateCount;
        SamplePoint fix = lastFix;
        RouteSearcher searcher = roads;

        if (fix == null || searcher == null) {
            return null;
        }

        double lat = fix.latitudeDeg;
        double lon = fix.longitudeDeg;
        // Accuracy times searchRadiusFactor is capped by maxSearchRadius and then floored by
        // minSearchRadius, so the floor wins if they cross: accuracy 10 gives 20, raised to 40; 30
        // gives 60; 80 gives 160, cut to 100.
        double searchRadius = fix.accuracy * searchRadiusFactor;

        searchRadius = Math.min(searchRadius, maxSearchRadius);
        searchRadius = Math.max(searchRadius, minSearchRadius);

        BoundingBox bounds = TileMath.boundingBoxAround(lat, lon, searchRadius);
        // Slots 0 to 3 hold the inclusive x and y tile ranges, and slot 4 is passed back with each
        // tile to get its area.
        int[] tileBounds = TileMath.tileRange(bounds, 16);

        HashSet<Object> seen = new HashSet<Object>();
        ArrayList<RoadSegment> allEdges = new ArrayList<RoadSegment>();

        for (int tx = tileBounds[0]; tx <= tileBounds[2]; ++tx) {
            for (int ty = tileBounds[1]; ty <= tileBounds[3]; ++ty) {

                List<RoadSegment> edges = searcher.getEdgesInArea(TileMath.tileBounds(tx, ty, tileBounds[4]));

                candidateCount = (edges != null ? edges.size() : 0);
                if (candidateCount > 0) {
                    for (int i = 0; i < candidateCount; ++i) {
                        RoadSegment e = edges.get(i);
                        // Neighboring tiles can return the same edge, so each key is kept once.
                        if (seen.add(e.key)) {
                            allEdges.add(e);
                        }
                    }
                }
            }
        }

        candidateCount = allEdges.size();
        if (candidateCount <= 0) {
            return null;
        }

        List<RoadProjection> projections = new ArrayList<RoadProjection>(candidateCount);

        for (int i = 0; i < candidateCount; ++i) {

            RoadSegment edge = allEdges.get(i);
            RoadProjection projection = null;

            {
                // Fix and edge go into a flat frame with the edge start as origin: radian
                // differences times the two scale factors give north and east lengths.
                double[]  scales = GeoDistance.radiusAndLonScale(fix);
                double unitPerLat = scales[0];
                double unitPerLong = scales[1];

                double pxLon = unitPerLong * (fix.longitudeRad - edge.start.longitudeRad);
                double pxLat = unitPerLat * (fix.latitudeRad - edge.start.latitudeRad);

                double edLon = unitPerLong * (edge.stop.longitudeRad - edge.start.longitudeRad);
                double edLat = unitPerLat * (edge.stop.latitudeRad - edge.start.latitudeRad);

                double len = Math.sqrt(edLon * edLon + edLat * edLat);
                // dot is the distance along the edge from its start to the foot of the
                // perpendicular from the fix; a negative value means the fix lies behind the
                // start.
                double dot = (pxLon * edLon + pxLat * edLat) / len;

                RoadNode proNode;
                LatLonAlt projPos;

                // Behind the start or past edge.length() the projection snaps to that end node and
                // records it; between them it interpolates with t = dot / len, so dot 30 on an
                // edge of length 120 lands a quarter of the way along.
                if (dot < 0) {
                    proNode = edge.start;
                    projPos = new LatLonAlt(edge.start.latitudeRad, edge.start.longitudeRad, fix.altitude);

                } else if (dot > edge.length()) {
                    proNode = edge.stop;
                    projPos = new LatLonAlt(edge.stop.latitudeRad, edge.stop.longitudeRad, fix.altitude);

                } else {
                    proNode = null;
                    double t = dot / len;
                    projPos = new LatLonAlt(edge.start.latitudeRad * (1 - t) + t * edge.stop.latitudeRad,
                            edge.start.longitudeRad * (1 - t) + t * edge.stop.longitudeRad,
                            fix.altitude);
                }

                projection = new RoadProjection(edge, proNode, projPos);
            }

            double dist = GeoDistance.haversineDistance(fix, projection);

            // Only projections strictly closer than searchRadius by great-circle distance are
            // kept, so an edge from an overlapping tile whose nearest point lies outside the
            // circle is dropped.
            if (dist < searchRadius) {
                projections.add(projection);
            }
        }

        candidateCount = projections.size();
        if (candidateCount <= 0) {
            return null;
        }

        List<RoutePoint> out = new ArrayList<RoutePoint>();
        Set<RoadNode> ends = new HashSet<RoadNode>();
        Set<RoadNode> starts = new HashSet<RoadNode>();

        // A projection snapped to its edge's start goes into starts and one snapped to its stop
        // goes into ends; a node reached only one way, such as the far end of a lone candidate
        // edge, is dropped by the next loop.
        for (int i = 0; i < candidateCount; ++i) {
            RoadProjection cand = projections.get(i);
            RoadNode node = cand.node;
            if (node != null) {
                RoadSegment edge = cand.segment;
                if (node.equals(edge.start)) {
                    starts.add(node);
                    continue;
                } else {
                    if (node.equals(edge.stop)) {
                        ends.add(node);
                    }
                }
            }
        }

        // a projection snapped to a node is kept only where that node both starts and ends a segment
        for (int i = 0; i < candidateCount; ++i) {
            RoadProjection cand = projections.get(i);
            RoadNode node = cand.node;
            if ((node == null) || (starts.contains(node) && ends.contains(node))) {
                RoutePoint s = new RoutePoint(cand);
                s.sample = fix;
                s.segment = cand.segment;
                out.add(s);
            }
        }

        return out;
    }

    /**
     * Returns index 0 of history, the best state once match has sorted it, or null when history is
     * empty.
     */
    private RoutePoint getLatestState() {

        RoutePoint state = null;
        List<RoutePoint> states = history;

        if (states != null) {
            if (states.size() > 0) {
                state = states.get(0);
            }
        }

        return state;
    }

    /**
     * Returns the run of unreported states from the best state back, oldest first. It stops at the
     * first reported sample, so a reported best state yields an empty list.
     */
    private List<RoutePoint> buildPath() {

        RoutePoint best = getLatestState();
        if (best == null)
            return null;

        ArrayList<RoutePoint> out = new ArrayList<RoutePoint>();
        for (RoutePoint state = best; state != null; state = state.previous) {
            SamplePoint sample = state.sample;

            if (sample.reported == null) {
                out.add(0, state);
            } else {
                break;
            }
        }
        return out;
    }

    /**
     * Timestamp of lastFix, or null before the first accepted fix; used as the reported stamp and
     * as the end of the time window.
     */
    private Double getLastTimestamp() {
        Double t = null;
        SamplePoint fix = lastFix;
        if (fix != null) {
            t = fix.timestampSec;
        }

        return t;
    }

    /**
     * Removes states from the tail until maxHistory remain; with history sorted best first, 8
     * states and maxHistory 5 lose indices 7, 6 and 5.
     */
    private void trimHistory() {

        List<RoutePoint> hist = history;
        if (hist == null)
            return;

        int count = hist.size();
        if (count > maxHistory) {
            for (int i = count; i > maxHistory; --i) {
                hist.remove(i - 1);
            }

        }
    }

    /**
     * Processes one fix and returns the states ready to emit, possibly none, or null when the fix
     * is rejected or the searcher or comparator is missing. States taken from history chains are
     * stamped reported before return, so later calls skip them.
     */
    public final List<RoutePoint> match(SamplePoint sample) {

        RouteSearcher searcher = roads;
        ScoreComparator cmp = comparator;
        List<RoutePoint> out = null;

        if (searcher == null || cmp == null) {
            return null;
        }

        try {

            List<RoutePoint> hist = history;

            if (hist != null) {
                int count = hist.size();
                // Cuts each chain just below its newest reported state, so backward walks end
                // there; a reported head loses its previous link too.
                for (int i = 0; i < count; ++i) {
                    RoutePoint p = hist.get(i);
                    while (p.previous != null) {
                        if (p.sample.reported != null) {
                            p.previous = null;
                            break;
                        }
                        p = p.previous;
                    }
                }
            }

            // Online, every ranked state is emitted at once; offline, output waits until the
            // hypotheses agree or fall outside the time window.
            boolean online = (timeWindow == 0);
            // A rejected fix leaves lastFix unchanged, so the next gap is measured from the last
            // accepted fix.
            if (sample.accuracy > maxAccuracy) {
                return null;
            }
            if (!online) {
                boolean keep;
                SamplePoint s1 = lastFix;
                // Offline, a fix is dropped as a near-duplicate when it arrives within
                // maxTimeDelta of the last fix and its squared distance over the summed squared
                // accuracies is below duplicateThreshold. Two 10 m accuracies give 200, so fixes
                // closer than about 3.2 m are dropped.
                keep = ((s1 != null) && (sample.timestampSec - s1.timestampSec < maxTimeDelta) && (Math.pow(GeoDistance.haversineDistance(sample, s1), 2) / (Math.pow(sample.accuracy, 2) + Math.pow(s1.accuracy, 2)) < duplicateThreshold) ? false
                        : true);
                if (!keep) {
                    return null;
                }
            }

            SamplePoint old = lastFix;
            lastFix = sample;

            // The first accepted fix has a gap of 0, so it takes the continue branch.
            double gap = (old != null ? sample.timestampSec - old.timestampSec : 0.0);

            // Gaps over resetGap always restart; online, gaps over shortGap restart too. When
            // continuing, a true result from selectLimit collapses history to the single best
            // state. On restart, the unreported tail is flushed before history is cleared.
            if (!(gap > resetGap) && (!online || !(gap > shortGap))) {
                if (searcher.selectLimit(gap, shortGap, resetGap)) {
                    hist = history;
                    int count = (hist != null ? hist.size() : 0);
                    if (count > 0) {
                        for (int i = count; i > 1; --i) {
                            hist.remove(i - 1);
                        }
                    }
                }
            } else {
                // Passing null makes collectUnmatched use Double.MAX_VALUE as its threshold, so
                // every unreported state on the best chain is emitted before history is cleared.
                if ((hist = history) != null) {
                    out = collectUnmatched(null);
                    hist.clear();
                }
            }

            if (out == null) {
                out = new ArrayList<RoutePoint>();
            }

            // Candidates are found around lastFix, so this must follow the assignment above.
            List<RoutePoint> states = findCandidates();
            int count = (states != null ? states.size() : 0);

            if (count > 0) {

                // Any fix with candidates ends a failure run, so the fallback below needs
                // maxFailures fixes in a row without one.
                failureCount = 0;
                states = expandStates(states);

                if (states != null) {

                    // Sorting computes and caches every score; trimHistory and pruneHistory then
                    // rely on index 0 being the best.
                    Collections.sort(states, cmp);
                    history = states;
                    trimHistory();
                    pruneHistory();

                    if (online) {

                        out.addAll(states);
                        assignTimestamp(out);
                    } else {

                        // First the prefix all hypotheses agree on is emitted, then whatever is
                        // older than the time window; both stamp what they return, so
                        // collectUnmatched skips what collectPending has just taken.
                        states = collectPending();
                        count = (states != null ? states.size() : 0);

                        if (count > 0) {
                            out.addAll(states);
                        }

                        states = collectUnmatched(getLastTimestamp());
                        count = (states != null ? states.size() : 0);

                        if (count > 0) {
                            out.addAll(states);
                        }
                    }
                }
            } else {
                failureCount++;
            }

            // After maxFailures fixes without candidates, offline mode flushes the unreported best
            // chain, and both modes then emit the raw fix.
            if (failureCount >= maxFailures) {
                if (!online && (count = ((states = buildPath()) != null ? states.size() : 0)) > 0) {

                    Double timestamp = getLastTimestamp();

                    if (timestamp != null) {
                        boolean cloneFirst = false;

                        for (int i = 0; i < count; ++i) {

                            RoutePoint state = states.get(i);
                            // The stamp is set before the accuracy check, so states emitted as raw
                            // samples also count as reported.
                            state.sample.reported = timestamp;
                            // once one state lies farther from its sample than its accuracy, the rest are replaced by raw samples
                            if (state.sample != null ? state.offsetFromSample() > state.sample.accuracy : false) {
                                cloneFirst = true;
                            }

                            if (cloneFirst) {
                                out.add(new RoutePoint(state.sample));
                            } else {
                                out.add(state);
                            }
                        }
                    }
                }

                // History is left as it was, so the next fix with candidates is still extended
                // from the old states.
                out.add(new RoutePoint(sample));
            }

        } finally {
            // Runs on every exit from the try, the early null returns included, so the searcher
            // always gets a zero-gap selectLimit call before match returns.
            searcher.selectLimit(0, shortGap, resetGap);
        }

        return out;
    }

    /**
     * Removes states scoring more than -trimMargin below the best, with 1e-6 slack: best -2 and
     * trimMargin -4 give a threshold of -6, so -6.5 goes and -5.9 stays. The loop runs backward so
     * removals don't shift indices still to be visited.
     */
    private void pruneHistory() {

        List<RoutePoint> states = history;
        if (states == null) {
            return;
        }

        RoutePoint best = getLatestState();
        if (best == null)
            return;

        for (int i = states.size() - 1; i >= 0; --i) {
            double threshold = best.score + trimMargin;
            if (threshold - states.get(i).score > 1e-6) {
                states.remove(i);
            }
        }
    }

    /**
     * Emits the part of the best chain that every history state traces back to, oldest first, and
     * stamps it reported; newer states that are still ambiguous wait for later fixes.
     */
    private List<RoutePoint> collectPending() {

        List<RoutePoint> hist = history;
        if (hist == null) {
            return null;
        }

        List<RoutePoint> match = new ArrayList<RoutePoint>();
        Set<RoutePoint> frontier = new HashSet<RoutePoint>(hist);
        RoutePoint best = getLatestState();
        ArrayList<Integer> frontierCounts = new ArrayList<Integer>();

        // Example: best A and second B share previous X; at A the frontier {A, B} has size 2 and
        // becomes {X}; at X the size is 1, so X and every older unreported state are emitted. A
        // frontier that empties before shrinking to one emits nothing.
        for (RoutePoint m = best; m != null && m.sample.reported == null; m = m.previous) {
            int num = frontier.size();
            frontierCounts.add(num);

            // Once the shared state is found, every older state is prepended, keeping oldest
            // first.
            if (match.size() > 0) {
                match.add(0, m);
            } else if (num == 1) {
                match.add(m);
            } else {
                // step all hypotheses back until they converge on a single state
                HashSet<RoutePoint> prevs = new HashSet<RoutePoint>();
                for (RoutePoint o : frontier) {
                    RoutePoint u = o.previous;
                    if (u != null) {
                        prevs.add(u);
                    }
                }

                frontier = prevs;
            }
        }

        assignTimestamp(match);

        return match;
    }

    /**
     * Scores a state once and caches the result in score; later calls return the cached value
     * even if previous is changed afterwards. The score is cumulative: the previous state's
     * score plus a fit term, an optional heading term and a transition term. Higher is
     * better, and penalties are negative.
     */
    final double computeScore(RoutePoint state) {

        RouteSearcher searcher = roads;
        if (searcher == null)
            return 0;

        if (state.score == null) {

            RoutePoint preState = state.previous;

            // preState.score must already be set; history states get theirs when match sorts them.
            double score = (preState != null ? preState.score : 0.0);
            double offset = state.offsetFromSample();

            Double relativeOffset;

            // The decay is exp(-dt / decayScale) with dt at least 1, so dt 10 and decayScale 10
            // give about 0.37. Subtracting that share of the previous sample-to-state offset makes
            // a bias repeated across fixes cost less, and the smaller of this and the raw offset
            // is used.
            if (preState != null && decayScale > 0.0) {
                // offset relative to the previous state's offset, decayed by the time between them
                double decay = Math.exp(-(state.previous != null ? Math.max(1, state.getTimestamp() - state.previous.getTimestamp()) : null) / decayScale);
                double[] scales = GeoDistance.radiusAndLonScale(state);
                double dLat = scales[0] * (state.sample.latitudeRad - state.latitudeRad
                        - decay * (preState.sample.latitudeRad - preState.latitudeRad));
                double dLon = scales[1] * (state.sample.longitudeRad - state.longitudeRad
                        - decay * (preState.sample.longitudeRad - preState.longitudeRad));
                relativeOffset = Math.sqrt(dLat * dLat + dLon * dLon);
            } else {
                relativeOffset = null;
            }
            offset = (relativeOffset != null ? Math.min(offset, relativeOffset) : offset);

            // Accuracy is floored at minAccuracy, so an accuracy of 5 is scored as 8. The fit
            // term is the larger of -offset/baseTh and gaussianExponent; an offset of 24 with baseTh
            // 8 can score no lower than -3.
            double baseTh = Math.max(state.sample.accuracy, minAccuracy);
            double scaled = (baseTh < 1e-5 ? 0 : Math.max(-offset / baseTh, AngleMath.gaussianExponent(offset, baseTh)));

            score += scaled;
            if (useHeadingPenalty && state.sample.bearingRad != null && state.sample.speed != null) {
                SamplePoint sample = state.sample;
                // The heading term is skipped when accuracy exceeds maxHeadingAccuracy or speed is
                // below minSpeedForHeading.
                boolean skipHeading = (sample != null ? ((sample.accuracy > maxHeadingAccuracy ? true : (sample.speed < minSpeedForHeading ? true : false))) : false);

                if (!skipHeading) {
                    // The bearing difference is wrapped before the Gaussian term, which is floored
                    // at headingPenaltyMin, so a heading opposite the segment costs at most 0.5 by
                    // default.
                    double deltaHead = AngleMath.wrapAngle(state.sample.bearingRad - state.segment.getBearing());
                    score += Math.max(headingPenaltyMin, AngleMath.gaussianExponent(deltaHead, headingToleranceRad));
                }
            }

            double dist;
            // A missing route costs noRoutePenalty; otherwise the cost is travel time over
            // travelTimeScale, so 40 gives -2. Past 80 at the defaults it would drop below -4;
            // then, unless limitExtended is set, the fixed penalty applies and the link to
            // preState is cut, though preState's score stays in the total.
            if (preState != null) {
                if (state.travelTime() == null) {
                    score += noRoutePenalty;
                } else if (((dist = (-state.travelTime() / travelTimeScale)) < noRoutePenalty) && !searcher.limitExtended) {
                    score += noRoutePenalty;
                    state.previous = null;
                } else {
                    score += dist;
                }

            }

            state.score = score;
        }

        return state.score;
    }

    /**
     * Stamps each record's sample with lastFix's time; since states of one fix share a sample,
     * this marks every hypothesis for those fixes. Does nothing before the first accepted fix.
     */
    private void assignTimestamp(List<RoutePoint> records) {

        Double timestamp;
        int count = (records != null ? records.size() : 0);

        if (count > 0) {

            timestamp = getLastTimestamp();

            if (timestamp != null) {

                for (int x = 0; x < count; ++x) {

                    RoutePoint state = records.get(x);
                    state.sample.reported = timestamp;
                }
            }
        }
    }

    /**
     * Walks the best chain back over unreported states and returns those older than timestamp
     * minus timeWindow, oldest first, stamped reported. With window 30 and time 100, unreported
     * states at 100, 90, 65 and 60 yield [60, 65]; a null timestamp takes them all.
     */
    private List<RoutePoint> collectUnmatched(Double timestamp) {

        RoutePoint recent = getLatestState();
        if (recent == null)
            return null;

        List<RoutePoint> result = new ArrayList<RoutePoint>();
        double threshold = (timestamp != null ? timestamp - timeWindow : Double.MAX_VALUE);

        for (RoutePoint p = recent; p != null; p = p.previous) {
            SamplePoint s = p.sample;

            if (s.reported == null) {
                if (result.size() > 0) {
                    result.add(0, p);
                } else if (s.timestampSec < threshold) {
                    result.add(p);
                }
            } else {
                break;
            }
        }

        int count = result.size();

        if (count > 0) {

            timestamp = getLastTimestamp();
            if (timestamp != null) {
                for (int x = 0; x < count; ++x) {
                    RoutePoint r = result.get(x);
                    r.sample.reported = timestamp;
                }
            }
        }

        return result;
    }

    /**
     * With both history and candidates, returns one state per key: each history state carried over
     * to the new fix, or a candidate reached from a history state when that scores higher.
     * Otherwise it scores the candidates and returns them as given.
     */
    private List<RoutePoint> expandStates(List<RoutePoint> candidates) {

        List<RoutePoint> history = this.history;
        SamplePoint fix = lastFix;
        RouteSearcher searcher = roads;

        if (history == null || fix == null || searcher == null) {
            return null;
        }

        int oldCount = history.size();
        int newCount = (candidates != null ? candidates.size() : 0);

        if (oldCount > 0 && newCount > 0) {

            // Keyed by state key, so at most one state survives per key.
            LinkedHashMap<Object, RoutePoint> all = new LinkedHashMap<Object, RoutePoint>();

            // carry each existing history state over to the new fix
            for (int i = 0; i < oldCount; ++i) {

                RoutePoint prev = history.get(i);
                RoutePoint aged = new RoutePoint(prev);

                aged.sample = fix;
                aged.segment = prev.segment;
                aged.previous = prev;

                all.put(aged.key(), aged);
            }

            // for each history state, score all candidates as transitions
            for (int i = 0; i < oldCount; ++i) {

                RoutePoint prev = history.get(i);
                RoadSegment fromEdge = prev.segment;

                ArrayList<RoadSegment> neighbors = new ArrayList<RoadSegment>();
                for (int j = 0; j < newCount; ++j) {
                    neighbors.add(candidates.get(j).segment);
                }

                if (neighbors.size() > 0) {
                    // Routes from this history state's segment to every candidate segment are
                    // searched before its transitions are scored.
                    searcher.searchRoutes(fromEdge, neighbors);
                }

                for (int j = 0; j < newCount; ++j) {

                    RoutePoint cand = candidates.get(j);

                    // only try the transition when the carried-over state scores below this history state
                    RoutePoint aged = all.get(cand.key());
                    // Example: prev at -3 and an entry at -3.5 differ by 0.5, so a transition is
                    // built, and if it scores -3.2 it replaces the entry. The entry may be a
                    // transition already added from an earlier history state.
                    if (aged == null || prev.score - computeScore(aged) >= 1e-6) {

                        RoutePoint state = new RoutePoint(cand);
                        state.sample = cand.sample;
                        state.segment = cand.segment;
                        state.previous = prev;

                        // keep only if this transition beats the aged state
                        if ((aged == null) || (computeScore(state) - aged.score) > 1e-6) {
                            all.put(state.key(), state);
                        }
                    }
                }

            }

            return new ArrayList<RoutePoint>(all.values());

        } else {
            // Scores are cached here so the sort in match only compares them.
            for (int j = 0; j < newCount; ++j) {
                computeScore(candidates.get(j));
            }
            return candidates;
        }
    }

    /**
     * A raw Comparator that casts both arguments, so the lists it sorts must hold only RoutePoint.
     */
    static final class ScoreComparator implements Comparator {

        MapMatcher matcher;

        ScoreComparator(MapMatcher m) {
            matcher = m;
        }

        @Override
        public final int compare(Object a, Object b) {
            RoutePoint ra = (RoutePoint) a;
            RoutePoint rb = (RoutePoint) b;

            MapMatcher m = matcher;
            // Scores are read as score(b) then score(a), so the sort runs descending and the highest
            // score lands at index 0. getLatestState, trimHistory, pruneHistory and
            // collectPending all take index 0 as the best state.
            double sb = m != null ? m.computeScore(rb) : 0;
            double sa = m != null ? m.computeScore(ra) : 0;
            return Double.compare(sb, sa);
        }
    }

}

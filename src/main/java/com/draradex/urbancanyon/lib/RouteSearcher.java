package com.draradex.urbancanyon.lib;

import com.draradex.geom.GeomManager;
import com.draradex.geom.BboxLoadTask;
import com.draradex.geom.Node;
import com.draradex.geom.Segment;
import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.TileMath;
import com.draradex.urbancanyon.lib.model.LatLonAlt;
import com.draradex.urbancanyon.lib.model.RoadNode;
import com.draradex.urbancanyon.lib.model.RoadSegment;
import com.draradex.urbancanyon.lib.model.Route;
import com.draradex.urbancanyon.lib.model.RouteRank;
import com.draradex.urbancanyon.lib.model.NodePair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class RouteSearcher {

  public static RouteSearcher instance;

  /**
   * Geom manager to issue queries for adjacent edges.
   */
  public GeomManager graph;

  /**
   * Cache of calculated routes for prescribed pairs.
   */
  public RouteCache cache;

  /**
   * Result of the last call to selectLimit.
   */
  boolean limitExtended;

  /**
   * Accept traversals cost less or equal than limit.
   */
  double limit;

  public RouteSearcher(GeomManager graph, RouteCache cache) {
    this.graph = graph;
    this.cache = cache;
  }

  /**
   * Search for shortest path(s) between origin and a target
   * 
   * @param origin
   *            of the routes to search
   * @param targets
   *            to search for
   */
  public final void searchRoutes(RoadSegment origin, List targets) {
    // Without a cache nothing is searched and targets is left untouched.
    if (cache == null) {
      // nothing to look up ...
      return;
    }
    int count = targets.size();

    // eliminate targets with known (cached) routes from origin
    for (int t = count - 1; t >= 0; t--) {
      // cached routes exist => eliminate target
      RoadSegment target = (RoadSegment) targets.get(t);
      NodePair key = new NodePair(origin.edgeId(), target.edgeId());
      Route retrieved = cache.findRoute(key);
      if (retrieved != null) {
        // Walk backwards so that removing a cached target does not shift the indices still to
        // visit. This changes the caller's list.
        targets.remove(t);
        count--;
      }
    }

    // nothing to look up anymore => done
    if (count <= 0) {
      // all routes are cached
      return;
    }

    // avoid duplicate corridor searches
    HashSet leads = new HashSet();

    // initialize first hop
    Route candidate = new Route(origin);

    // shortest route discovery structure
    TreeSet hops = new TreeSet();
    // idx grows on every loop pass and on every queued hop, so no two RouteRank entries get the
    // same index.
    int idx = 0;

    // loop (a) check for arrival or (b) add next hops
    while (count > 0) {
      // look up next hops, if possible
      idx++;
      List outgoing = getNextEdges(candidate.lastSegment);
      int adjacent = outgoing != null ? outgoing.size() : 0;

      if (adjacent > 0) {
        // try out all adjacent segments
        for (int a = 0; a < adjacent; a++) {
          RoadSegment adjacentSegment = (RoadSegment) outgoing.get(a);
          Route joined = new Route(candidate, adjacentSegment);
          NodePair joinedFootprint = joined.endpoints();
          // A route whose endpoints match an already settled route is not queued again. leads
          // holds the footprints of every route taken from hops.
          if (leads.contains(joinedFootprint)) {
            continue;
          }
          // limit comes from selectLimit. It stays 0.0 until that method is called, so only
          // routes with zero or negative cost are queued.
          if (joined.cost <= limit) {
            hops.add(new RouteRank(joined, idx++));
          }
        }
      }

      // check for arrival
      if (hops.size() > 0) {
        // Take the first RouteRank in the set's ordering and settle it.
        RouteRank bestRoute = (RouteRank) hops.first();
        hops.remove(bestRoute);
        candidate = bestRoute.route;
        NodePair footprint = candidate.endpoints();
        leads.add(footprint);

        // check hops for arrival/search completeness matching
        for (int t = 0; t < count; t++) {
          // hit => drop first discovered shortest path
          RoadSegment target = (RoadSegment) targets.get(t);
          if (candidate.lastSegment.equals(target)) {
            // save route / drop target
            cache.saveRoute(footprint, candidate);
            targets.remove(t);
            count--;
            // A route ends at exactly one segment, so at most one target is dropped per settled
            // route.
            break;
          }
        }
        // next hop
        continue;
      }

      // miss => mark all with empty routes
      for (int t = 0; t < count; t++) {
        RoadSegment target = (RoadSegment) targets.get(t);
        // should get here after exhaustively searching the graph
        NodePair key = new NodePair(origin.edgeId(), target.edgeId());
        cache.saveRoute(key, Route.EMPTY);
      }
      break;
    }
  }

  /**
   * Select the search limit: the threshold itself, or the extended limit
   * when the value exceeds the threshold
   * 
   * @param value
   *            the value to compare against the threshold
   * @param threshold
   *            the limit used when the value does not exceed it
   * @param extendedLimit
   *            the limit used when the value exceeds the threshold
   * @return true when the value exceeds the threshold
   */
  public boolean selectLimit(double value,
      double threshold, double extendedLimit) {
    // The value must be strictly greater than the threshold. For example, with threshold 3 and
    // extended limit 10, value 5 gives limit 10, while value 3 gives limit 3.
    limitExtended = value > threshold;
    limit = limitExtended ? extendedLimit : threshold;
    return limitExtended;
  }

  /**
   * Search for traversal successors in direction of travel
   * 
   * @param edge
   *            current traversal
   * @return success traversals or null if none found
   */
  private List getNextEdges(RoadSegment edge) {
    // check node existence
    if (graph == null || edge == null) {
      return null;
    }
    RoadNode start = edge.start;
    RoadNode stop = edge.stop;
    if (start == null || stop == null) {
      return null;
    }

    // get pre-loaded (cached) successor edges
    List outgoing = edge.links;
    // Segments built by loadEdge already carry their outgoing ids. Otherwise the segment is looked
    // up by the key hashed from its two node ids.
    if (outgoing == null) {
      // get edge for segment between current nodes
      long thisEdgeId = GeomManager.hashKey(start.nodeId, stop.nodeId);
      Segment sgmt = graph.loadItem(thisEdgeId);

      // get adjacent edges
      outgoing = sgmt != null ? sgmt.outgoing : null;
    }

    // check outgoing existence
    int near = outgoing != null ? outgoing.size() : 0;
    if (near > 0) {
      // load each outgoing segment
      List r = new ArrayList(near);
      for (int n = 0; n < near; n++) {
        Long next = (Long) outgoing.get(n);
        RoadSegment successor = loadEdge(next);
        // Ids that fail to load are skipped, so the list can be shorter than outgoing, or even
        // empty.
        if (successor != null) {
          r.add(successor);
        }
      }
      return r;
    }
    // no outgoing - remark by returning null
    return null;
  }

  /**
   * Load an edge from geometry database
   * 
   * @param otherEdgeId
   *            identifying the other edge
   * @return edge loaded from database
   */
  public final RoadSegment loadEdge(Long otherEdgeId) {

    if (graph == null) {
      return null;
    }
    // load the edge
    Segment otherEdge = graph.loadItem(otherEdgeId);

    if (otherEdge != null) {
      // convert the nodes
      RoadNode otherStart = toNode(otherEdge.startNode);
      RoadNode otherStop = toNode(otherEdge.endNode);

      if (otherStart != null && otherStop != null) {
        // convert the edge
        RoadSegment otherSgmt = new RoadSegment(otherStart, otherStop, otherEdge.speed != null ? Double.valueOf(otherEdge.speed.doubleValue()) : null);

        // convert outgoing
        otherSgmt.links = otherEdge.outgoing;

        return otherSgmt;
      }
    }
    return null;
  }

  /**
   * Load the list of edges within bounds
   * 
   * @param bbox
   *            the area to load edges for
   * @return edges within the area, or null if none or not yet loaded
   */
  public final List getEdgesInArea(BoundingBox bbox) {

    if (graph == null) {
      return null;
    }
    // load the edge keys
    List edgeKeys = graph.source.listSegmentIdsFor(bbox);

    if (edgeKeys == null) {
      // schedule loading of edges within bounding box
      graph.sharedExecutor.execute(new BboxLoadTask(graph, bbox));

      // check promise fulfillment
      boolean fulfilled = true;
      // range holds min x, min y, max x, max y and the zoom used for the quad keys.
      int[] range = TileMath.tileRange(bbox, graph.zoomLevel);
      for (int x = range[0]; x <= range[2]; x++) {
        for (int y = range[1]; y <= range[3]; y++) {
          String tileKey = TileMath.quadKey(x, y, range[4]);
          if (!graph.tileTimestamps.containsKey(tileKey)) {
            fulfilled = false;
            break;
          }
        }
        // The inner break leaves only the y loop, so the x loop must stop here as well.
        if (!fulfilled) {
          break;
        }
      }
      if (fulfilled) {
        // get loaded edges within bounding box
        Map edges = graph.tileStore.mapSegments(bbox);
        int edgeCount = edges != null ? edges.size() : 0;
        edgeKeys = new ArrayList(edgeCount);
        // cache the edges
        Iterator it = (edges != null ? edges.keySet() : new HashSet()).iterator();
        while (it.hasNext()) {
          Long edgeKey = (Long) it.next();
          Segment edge = (Segment) edges.get(edgeKey);
          // keep this edge's key
          edgeKeys.add(edgeKey);
          // cache the single edge
          graph.source.saveItem(edge);
        }
        // cache the bounding box/edge key members association
        graph.source.saveSegmentIds(bbox, edgeKeys);
      } else {
        // unfulfilled
        return null;
      }
    }

    // check edges
    int nEdges = edgeKeys != null ? edgeKeys.size() : 0;

    List r = null;
    // An empty key list yields null rather than an empty list.
    if (nEdges > 0) {
      // load each outgoing segment
      r = new ArrayList(nEdges);
      for (int e = 0; e < nEdges; e++) {
        Long edgeKey = (Long) edgeKeys.get(e);
        RoadSegment edge = loadEdge(edgeKey);
        if (edge != null) {
          r.add(edge);
        }
      }
    }

    return r;

  }

  /**
   * Convert a node, turning its coordinates from degrees into radians
   */
  private static RoadNode toNode(Node src) {
    // Degrees become radians, for example 45° becomes about 0.7854. Altitude is left null.
    return src == null ? null :
        new RoadNode(src.nodeId,
            new LatLonAlt(
                Math.toRadians(src.latitude),
                Math.toRadians(src.longitude), null));
  }

}

package com.draradex.urbancanyon.lib;

import com.draradex.urbancanyon.lib.model.NodePair;
import com.draradex.urbancanyon.lib.model.Route;

/**
 * Cache of routes between two edges.
 */
public interface RouteCache
{
    Route findRoute(NodePair key);

    void saveRoute(NodePair key, Route route);
}

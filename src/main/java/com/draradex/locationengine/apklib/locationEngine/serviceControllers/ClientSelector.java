/*
 * Picks which stored clients a controller loads, given the database to query.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineDatabase;

import java.util.List;

public interface ClientSelector
{

    List getClients (LocationEngineDatabase database);
}

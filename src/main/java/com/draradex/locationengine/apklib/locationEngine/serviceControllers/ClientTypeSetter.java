/*
 * Static helpers mark a Client with one request type by writing its type field in place and
 * returning the same instance, so the call can feed straight into saveClient or getKey; a null
 * client throws NullPointerException.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.RequestType;

/**
 * set client request type
 */
public final class ClientTypeSetter
{

    /**
     * Overwrites any earlier type, so one Client object holds one type at a time.
     */
    public static Client withActivityChange (final Client client)
    {
        client.type = RequestType.ActivityChange;
        return client;
    }

    public static Client withActivityUpdate (final Client client)
    {
        client.type = RequestType.ActivityUpdate;
        return client;
    }

    public static Client withDeviceHolding (final Client client)
    {
        client.type = RequestType.DeviceHolding;
        return client;
    }

    public static Client withGeofence (final Client client)
    {
        client.type = RequestType.Geofence;
        return client;
    }

    public static Client withInVehicleLocationProvider (final Client client)
    {
        client.type = RequestType.InVehicleLocationProvider;
        return client;
    }
}

/*
 * Serializable latitude/longitude pair held as Double degrees, as produced by
 * TileMath.pixelToLatLng.
 */
package com.draradex.maputils;

import java.io.Serializable;

public final class LatLng implements Serializable
{
    public Double latitude;
    public Double longitude;

    @Override
    public final String toString()
    {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }

}

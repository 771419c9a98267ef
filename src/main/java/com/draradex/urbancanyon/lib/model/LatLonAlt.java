/*
 * Holds a position with latitude and longitude stored in radians and an altitude that is stored as
 * 0 when none is given. The getters convert the angles back to degrees. The other model types in
 * this package extend it to add fix, node, projection, sample and route data.
 */
package com.draradex.urbancanyon.lib.model;

import java.io.Serializable;

public class LatLonAlt implements Serializable
{
    public final Double latitudeRad;
    public final Double longitudeRad;
    public final Double altitude;

    public LatLonAlt(Double latitude, Double longitude, Double altitude)
    {
        super();
        this.latitudeRad = latitude;
        this.longitudeRad = longitude;
        // A null altitude becomes 0, so altitude is never null after construction, while latitude
        // and longitude may stay null.
        this.altitude = altitude != null ? altitude : 0d;
    }

    public LatLonAlt(LatLonAlt lla)
    {
        this(lla.latitudeRad, lla.longitudeRad, lla.altitude);
    }

    /**
     * Converts the stored radians to degrees and passes a null latitude through as null;
     * SamplePoint overrides this to return its stored degrees.
     */
    public Double getLatitude()
    {
        Double lat;
        if (this.latitudeRad != null)
            lat = Math.toDegrees(this.latitudeRad);
        else
            lat = null;
        return lat;
    }

    public Double getLongitude()
    {
        Double lon;
        if (this.longitudeRad != null)
            lon = Math.toDegrees(this.longitudeRad);
        else
            lon = null;
        return lon;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Lla{");
        builder.append("latituderad=").append(this.latitudeRad);
        builder.append(", longituderad=").append(this.longitudeRad);
        builder.append(", altitude=").append(this.altitude);
        builder.append('}');
        return builder.toString();
    }
}

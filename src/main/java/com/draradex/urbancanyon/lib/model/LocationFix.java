/*
 * Holds a position with a time in seconds, an accuracy, a speed, a bearing in radians and an
 * elapsed-realtime nanosecond stamp; RoutePoint.interpolate builds these at the nodes between two
 * matched samples.
 */
package com.draradex.urbancanyon.lib.model;

public final class LocationFix extends LatLonAlt
{
    private final Double timestampSec;
    public final Double accuracy;
    public final Double speed;
    public final Double bearingRad;
    public final Long elapsedRealtimeNanos;

    public LocationFix(LatLonAlt lla, Double timestampSec, Double accuracy, Double speed, Double bearingrad, Long timestampNano)
    {
        super(lla);
        this.timestampSec = timestampSec;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearingRad = bearingrad;
        this.elapsedRealtimeNanos = timestampNano;
    }

    /**
     * Converts seconds to milliseconds by truncation, so 12.3456 gives 12345, and null stays null.
     */
    public Long getTimestampMillis()
    {
        return this.timestampSec != null? (long)(this.timestampSec * 1e3d) : null;
    }

    @Override
    public String toString()
    {
        return "LocationObj{" + "timestampsec=" + this.timestampSec + ", accuracy=" + this.accuracy + ", speed=" + this.speed + ", bearingrad=" + this.bearingRad + ", elapsedRealtimeNanos=" + this.elapsedRealtimeNanos + "} " + super.toString();
    }
}

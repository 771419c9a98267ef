/*
 * Holds a raw position sample. The constructor takes degrees, stores radians in the base fields
 * for the distance and bearing math, and keeps the degree values so the getters return them
 * unchanged. It also holds speed, accuracy, a timestamp in seconds and an elapsed-realtime
 * nanosecond stamp, which RoutePoint reads to time interpolated fixes.
 */
package com.draradex.urbancanyon.lib.model;

import java.util.Arrays;

public final class SamplePoint extends LatLonAlt
{
    public SamplePoint(Double latitudedeg, Double longitudedeg, Double altitude, Double speed, Double bearingdeg, Double accuracy, Double timestampsec, Long timestampNano)
    {
        // Latitude, longitude and bearing must be non-null because Math.toRadians takes a
        // primitive double and unboxing null throws NullPointerException; altitude may be null and
        // becomes 0.
        super(Math.toRadians(latitudedeg), Math.toRadians(longitudedeg), altitude);
        this.latitudeDeg = latitudedeg;
        this.longitudeDeg = longitudedeg;
        this.speed = speed;
        this.bearingDeg = bearingdeg;
        this.bearingRad = Math.toRadians(bearingdeg);
        this.accuracy = accuracy;
        this.timestampSec = timestampsec;
        this.elapsedRealtimeNanos = timestampNano;
        this.attitude = null;
    }

    public final Double latitudeDeg;

    public final Double longitudeDeg;

    public final Double speed;

    private final Double bearingDeg;

    public final Double bearingRad;

    public final Double accuracy;

    public final Double timestampSec;

    public final Long elapsedRealtimeNanos;

    /**
     * Set only to null in the constructor; toString prints it through Arrays.toString, which
     * writes "null".
     */
    private final double[] attitude;

    /**
     * This is the only field that can change after construction, and nothing in this class sets
     * it.
     */
    public Double reported;

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SamplePoint{");
        builder.append("latitudedeg=").append(this.latitudeDeg);
        builder.append(", longitudedeg=").append(this.longitudeDeg);
        builder.append(", speed=").append(this.speed);
        builder.append(", bearingdeg=").append(this.bearingDeg);
        builder.append(", bearingrad=").append(this.bearingRad);
        builder.append(", accuracy=").append(this.accuracy);
        builder.append(", timestampsec=").append(this.timestampSec);
        builder.append(", elapsedRealtimeNanos=").append(this.elapsedRealtimeNanos);
        builder.append(", attitude=").append(Arrays.toString(this.attitude));
        builder.append(", reported=").append(this.reported);
        builder.append("} ");
        builder.append(super.toString());
        return builder.toString();
    }

    @Override
    public Double getLatitude()
    {
        // Returns the degrees as given, so the value does not go through radians and back, which
        // could alter its last digits.
        return this.latitudeDeg;
    }

    @Override
    public Double getLongitude()
    {
        return this.longitudeDeg;
    }

}

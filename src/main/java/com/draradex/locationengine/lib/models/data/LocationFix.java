/*
 * Mutable serializable position sample with a numeric provider code. Static helpers map codes 0 to
 * 3 to provider names and back. The copy constructor and toString use the same eight core fields,
 * leaving sequence and elapsedNanos out. equals compares coordinates and motion with a small
 * tolerance but timestamp and provider exactly, which is why hashCode uses only those two.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

/**
 * A location data point with a numeric provider code.
 */
public class LocationFix implements Serializable {

    public long timestamp;
    public int provider;
    public double latitude;
    public double longitude;
    public double altitude;
    public double accuracy;
    public double bearing;
    public double speed;
    public long sequence;
    public long elapsedNanos;

    /**
     * Unknown codes come back as their decimal text, e.g. 7 gives "7", which providerCode maps to
     * -1 rather than back to 7.
     */
    public static String providerName(int provider) {
        switch (provider) {
            case 0:
                return "network";
            case 1: 
                return "gps";
            case 2:
                return "passive";
            case 3:
                return "draradex";
        }
        return Integer.toString(provider);
    }

    /**
     * Exact, case-sensitive match; null or any other name gives -1.
     */
    public static int providerCode(String provider) {

        if ("network".equals(provider)) {
            return 0;
        } else if ("gps".equals(provider)) {
            return 1;
        } else if ("passive".equals(provider)) {
            return 2;
        } else if ("draradex".equals(provider)) {
            return 3;
        }
        return -1;
    }

    /**
     * All zeros, so provider is 0 and isNetwork reports true.
     */
    public LocationFix() {
        this(0L, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Copies the eight core fields; sequence and elapsedNanos start at 0.
     */
    public LocationFix(LocationFix that) {
        this(that.timestamp,
                that.provider,
                that.latitude,
                that.longitude,
                that.altitude,
                that.accuracy,
                that.bearing,
                that.speed);
    }

    public LocationFix(long timestamp, int provider, double latitude, double longitude, double altitude, double accuracy, double bearing, double speed) {
        this.timestamp = timestamp;
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.speed = speed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a BufferedLocation never equals a plain LocationFix
        // holding the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocationFix that = (LocationFix) o;

        // Each double may differ by up to 0.0001, so latitude 10.00005 matches 10.0. The tolerance
        // is not transitive: 0.0, 0.00008 and 0.00016 form equal neighbouring pairs while the two
        // ends differ.
        if (Math.abs(that.speed - speed) > 0.0001) {
          return false;
        }
        if (Math.abs(that.altitude - altitude) > 0.0001) {
          return false;
        }
        if (Math.abs(that.bearing - bearing) > 0.0001) {
          return false;
        }
        if (Math.abs(that.latitude - latitude) > 0.0001) {
          return false;
        }
        if (Math.abs(that.longitude - longitude) > 0.0001) {
          return false;
        }
        if (Math.abs(that.accuracy - accuracy) > 0.0001) {
          return false;
        }
        // Timestamp and provider must match exactly; sequence and elapsedNanos are not compared.
        if (timestamp != that.timestamp) {
          return false;
        }
        if (provider != that.provider) {
          return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (timestamp ^ (timestamp >>> 32));
        // Only the fields that equals matches exactly; doubles equal within the tolerance may
        // differ in their bits.
        result = 31 * result + provider;
        return result;
    }

    public boolean isGps() {
        return provider == 1;
    }

    public boolean isNetwork() {
        return provider == 0;
    }

    /**
     * Comma-separated values in constructor order, with no labels.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(timestamp).append(", ");
        builder.append(provider).append(", ");
        builder.append(latitude).append(", ");
        builder.append(longitude).append(", ");
        builder.append(altitude).append(", ");
        builder.append(accuracy).append(", ");
        builder.append(bearing).append(", ");
        builder.append(speed);
        return builder.toString();
    }
}

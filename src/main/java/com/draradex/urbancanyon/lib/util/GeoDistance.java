package com.draradex.urbancanyon.lib.util;

import com.draradex.urbancanyon.lib.model.LatLonAlt;

public final class GeoDistance {

    /** Mean radius of Earth in meters. */
    private static final double EARTH_RADIUS_M = 6_372_800.0;

    private GeoDistance() {}

    /**
     * Haversine distance between two points in meters.
     * Coordinates are expected in radians.
     */
    public static double haversineDistance(LatLonAlt a, LatLonAlt b) {
        double dLat = b.latitudeRad - a.latitudeRad;
        double dLon = b.longitudeRad - a.longitudeRad;
        // haversin returns sin²(x/2), not the sine itself.
        double havDLat = haversin(dLat);
        double havDLon = haversin(dLon);
        // h is the haversine of the central angle: 1 radian of longitude along the equator gives h
        // ≈ 0.2298, so 2 × R × 0.5 = 6,372,800 m.
        double h = havDLat + Math.cos(a.latitudeRad) * Math.cos(b.latitudeRad) * havDLon;
        return 2.0 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    /**
     * Returns a 2-element array [radiusM, lonScale] computed at the given reference position:
     * <ul>
     *   <li><b>radiusM</b> — Earth radius (EARTH_RADIUS_M)</li>
     *   <li><b>lonScale</b> — meters per radian of longitude at refPos, measured numerically</li>
     * </ul>
     */
    public static double[] radiusAndLonScale(LatLonAlt refPos) {
        double deltaLon = 0.000001;
        LatLonAlt next = new LatLonAlt(refPos.latitudeRad, refPos.longitudeRad + deltaLon, refPos.altitude);
        // This is about R at the equator and shrinks roughly with cos(latitude), toward 0 near the
        // poles.
        double lonScale = haversineDistance(refPos, next) / deltaLon;
        return new double[]{EARTH_RADIUS_M, lonScale};
    }

    private static double haversin(double angleRad) {
        double s = Math.sin(angleRad / 2.0);
        return s * s;
    }
}

/*
 * Immutable snapshot of where one position stands relative to one geofence. The constructor reads
 * the fence and position once and combines their two sigmas into one spread. It widens the center
 * distance by separate ingress and egress multiples of that spread, and from those bounds decides
 * ingress, egress and a margin distance. Later edits to the geofence do not alter the stored
 * result.
 */
package com.draradex.locationengine.lib.models.data;

import com.draradex.maputils.TileMath;
import java.io.Serializable;

public final class GeofenceBreach implements Serializable {

    public final Geofence geofence;
    private final LocationFix position;
    /**
     * Fence-side and position-side sigma as read at construction; their root-sum-square is the
     * combined spread.
     */
    public final double sigma0;
    public final double sigma1;
    /**
     * Holds the margin in distance units, nSigma times the combined spread, not the multiplier
     * passed in.
     */
    public final double nSigmaIngress;
    public final double nSigmaEgress;
    public final double distanceCenter;
    private final double distanceMinIngress;
    private final double distanceMaxIngress;
    private final double distanceMinEgress;
    private final double distanceMaxEgress;
    public final boolean ingress;
    public final boolean egress;
    public final double distance;
    private long time;
    private double speed;

    public GeofenceBreach(Geofence geofence, LocationFix position, double nSigmaIngress, double nSigmaEgress) {

        this.geofence = geofence;
        this.position = position;
        final double lat0 = geofence.latitude;
        final double lon0 = geofence.longitude;
        final double sigma0 = geofence.accuracy;
        final double radius = geofence.radius;
        final double lat1 = position.latitude;
        final double lon1 = position.longitude;
        final double sigma1 = position.speed;

        // compute ingress and egress distances adjusted for nSigma
        final double center = TileMath.haversineDistance(lat0, lon0, lat1, lon1);
        // Root-sum-square of the two sigmas; e.g. 3 and 4 give 5, so nSigmaIngress 2 yields a 10 m
        // margin.
        final double sigma = Math.sqrt(sigma0 * sigma0 + sigma1 * sigma1);
        final double nSigmaIngressMeters = nSigmaIngress * sigma;
        final double nSigmaEgressMeters = nSigmaEgress * sigma;

        // compute min/max
        final double minIngress = center - nSigmaIngressMeters;
        final double maxIngress = center + nSigmaIngressMeters;
        final double minEgress = center - nSigmaEgressMeters;
        final double maxEgress = center + nSigmaEgressMeters;

        // compute ingress and egress
        final boolean ingress = maxIngress < radius || minIngress < 0.0;
        // Ingress holds when even the far bound lies inside the radius, or when the margin reaches
        // past the center; egress needs even the near bound outside. Both can be true at once, and
        // the ingress branch below then sets distance.
        final boolean egress = minEgress > radius;

        // compute distance
        double distance = 0.0;
        // Example: radius 100, center distance 50 and margin 10 give maxIngress 60, ingress true
        // and distance 40; ingress that holds only through minIngress below zero leaves distance
        // 0.
        if (ingress) {
            if (maxIngress < radius) {
                // is inside allowing for nSigma
                distance = radius - maxIngress;
            }
        } else if (egress) {
            // is outside allowing for nSigma
            distance = minEgress - radius;
        }

        this.sigma0 = sigma0;
        this.sigma1 = sigma1;
        this.nSigmaIngress = nSigmaIngressMeters;
        this.nSigmaEgress = nSigmaEgressMeters;
        this.distanceCenter = center;
        this.distanceMinIngress = minIngress;
        this.distanceMaxIngress = maxIngress;
        this.distanceMinEgress = minEgress;
        this.distanceMaxEgress = maxEgress;
        this.ingress = ingress;
        this.egress = egress;
        this.distance = distance;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ModelGeofenceBreachData{");
        sb.append("geofence=").append(geofence);
        sb.append(", position=").append(position);
        sb.append(", sigma0=").append(sigma0);
        sb.append(", sigma1=").append(sigma1);
        sb.append(", nSigmaIngress=").append(nSigmaIngress);
        sb.append(", nSigmaEgress=").append(nSigmaEgress);
        sb.append(", distanceCenter=").append(distanceCenter);
        sb.append(", distanceMinIngress=").append(distanceMinIngress);
        sb.append(", distanceMaxIngress=").append(distanceMaxIngress);
        sb.append(", distanceMinEgress=").append(distanceMinEgress);
        sb.append(", distanceMaxEgress=").append(distanceMaxEgress);
        sb.append(", ingress=").append(ingress);
        sb.append(", egress=").append(egress);
        sb.append(", distance=").append(distance);
        sb.append(", time=").append(time);
        sb.append(", speed=").append(speed);
        sb.append('}');
        return sb.toString();
    }
}

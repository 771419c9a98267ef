/*
 * Parses one geofence transition out of a Location's extras. A "context" string sets the ingress
 * or egress flag, and each geofence has one pipe-separated entry under "g_0", "g_1" and so on,
 * whose first four fields give the id, latitude, longitude and radius. fromIntent reads only entry
 * 0, while the events receiver calls fromLocation once per index. Any malformed or missing piece
 * ends in null.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;

public class DraradexGeofenceEvent implements Serializable {

    private static final long serialVersionUID = -8324847736283931602L;

    static final String TAG = DraradexGeofenceEvent.class.getSimpleName();

    /**
     * Factory method that builds DraradexGeofenceEvent from an intent.
     * Null can be expected.
     */
    public static DraradexGeofenceEvent fromIntent(Intent intent) {

        // Always asks for the first entry; entries at higher indexes are reached only through
        // fromLocation.
        Location location = intent.getParcelableExtra("location");
        int geofenceEventNumber = 0;

        return fromLocation(location, geofenceEventNumber);
    }

    static DraradexGeofenceEvent fromLocation(Location location, int geofenceEventNumber) {

        try {

            if (location == null) {

                return null;
            }

            // Missing extras or a missing entry key cause a NullPointerException here or at split,
            // which the catch turns into null.
            Bundle bundle = location.getExtras();
            String context = bundle.getString("context");
            String data = bundle.getString("g_" + geofenceEventNumber);
            String[] geofenceParts = data.split("\\|");
            int numGeofenceParts = geofenceParts != null ? geofenceParts.length : 0;

            // At least four fields are needed. Any fields after the fourth are ignored.
            if (numGeofenceParts <= 3) {

                return null;
            }

            DraradexGeofenceEvent draradexGeofenceEvent = new DraradexGeofenceEvent();

            // A context other than these two leaves both flags false. The two flags are never both
            // true.
            draradexGeofenceEvent.setIngress("ingress".equals(context));
            draradexGeofenceEvent.setEgress("egress".equals(context));

            String s = geofenceParts[0];
            int pos = s.lastIndexOf("\"");
            if (pos == -1) {

                return null;
            }

            // The id field skips two leading characters and ends before its last quote. For a
            // field {"g1", the last quote is at index 4, so substring(2, 4) gives g1.
            draradexGeofenceEvent.setGeofenceId(s.substring(2, pos));

            s = geofenceParts[1];
            pos = s.lastIndexOf("\"");
            if (pos == -1) {

                return null;
            }

            // The numeric fields skip one leading character. For "45.2", the last quote is at
            // index 5 and substring(1, 5) gives 45.2. A non-numeric value throws
            // NumberFormatException, and the method returns null.
            draradexGeofenceEvent.setLatitude(Double.valueOf(s.substring(1, pos)));

            s = geofenceParts[2];
            pos = s.lastIndexOf("\"");
            if (pos == -1) {

                return null;
            }

            draradexGeofenceEvent.setLongitude(Double.valueOf(s.substring(1, pos)));

            s = geofenceParts[3];
            pos = s.lastIndexOf("\"");
            if (pos == -1) {

                return null;
            }

            // The radius must parse as an int, so a value such as 10.5 throws and yields null.
            draradexGeofenceEvent.setRadius(Integer.valueOf(s.substring(1, pos)));

            // Keeps the whole source location, extras included, for callers that need more than
            // the parsed fields.
            draradexGeofenceEvent.setLocation(location);

            return draradexGeofenceEvent;

        } catch (Exception e) {

            e.printStackTrace();

            Log.e(TAG, null, e);
        }

        return null;
    }

    private DraradexGeofenceEvent() {

    }

    boolean ingress;
    boolean egress;
    String geofenceId;
    double latitude;

    double longitude;

    int radius;
    Location location;

    private void setLatitude(double latitude) {

        this.latitude = latitude;
    }

    private void setLongitude(double longitude) {

        this.longitude = longitude;
    }

    private void setEgress(boolean egress) {

        this.egress = egress;
    }

    private void setGeofenceId(String geofenceId) {

        this.geofenceId = geofenceId;
    }

    private void setIngress(boolean ingress) {

        this.ingress = ingress;
    }

    private void setLocation(Location location) {
        this.location = location;
    }

    private void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder("DraradexGeofenceEvent{");
        sb.append("ingress=")
          .append(ingress);
        sb.append(", egress=")
          .append(egress);
        sb.append(", geofenceId='")
          .append(geofenceId)
          .append('\'');
        sb.append(", latitude=")
          .append(latitude);
        sb.append(", longitude=")
          .append(longitude);
        sb.append(", radius=")
          .append(radius);
        sb.append(", location=")
          .append(location);
        sb.append('}');

        return sb.toString();
    }

    public boolean isIngress() {
        return ingress;
    }

    public boolean isEgress() {
        return egress;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public Location getLocation() {
        return location;
    }
}

/*
 * Serializable circular geofence: center, radius, accuracy and duration, with an owner and breach
 * state. Both constructors stamp timestamp with the current time from TimeUtils. getKey lazily
 * builds a GeofenceId from id and owner and caches it, so id and owner must be set before the
 * first call, and later changes to them are not reflected in the key. copyChangesTo pushes this
 * fence's geometry and duration onto another instance and reports whether anything changed.
 */
package com.draradex.locationengine.lib.models.data;

import com.draradex.locationengine.lib.util.TimeUtils;
import java.io.Serializable;

public final class Geofence implements Serializable {
    public String id;
    public double latitude;
    public double longitude;
    public int radius;
    public double accuracy;
    public long timestamp;
    public long duration;
    public String owner;

    private GeofenceId key;

    public GeofenceBreach breach;
    public boolean entered;
    public boolean exited;

    public Geofence() {
        timestamp = TimeUtils.getTimeMillis();
    }

    public Geofence(String id, double latitude, double longitude, int radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        timestamp = TimeUtils.getTimeMillis();
    }

    /**
     * Blank values count as missing: an id of only spaces throws NullPointerException("id"), and a
     * blank owner throws it with "owner".
     */
    public GeofenceId getKey() {

        if (key == null) {

            if (id == null || id.trim().length() == 0) {
                throw new NullPointerException("id");
            } else if (owner == null || owner.trim().length() == 0) {
                throw new NullPointerException("owner");
            } else {
                key = new GeofenceId(id, owner);
            }
        }

        return key;
    }

    /**
     * Copies only latitude, longitude, radius, accuracy and duration; the id, owner, timestamp and
     * breach state of that stay as they were. E.g. if only radius differs, dirty reaches 1 and the
     * result is true.
     */
    public boolean copyChangesTo(Geofence that) {

        int dirty = 0;
        if (this.latitude != that.latitude) {
            that.latitude = this.latitude;
            dirty++;
        }
        if (this.longitude != that.longitude) {
            that.longitude = this.longitude;
            dirty++;
        }
        if (this.radius != that.radius) {
            that.radius = this.radius;
            dirty++;
        }
        if (this.accuracy != that.accuracy) {
            that.accuracy = this.accuracy;
            dirty++;
        }
        if (this.duration != that.duration) {
            that.duration = this.duration;
            dirty++;
        }

        return dirty > 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ModelGeofenceData{");
        sb.append("id='").append(id).append('\'');
        sb.append(", latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append(", radius=").append(radius);
        sb.append(", accuracy=").append(accuracy);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", duration=").append(duration);
        sb.append(", owner='").append(owner).append('\'');
        sb.append('}');
        return sb.toString();
    }

}

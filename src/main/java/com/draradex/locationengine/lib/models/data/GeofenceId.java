/*
 * Value key for a geofence, made of its id and its owning package, usable in hash maps and
 * serializable.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

/**
 * Key of a geofence: its id and the package that owns it.
 */
public class GeofenceId implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String id;
    public final String owner;

    public GeofenceId(String id, String owner) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeofenceId)) {
            return false;
        }
        GeofenceId other = (GeofenceId) o;
        // Objects.equals lets either field be null; two keys with the same id but different owners
        // are not equal.
        return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(owner, other.owner);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, owner);
    }

    @Override
    public String toString() {
        // Puts the owner first, so it prints as "pkg:home"; a null owner prints as "null".
        return owner + ":" + id;
    }
}

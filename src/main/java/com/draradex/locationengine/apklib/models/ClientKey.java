/*
 * Immutable identity of a client, pairing a RequestType with a package name so it can serve as a
 * map or set key.
 */
package com.draradex.locationengine.apklib.models;

import java.io.Serializable;

public final class ClientKey implements Serializable {
    public final RequestType type;
    public final String packageName;

    public ClientKey(RequestType type, String packageName) {
        this.type = type;
        this.packageName = packageName;
    }

    @Override
    public final boolean equals(Object o) {
        // Both equality and hashCode go through toString, so two keys match exactly when their
        // type and package render to the same text, and equal keys share a hash.
        if (o instanceof ClientKey) {
            ClientKey other = (ClientKey)o;
            return this.toString().equals(other.toString());
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public final String toString() {
        return "ClientKey{" +
                "type=" + type +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}

/*
 * Immutable holder of a provider's maximum latency and owner; toString labels the pair under the
 * InVehicleLocationProvider name.
 */
package com.draradex.locationengine.apklib.models;

import java.io.Serializable;

public final class ProviderOptions implements Serializable {
    public final int maxLatency;
    public final String owner;

    public ProviderOptions(int maxLatency, String owner) {
        this.maxLatency = maxLatency;
        this.owner = owner;
    }

    @Override
    public final String toString() {
        return "InVehicleLocationProvider{" +
                "maxLatency=" + maxLatency +
                ", owner='" + owner + '\'' +
                '}';
    }
}

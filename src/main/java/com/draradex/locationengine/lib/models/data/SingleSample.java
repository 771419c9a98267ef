package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

/**
 * Indicates a single sensor data point, as opposed to SensorSample, which has three dimensions.
 *
 */
public final class SingleSample implements Serializable {
    public long timestamp;
    /**
     * Unlike SensorSample, the value is private; it is read only through equals and toString.
     */
    private double value;

    public SingleSample() {
        this(0L, 0.0);
    }

    public SingleSample(SingleSample that) {
        this(that.timestamp, that.value);
    }

    public SingleSample(long timestamp, double x) {
        this.timestamp = timestamp;
        this.value = x;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SingleSample)) {
            return false;
        }

        SingleSample that = (SingleSample) o;

        // Only the value is compared, within 0.0001; timestamp is ignored, so readings at
        // different times can be equal.
        if (Math.abs(that.value - this.value) > 0.0001) {
            return false;
        }

        return true;
    }

    /**
     * Values within the equals tolerance are equal, so no hash of the value could match for all
     * of them: every sample shares one hash.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ModelSingleSensorData{");
        sb.append("timestamp=").append(timestamp);
        sb.append(", x=").append(value);
        sb.append('}');
        return sb.toString();
    }

}

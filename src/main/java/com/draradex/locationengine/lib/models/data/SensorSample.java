/*
 * Serializable timestamped three-axis reading with copy construction, tolerant equality and a
 * labeled toString. Lists such as SensorSampleList compare and hash their samples through the
 * equals and hashCode here.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

/**
 * Indicates a triad of sensor data
 *
 */
public final class SensorSample implements Serializable {

    public long timestamp;
    public double valueX;
    public double valueY;
    public double valueZ;

    public SensorSample() {
        this(0L, 0.0, 0.0, 0.0);
    }

    /**
     * Field-by-field copy, so changing the copy, as getSampleOffset does with its timestamp,
     * leaves the source intact.
     */
    public SensorSample(SensorSample that) {
        this(that.timestamp, that.valueX, that.valueY, that.valueZ);
    }

    public SensorSample(long timestamp, double x, double y, double z) {
        this.timestamp = timestamp;
        this.valueX = x;
        this.valueY = y;
        this.valueZ = z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SensorSample)) {
            return false;
        }

        final SensorSample that = (SensorSample) o;

        // Timestamp must match exactly, and each axis may differ by up to 0.0001, so x 1.0 and
        // 1.00005 match while 1.0 and 1.0002 do not. Because the tolerance is not transitive, a
        // can equal b and b can equal c while a does not equal c.
        if (this.timestamp != that.timestamp) {
            return false;
        }
        if (Math.abs(that.valueX - this.valueX) > 0.0001) {
            return false;
        }
        if (Math.abs(that.valueY - this.valueY) > 0.0001) {
            return false;
        }
        if (Math.abs(that.valueZ - this.valueZ) > 0.0001) {
            return false;
        }

        return true;
    }

    /**
     * Only the timestamp, which equals matches exactly; axes equal within the tolerance may differ
     * in their bits.
     */
    @Override
    public int hashCode() {
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ModelSensorData{");
        sb.append("timestamp=").append(timestamp);
        sb.append(", x=").append(valueX);
        sb.append(", y=").append(valueY);
        sb.append(", z=").append(valueZ);
        sb.append('}');
        return sb.toString();
    }
}

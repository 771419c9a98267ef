/*
 * Serializable list of SingleSample objects in an untyped LinkedList that the constructor leaves
 * null, so samples must be assigned before equals, hashCode or getSample run.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Contains a list of single sensor data points.
 *
 */
public final class SingleSampleList implements Serializable {
    public LinkedList samples;

    public SingleSampleList() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SingleSampleList)) {
            return false;
        }

        SingleSampleList that = (SingleSampleList) o;

        if (samples.size() != that.samples.size()) {
            return false;
        }

        // Pairwise in order; SingleSample.equals compares only values within 0.0001, so lists
        // whose timestamps differ can still be equal.
        for (int i = 0; i < samples.size(); i++) {
            if (!this.getSample(i).equals(that.getSample(i))) {
                return false;
            }
        }

        return true;
    }

    public SingleSample getSample(int i) {
        return (SingleSample) samples.get(i);
    }

    @Override
    public int hashCode() {
        // Every SingleSample hashes to 0, so this sum is 0 and every list hashes to 0.
        int result = 0;
        for (int i = 0; i < samples.size(); i++) {
            result += getSample(i).hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder("ModelSingleSensorDataArray{");
        buffer.append("data=").append(samples);
        buffer.append('}');
        return buffer.toString();
    }
}

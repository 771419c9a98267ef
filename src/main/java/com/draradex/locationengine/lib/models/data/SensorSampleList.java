/*
 * Serializable, append-ordered list of SensorSample objects held in an untyped LinkedList. Samples
 * come in through addSample and leave from the head through removeBefore. filterUntil and
 * getSampleOffset build new objects without changing this list. Equality compares samples pairwise
 * in order, and the hash sums element hashes.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Contains a list of sensor data points.
 *
 */
public final class SensorSampleList implements Serializable {

    /**
     * Elements must be SensorSample, or the casts in the accessors throw ClassCastException.
     */
    public final LinkedList samples;

    public SensorSampleList() {
        this(new LinkedList());
    }

    private SensorSampleList(LinkedList samples) {
        this.samples = samples;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SensorSampleList)) {
            return false;
        }

        final SensorSampleList that = (SensorSampleList) o;

        if (samples.size() != that.samples.size()) {
            return false;
        }

        for (int i = 0; i < samples.size(); i++) {
            if (!this.getSample(i).equals(that.getSample(i))) {
                return false;
            }
        }

        return true;
    }

    public void addSample(SensorSample value) {
        samples.add(value);
    }

    /**
     * Scans every sample, so input order does not matter; a sample exactly at the cutoff is kept,
     * and the result shares the same sample objects.
     */
    public SensorSampleList filterUntil(long timestamp) {

        SensorSampleList result = new SensorSampleList();
        SensorSample sample;
        int i, samplesSize = samples.size();
        for (i = 0; i < samplesSize; i++) {
            sample = (SensorSample) samples.get(i);
            if (sample.timestamp <= timestamp) {
                result.addSample(sample);
            }
        }

        return result;
    }

    public SensorSample getSample(int i) {
        return (SensorSample) samples.get(i);
    }

    public double[][] toArray() {
        double[][] result = new double[samples.size()][3];
        for (int i = 0; i < result.length; i++) {
            SensorSample sample = (SensorSample) samples.get(i);
            result[i] = new double[]{sample.valueX, sample.valueY, sample.valueZ};
        }
        return result;
    }

    /**
     * Element hashes depend only on timestamps, so equal lists always hash equally, and reordered
     * lists collide as well.
     */
    @Override
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < samples.size(); i++) {
            result += getSample(i).hashCode();
        }
        return result;
    }

    /**
     * Removes all values before the given timestamp.
     *
     * @param timestamp the given timestamp
     */
    public void removeBefore(long timestamp) {
        // Stops at the first sample not older than the cutoff, so only a leading run is removed:
        // timestamps 10, 20, 5 with cutoff 15 keep 20 and 5.
        while (samples.size() > 0 && getSample(0).timestamp < timestamp) {
            samples.removeFirst();
        }
    }

    public long lastTimestamp() {
        if (samples.size() > 0) {
            return ((SensorSample) samples.getLast()).timestamp;
        } else {
            return -1;
        }
    }

    /**
     * Returns a shifted copy: offset 100 turns timestamp 1500 into 1400 while the stored sample
     * keeps 1500. An out-of-range index throws from LinkedList.get.
     */
    public SensorSample getSampleOffset(int i, long offset) {
        SensorSample result = new SensorSample((SensorSample) samples.get(i));
        result.timestamp -= offset;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder("ModelSensorDataArray{");
        buffer.append("data=").append(samples);
        buffer.append('}');
        return buffer.toString();
    }
}

/*
 * Serializable record of one detected activity with its confidence and timestamp, plus an untyped
 * sorted set of children. Its natural order puts the most confident entry first, so a TreeSet of
 * these iterates from best to worst guess.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;
import java.util.TreeSet;

public final class ActivityData implements Serializable, Comparable {

    public ActivityType activity;
    public double confidence;
    public long timestamp;
    public TreeSet children;

    public ActivityData() {}

    public ActivityData(ActivityType detectedActivity, double confidence, long timestamp) {
        this.activity = detectedActivity;
        this.confidence = confidence;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ModelActivityData{");
        sb.append("detectedActivity=").append(activity);
        sb.append(", confidence=").append(confidence);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", children=").append(children);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(Object another) {
        ActivityData that = (ActivityData) another;

        int diff = Double.compare(that.confidence, confidence);
        if (diff != 0) {
            return diff;
        }

        diff = activity.code == that.activity.code ? 0 : activity.code < that.activity.code ? 1 : -1;
        if (diff != 0) {
            return diff;
        }

        if (that.timestamp == timestamp) {
            return 0;
        } else if (that.timestamp < timestamp) {
            return -1;
        } else {
            return 1;
        }
    }
}

/*
 * Holds one activity reading copied out of a bundle: the activity kind, the confidence and the
 * timestamp. No reference to the bundle is kept.
 */
package com.draradex.android.sdk.location;

import android.os.Bundle;

import java.io.Serializable;

public class DraradexDetectedActivity implements Serializable {

    private static final long serialVersionUID = -1202658157141971576L;

    private DraradexDetectedActivity() {

    }

    /**
     * By Bundle's defaults, a missing "confidence" or "timestamp" reads as 0 and a missing "type"
     * reads as 0, which maps to DRIVING. A code with no constant throws IllegalArgumentException.
     */
    DraradexDetectedActivity(Bundle bundle) {

        detectedActivity = DraradexDetectedActivityEnum.valueOf(bundle.getInt("type"));
        confidence = bundle.getDouble("confidence");
        timestamp = bundle.getLong("timestamp");
    }

    DraradexDetectedActivityEnum detectedActivity;
    double confidence;
    long timestamp;

    @Override
    public String toString() {
        return "DraradexDetectedActivity [detectedActivity=" + detectedActivity + ", confidence=" + confidence + ", timestamp=" + timestamp + "]";
    }

    public DraradexDetectedActivityEnum getDetectedActivity() {
        return detectedActivity;
    }

    public double getConfidence() {
        return confidence;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

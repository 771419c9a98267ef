/*
 * Timing helpers for accelerometer sampling.
 */
package com.draradex.locationengine.apklib.util;

import com.draradex.locationengine.lib.util.TimeUtils;

public final class AccelerometerUtil {
    /**
     * True only when t0 is strictly nearer target than t1, so a tie gives false; t0=8, t1=13,
     * target=10 gives 2 < 3, true.
     */
    public static boolean isCloserThan(long t0, long t1, long target) {
        return Math.abs(t0 - target) < Math.abs(t1 - target);
    }

    public static void logAccelerometerRates(long startTimeMillis, int stepsPerformed, int stepsLookedAt) {
        // 2500 ms elapsed gives 2.5 s, so 50 steps yield a rate of 20 per second.
        final double secondsSoFar = (TimeUtils.getTimeMillis() - startTimeMillis) / 1000.0;

        final double accelerometerRate = stepsPerformed / secondsSoFar;
        final double accelerometerDownsampledRate = stepsLookedAt / secondsSoFar;
    }
}

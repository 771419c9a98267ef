/*
 * Time helpers: a clock that can be scaled for mock playback, exponential decay of a long value,
 * and mapping of a nanosecond timestamp onto wall-clock milliseconds.
 */
package com.draradex.locationengine.lib.util;

import com.draradex.locationengine.lib.core.MockSensorSettings;

import java.util.concurrent.TimeUnit;

public final class TimeUtils
{

    public static long getTimeMillis()
    {
        // With mock data on, the wall-clock reading itself is multiplied by
        // MockSensorSettings.playbackSpeed.
        return (MockSensorSettings.useMockData) ? (long) (System.currentTimeMillis() * MockSensorSettings.playbackSpeed) : System.currentTimeMillis();
    }

    public static long decay(final long value, final double percentage, final int numTimes)
    {
        // Example: value 1000, percentage 0.1, numTimes 2 gives 1000 * 0.81 = 810; the cast
        // truncates.
        return (long) (value * Math.pow((1.0 - percentage), numTimes));
    }

    public static long nanosToMillis(final long nanos)
    {
        // Treats nanos as a System.nanoTime reading and shifts its offset from now onto the
        // current wall clock.
        long result = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(nanos - System.nanoTime(), TimeUnit.NANOSECONDS);

        // If that lands more than 365 days (31536000000 ms) away, nanos is instead converted
        // directly to milliseconds.
        if (Math.abs(System.currentTimeMillis() - result) > 31536000000L)
        {
            result = TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS);
        }

        // Any result still more than 20 seconds from now is replaced by the current time.
        if (Math.abs(System.currentTimeMillis() - result) > 20000L)
        {
            result = System.currentTimeMillis();
        }

        return result;
    }
}

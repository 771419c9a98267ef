package com.draradex.locationengine.lib.util;

import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.maputils.TileMath;

public final class LocationFixUtils
{
    /**
     * Returns true when the fixes differ: exactly one is null, or the
     * provider, latitude, longitude or speed differs. It returns false when both are null or all
     * four match.
     */
    public static boolean isDifferentFix(final LocationFix previous, final LocationFix fix)
    {
        boolean result = (previous != null && fix != null) || (previous == null && fix == null);

        if (result)
        {
            if ((previous != null) && (fix != null))
            {
                result = (previous.provider == fix.provider) && (previous.latitude == fix.latitude) && (previous.longitude == fix.longitude) && (previous.speed == fix.speed);
            }
        }

        return !(result);
    }

    /**
     * Like isDifferentFix, this returns true when the positions differ, and false when both fixes are
     * null or lat/lng match.
     */
    public static boolean isDifferentPosition(final LocationFix previous, final LocationFix fix)
    {

        boolean result = (previous != null && fix != null) || (previous == null && fix == null);
        if (result)
        {
            if ((previous != null) && (fix != null))
            {
                result = (previous.latitude == fix.latitude) && (previous.longitude == fix.longitude);
            }
        }

        return !(result);
    }

    /**
     * A fix is distinct when it differs, comes strictly later, and is either at least
     * timestampThreshold later or has moved at least one second's travel at the combined speed.
     * A first fix, with no previous one, is distinct.
     */
    public static boolean isDistinctFix(final LocationFix previous, final LocationFix fix, final long timestampThreshold)
    {
        boolean result = isDifferentFix(previous, fix);

        if (result && previous != null)
        {
            final long timestampDiff = fix.timestamp - previous.timestamp;
            result = (timestampDiff > 0);
            if (result)
            {
                if (timestampDiff < timestampThreshold)
                {
                    final double distance = TileMath.haversineDistance(fix.latitude, fix.longitude, previous.latitude, previous.longitude);
                    final double distanceSquared = distance * distance;

                    final double speedSquaredSum = (previous.speed * previous.speed) + (fix.speed * fix.speed);
                    // For example, 10 m at speeds 3 and 4 gives 100 / 25 = 4 s², which is
                    // distinct. 3 m gives 9 / 25, which is not. With both speeds zero, the test is
                    // plain distance of at least 1 m.
                    final double normalizedDistanceSquared = (speedSquaredSum > 0) ? distanceSquared / speedSquaredSum : distanceSquared; // meters^2 / speed^2 = seconds^2

                    result = !(normalizedDistanceSquared < 1); // seconds^2
                }
            }
        }

        return result;
    }

}

/*
 * Writes a list of GeofenceId objects as comma-separated ["id"|"owner"] entries, the form
 * PairListParser reads back; a null or empty list gives null.
 */
package com.draradex.locationengine.lib.util;

import com.draradex.locationengine.lib.models.data.GeofenceId;

import java.util.List;

public final class PairListSerializer
{
    public static String toPairString(final List pairs)
    {
        String result = null;

        final int len = (pairs != null ? pairs.size() : 0);
        if (0 < len)
        {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++)
            {
                // Each element is cast to GeofenceId, so any other element type throws
                // ClassCastException.
                final GeofenceId pair = (GeofenceId) pairs.get(i);
                if (i > 0)
                {
                    sb.append(",");
                }
                // Example: id a and owner b give ["a"|"b"]; every entry after the first is
                // preceded by a comma.
                sb.append("[").append("\"").append(pair.id).append("\"").append("|").append("\"").append(pair.owner).append("\"").append("]");
            }
            result = sb.toString();
        }

        return result;
    }
}

/*
 * Turns a string of bracketed pairs, in the form PairListSerializer writes, into a list of
 * GeofenceId objects by splitting on "]" and cutting key and value out at fixed offsets around
 * "|". Null input gives null.
 */
package com.draradex.locationengine.lib.util;

import com.draradex.locationengine.lib.models.data.GeofenceId;

import java.util.ArrayList;
import java.util.List;

public final class PairListParser
{
    public static List parse(final String input)
    {
        final String[] tokens = (input != null) ? input.split("]") : null;
        final List result;
        int count = tokens != null ? tokens.length : 0;
        if (0 < count)
        {
            result = new ArrayList(count);
            for (int i = 0; i < count; i++)
            {
                final String token = tokens[i];
                final String key;
                final String value;
                final int index = token.indexOf("|");
                // Tokens without "|", such as the empty token from an empty string, are skipped,
                // so such input gives an empty list.
                if (index != -1)
                {
                    // Example: for the token ,["a"|"b" the start offset 3 skips comma, bracket and
                    // quote, index - 1 drops the closing quote, giving key a; value runs from
                    // index + 2 to before the last quote, giving b.
                    key = token.substring(token.startsWith(",") ? 3 : 2, index - 1);
                    value = token.substring(index + 2, token.length() - 1);
                    result.add(new GeofenceId(key, value));
                }
            }
        }
        else
        {
            result = null;
        }
        return result;
    }
}

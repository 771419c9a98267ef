/*
 * Location fix copied from another fix, with an added name and queue.
 */
package com.draradex.locationengine.lib.models.data;

import java.util.Queue;

public final class BufferedLocation extends LocationFix {
    public String name;
    public Queue queue;

    public BufferedLocation(LocationFix position) {
        super(position);
    }
}
